/*
 * A short activity log for the screen, kept in SharedPreferences as one newline-joined string, the
 * way WebhookSender keeps its queue. add stamps each entry with its time and keeps the newest 100;
 * readNewestFirst gives them back newest first.
 */
package com.renmeza.paymonitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class LogStore {
    private static final String PREFS = "pay_monitor_log";
    private static final String KEY_ENTRIES = "entries";
    private static final int MAX_ENTRIES = 100;

    private LogStore() {
    }

    public static synchronized void add(Context context, String message) {
        String time = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(new Date());
        // Stored oldest first; past the cap, the oldest entries go.
        List<String> entries = read(context);
        entries.add(time + " " + message);
        while (entries.size() > MAX_ENTRIES) {
            entries.remove(0);
        }
        preferences(context).edit().putString(KEY_ENTRIES, TextUtils.join("\n", entries)).commit();
    }

    public static synchronized List<String> readNewestFirst(Context context) {
        List<String> entries = read(context);
        Collections.reverse(entries);
        return entries;
    }

    private static List<String> read(Context context) {
        String value = preferences(context).getString(KEY_ENTRIES, "");
        if (TextUtils.isEmpty(value)) {
            return new ArrayList<>();
        }
        return new ArrayList<>(Arrays.asList(value.split("\n")));
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
