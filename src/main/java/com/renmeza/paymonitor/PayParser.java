/*
 * Pulls a payment amount and a match code out of free notification text. extractAmount tries three
 * regular expressions in a fixed order: amounts after a keyword, then after a yen sign, then
 * two-decimal numbers before the yuan sign. It returns the first candidate in range as the matched
 * digits, with any thousands separators removed ("1,280.00" gives "1280.00"). extractMatchCode
 * returns the first code, in upper case.
 */
package com.renmeza.paymonitor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PayParser {
    /**
     * Order matters: every match of the first pattern is tried before any match of the second, so
     * a keyword amount wins even if a bare yen amount appears earlier in the text.
     */
    private static final Pattern[] AMOUNT_PATTERNS = new Pattern[] {
            Pattern.compile("(?:收款|到账|入账|收入|实收|付款|支付|转账|消费|交易|金额)(?:金额|人民币)?[：:\\s]*(?:¥|￥)?\\s*((?:[0-9]{1,3}(?:,[0-9]{3})+|[0-9]{1,7})(?:\\.[0-9]{1,2})?)\\s*元?"),
            Pattern.compile("(?:¥|￥)\\s*((?:[0-9]{1,3}(?:,[0-9]{3})+|[0-9]{1,7})(?:\\.[0-9]{1,2})?)"),
            Pattern.compile("((?:[0-9]{1,3}(?:,[0-9]{3})+|[0-9]{1,7})\\.[0-9]{2})\\s*元")
    };

    /**
     * "YP" plus six characters from A–Z and 2–9, matched in any case.
     */
    private static final Pattern MATCH_CODE =
            Pattern.compile("YP[A-Z2-9]{6}", Pattern.CASE_INSENSITIVE);

    private PayParser() {
    }

    public static String extractAmount(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        for (Pattern pattern : AMOUNT_PATTERNS) {
            Matcher matcher = pattern.matcher(text);
            while (matcher.find()) {
                String amount = matcher.group(1).replace(",", "");
                try {
                    double value = Double.parseDouble(amount);
                    // Drops zero and seven-digit values of a million or more, e.g. "0.00" or
                    // "1000000" is skipped and the search continues.
                    if (value > 0 && value < 1000000) {
                        return amount;
                    }
                } catch (NumberFormatException ignored) {
                    // Try the next amount candidate.
                }
            }
        }
        return null;
    }

    public static String extractMatchCode(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        Matcher matcher = MATCH_CODE.matcher(text);
        // A lower-case hit such as "yp3abcde" is returned as "YP3ABCDE".
        return matcher.find() ? matcher.group().toUpperCase() : null;
    }
}
