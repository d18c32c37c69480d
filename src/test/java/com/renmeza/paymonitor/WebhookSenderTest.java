/*
 * WebhookSender's queue against the stand-in server: success, 401, retry through RetryReceiver,
 * 404, logged out. The helpers wait for the background flush and read the stored queue.
 */
package com.renmeza.paymonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;

import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.WebhookServer;

@RunWith(RobolectricTestRunner.class)
public class WebhookSenderTest {
    /**
     * The amount and code equal the open order given to the server in the success and retry tests.
     */
    private static final String PAYMENT = "{\"amount\":\"12.50\",\"matchCode\":\"YP3ABCDE\"}";

    /**
     * Robolectric resets app storage between tests, so each test starts logged out with an empty
     * queue and log.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private WebhookServer server;

    @After
    public void stopServer() {
        // Not every test starts a server, and the retry test starts one only partway through.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void queuedPaymentReachesServerAndLeavesQueue() throws Exception {
        server = new WebhookServer(0, "token", "YP3ABCDE=12.50");
        AppSettings.login(context, hookUrl(server.port(), "token"));
        WebhookSender.enqueueAndFlush(context, PAYMENT);
        awaitLog(context, "回传成功 · 到账匹配成功");
        // A 200 answer removes the entry, leaving the stored queue empty.
        assertEquals("", pending(context));
    }

    @Test
    public void rejectedTokenLogsOutAndClearsQueue() throws Exception {
        server = new WebhookServer(0, "token");
        // The wrong token in the path makes the server answer 401.
        AppSettings.login(context, hookUrl(server.port(), "wrong"));
        WebhookSender.enqueueAndFlush(context, PAYMENT);
        awaitLog(context, "登录已失效，请打开 App 重新登录商户");
        assertFalse(AppSettings.isLoggedIn(context));
        assertEquals(hookUrl(server.port(), "wrong"), AppSettings.getWebhookUrl(context));
        assertEquals("", pending(context));
    }

    @Test
    public void failedSendStaysQueuedUntilRetryAlarmFires() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once yields a free port with nothing listening,
        // so the first send cannot connect; the same port is reused below.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        AppSettings.login(context, hookUrl(port, "token"));
        WebhookSender.enqueueAndFlush(context, PAYMENT);
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        // Waiting for the alarm confirms the failure was handled as a retry and not as a
        // rejection.
        await(() -> alarms.peekNextScheduledAlarm() != null);
        assertTrue(LogStore.readNewestFirst(context).get(0).contains("回传失败，60 秒后重试"));
        // The payload is still queued, byte for byte.
        assertEquals(PAYMENT, pending(context));

        // The server now listens on the port that failed; firing the alarm reaches RetryReceiver,
        // which sends the queue again.
        server = new WebhookServer(port, "token", "YP3ABCDE=12.50");
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        awaitLog(context, "回传成功");
        assertEquals("", pending(context));
    }

    @Test
    public void notFoundDropsPayload() throws Exception {
        server = new WebhookServer(0, "token");
        // A path outside /hook/ makes the server answer 404, and the payload is dropped rather
        // than kept for retry.
        AppSettings.login(context, "http://localhost:" + server.port() + "/missing");
        WebhookSender.enqueueAndFlush(context, PAYMENT);
        awaitLog(context, "回传被拒绝 · HTTP 404");
        assertEquals("", pending(context));
    }

    @Test
    public void loggedOutStoresNothing() {
        // Never logged in, so nothing is stored at all.
        WebhookSender.enqueueAndFlush(context, PAYMENT);
        assertEquals("", pending(context));
    }

    static String hookUrl(int port, String token) {
        // Matches the server's POST /hook/TOKEN route; the server binds loopback, which localhost
        // reaches.
        return "http://localhost:" + port + "/hook/" + token;
    }

    static String pending(Context context) {
        // The sender's queue, read straight from its preferences file; "" means nothing is
        // pending.
        return context.getSharedPreferences("pay_monitor_pending", Context.MODE_PRIVATE).getString("events", "");
    }

    static void awaitLog(Context context, String text) throws InterruptedException {
        // Any entry may match, not only the newest, since later entries can follow the awaited
        // one.
        await(() -> LogStore.readNewestFirst(context).stream().anyMatch(entry -> entry.contains(text)));
    }

    /** Runs the main looper, where callbacks and broadcasts land, until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Ten seconds; past that, the assertion fails with "timed out" instead of the loop
        // spinning forever.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Runs the tasks queued on the main looper; the sleep that follows gives the
            // background send time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
