/*
 * The merchant's webhook URL and login state, kept in SharedPreferences. login stores the
 * normalized URL and marks the merchant logged in; markSessionExpired logs out but keeps the URL
 * so the screen can offer it again. isLoggedIn needs both the flag and a non-empty URL.
 */
package com.renmeza.paymonitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public final class AppSettings {
    private static final String PREFS = "pay_monitor_settings";
    private static final String KEY_WEBHOOK_URL = "webhook_url";
    private static final String KEY_LOGGED_IN = "logged_in";

    private AppSettings() {
    }

    public static String getWebhookUrl(Context context) {
        return preferences(context).getString(KEY_WEBHOOK_URL, "");
    }

    public static boolean isLoggedIn(Context context) {
        return preferences(context).getBoolean(KEY_LOGGED_IN, false)
                && !TextUtils.isEmpty(getWebhookUrl(context));
    }

    public static void login(Context context, String url) {
        preferences(context).edit()
                .putString(KEY_WEBHOOK_URL, normalizeUrl(url))
                .putBoolean(KEY_LOGGED_IN, true)
                .commit();
    }

    public static void markSessionExpired(Context context) {
        preferences(context).edit().putBoolean(KEY_LOGGED_IN, false).commit();
    }

    /**
     * Trims the value and puts https:// before one with no http:// or https:// scheme, so
     * "pay.example.com/hook" becomes "https://pay.example.com/hook"; null or blank gives "".
     */
    public static String normalizeUrl(String value) {
        String url = value == null ? "" : value.trim();
        if (url.isEmpty() || url.matches("(?i)https?://.*")) {
            return url;
        }
        return "https://" + url;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
