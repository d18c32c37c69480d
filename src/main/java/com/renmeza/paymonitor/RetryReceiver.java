/*
 * Runs when the retry alarm set by WebhookSender fires and restarts a flush of the stored queue.
 */
package com.renmeza.paymonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RetryReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        WebhookSender.flush(context);
    }
}
