/*
 * The monitor as the system calls it: a payment notification reaches the stand-in server and
 * matches its open order; one with no amount, or from this app, queues nothing.
 */
package com.renmeza.paymonitor;

import static org.junit.Assert.assertEquals;

import android.app.Notification;
import android.content.Context;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.WebhookServer;

@RunWith(RobolectricTestRunner.class)
public class PayMonitorServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * setupService creates the service and runs its onCreate; the tests then call
     * onNotificationPosted directly, as the system would.
     */
    private final PayMonitorService service = Robolectric.setupService(PayMonitorService.class);

    @Test
    public void paymentNotificationMatchesOpenOrder() throws Exception {
        // One open order, YP3ABCDE for 12.50; the notification below carries the code in lower
        // case and the amount with 元.
        WebhookServer server = new WebhookServer(0, "token", "YP3ABCDE=12.50");
        try {
            AppSettings.login(context, WebhookSenderTest.hookUrl(server.port(), "token"));
            service.onNotificationPosted(posted("com.tencent.mm", "微信支付", "微信支付收款12.50元 备注 yp3abcde"));
            // The queue is sent in the background, so success is observed through the log entry
            // written once the server reports the match.
            WebhookSenderTest.awaitLog(context, "回传成功 · 到账匹配成功");
        } finally {
            server.stop();
        }
    }

    @Test
    public void noAmountOrOwnNotificationQueuesNothing() {
        // Logged in, so an empty queue afterwards comes from the service's filters and not from
        // the logged-out check; nothing listens on port 1, so nothing is ever sent.
        AppSettings.login(context, WebhookSenderTest.hookUrl(1, "token"));
        // No amount in title or text, so extractAmount returns null and the service returns before
        // building a payload.
        service.onNotificationPosted(posted("com.tencent.mm", "微信", "你好"));
        // This app's own package is dropped by the first check, even though its text holds an
        // amount.
        service.onNotificationPosted(posted(context.getPackageName(), "测试", "收款12.50元"));
        // Reads the stored queue string directly; "" means neither notification was enqueued.
        assertEquals("", WebhookSenderTest.pending(context));
    }

    private StatusBarNotification posted(String packageName, String title, String text) {
        Notification notification = new Notification.Builder(context, "pay")
                .setContentTitle(title)
                .setContentText(text)
                .build();
        // The service reads only the package name, the extras and the post time, so the other
        // constructor arguments can be placeholders.
        return new StatusBarNotification(packageName, packageName, 1, null, 0, 0, notification,
                Process.myUserHandle(), null, System.currentTimeMillis());
    }
}
