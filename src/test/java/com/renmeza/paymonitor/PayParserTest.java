/*
 * PayParser's rules: pattern order, the yen and 元 forms, thousands separators, the amount range,
 * and the match code.
 */
package com.renmeza.paymonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PayParserTest {
    @Test
    public void amountFormsInPatternOrder() {
        // The later 12.50元 wins over the earlier ¥8.00, so the 元 form is tried before the yen
        // form, whatever their positions.
        assertEquals("12.50", PayParser.extractAmount("¥8.00 已优惠，收款12.50元"));
        // The full-width ￥ is accepted too, and the digits come back as written, not padded to two
        // decimals.
        assertEquals("8.8", PayParser.extractAmount("订单 ￥8.8 已完成"));
        assertEquals("66.00", PayParser.extractAmount("您有一笔66.00元的款项"));
        // The thousands separator is dropped: 1,280.00 gives 1280.00.
        assertEquals("1280.00", PayParser.extractAmount("微信支付收款1,280.00元"));
    }

    @Test
    public void zeroMillionAndMissingAmountsAreSkipped() {
        // 0.00 and 1000000 are both out of range and skipped, so the next candidate, 3.00, is
        // returned.
        assertEquals("3.00", PayParser.extractAmount("收款0.00元，¥1000000，3.00元"));
        assertNull(PayParser.extractAmount("收款0元"));
        assertNull(PayParser.extractAmount(""));
        assertNull(PayParser.extractAmount(null));
    }

    @Test
    public void matchCodeIsUpperCasedOrNull() {
        assertEquals("YP3ABCDE", PayParser.extractMatchCode("备注 yp3abcde"));
        // Not every code starting YP is accepted: this one gives null.
        assertNull(PayParser.extractMatchCode("备注 YP1ABCDE"));
        assertNull(PayParser.extractMatchCode(null));
    }
}
