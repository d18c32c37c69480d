/*
 * The monitor: a notification listener that the user enables under notification access. Each
 * posted notification from another app whose title and text hold an amount becomes a JSON payload
 * (package, title, content, amount, matchCode when there is one, postTime) that is handed to
 * WebhookSender's queue.
 */
package com.renmeza.paymonitor;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import org.json.JSONException;
import org.json.JSONObject;

public class PayMonitorService extends NotificationListenerService {
    @Override
    public void onNotificationPosted(StatusBarNotification notification) {
        if (getPackageName().equals(notification.getPackageName())) {
            return;
        }
        Bundle extras = notification.getNotification().extras;
        String title = extraText(extras, Notification.EXTRA_TITLE);
        String content = extraText(extras, Notification.EXTRA_TEXT);
        String text = title + " " + content;
        String amount = PayParser.extractAmount(text);
        if (amount == null) {
            return;
        }
        try {
            JSONObject payload = new JSONObject()
                    .put("package", notification.getPackageName())
                    .put("title", title)
                    .put("content", content)
                    .put("amount", amount)
                    // putOpt leaves the key out when no code was found.
                    .putOpt("matchCode", PayParser.extractMatchCode(text))
                    .put("postTime", notification.getPostTime());
            WebhookSender.enqueueAndFlush(this, payload.toString());
        } catch (JSONException ignored) {
            // put throws only for non-finite numbers, and none are put here.
        }
    }

    private static String extraText(Bundle extras, String key) {
        CharSequence value = extras.getCharSequence(key);
        return value == null ? "" : value.toString();
    }
}
