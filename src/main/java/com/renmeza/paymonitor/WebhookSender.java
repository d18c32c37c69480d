/*
 * Keeps a persistent queue of webhook payloads and posts them to the configured URL.
 * enqueueAndFlush stores a payload in SharedPreferences as one line of a newline-joined string and
 * then starts flush. flush works the queue on a single background thread, and FLUSHING lets only
 * one flush run at a time. A failed pass sets a one-minute alarm whose RetryReceiver calls flush
 * again. sendTest posts a fixed body on its own thread and hands the result to the main thread.
 */
package com.renmeza.paymonitor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class WebhookSender {
    public interface Callback {
        void onResult(Result result);
    }

    /**
     * Outcome of one POST: ok only for 2xx; status is 0 and error holds the exception text when no
     * response was read; message is never null.
     */
    public static final class Result {
        public final boolean ok;
        public final int status;
        public final String message;
        public final String error;
        public final boolean retryable;

        Result(boolean ok, int status, String message, String error, boolean retryable) {
            this.ok = ok;
            this.status = status;
            this.message = message == null ? "" : message;
            this.error = error;
            this.retryable = retryable;
        }
    }

    private static final String PENDING_PREFS = "pay_monitor_pending";
    private static final String PENDING_KEY = "events";
    /**
     * Cap on stored payloads; addPending drops the oldest beyond it.
     */
    private static final int MAX_PENDING = 30;
    /**
     * One fixed request code with FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so
     * a new alarm replaces the pending one instead of stacking.
     */
    private static final int RETRY_REQUEST_CODE = 1001;
    private static final long RETRY_DELAY_MS = 60000L;
    private static final int TIMEOUT_CONNECT_MS = 10000;
    private static final int TIMEOUT_READ_MS = 15000;

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Separate thread so a connection test is not queued behind a running flush.
     */
    private static final ExecutorService TEST_EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * True while a flush task is queued or running.
     */
    private static final AtomicBoolean FLUSHING = new AtomicBoolean(false);

    private WebhookSender() {
    }

    /**
     * The payload is stored before sending, so it stays queued if this flush is skipped or fails.
     */
    public static void enqueueAndFlush(Context context, String payload) {
        Context appContext = context.getApplicationContext();
        if (!AppSettings.isLoggedIn(appContext)) {
            return;
        }
        addPending(appContext, payload);
        flush(appContext);
    }

    public static synchronized void clearPending(Context context) {
        writePending(context.getApplicationContext(), new ArrayList<>());
    }

    public static void flush(Context context) {
        Context appContext = context.getApplicationContext();
        // If a flush is already running, this call returns; the running flush rereads the queue
        // each round and so still picks up the new payload.
        if (!AppSettings.isLoggedIn(appContext) || !FLUSHING.compareAndSet(false, true)) {
            return;
        }

        EXECUTOR.execute(() -> {
            try {
                // Up to six passes, each rereading the queue, so payloads added during a pass are
                // sent in the same task.
                for (int round = 0; round < 6; round++) {
                    String url = AppSettings.getWebhookUrl(appContext);
                    if (TextUtils.isEmpty(url)) {
                        // Returns inside try still reach the finally block, so FLUSHING is always
                        // reset.
                        return;
                    }
                    List<String> pending;
                    // Read and reset under the queue lock, so a payload that addPending stores
                    // after this read finds FLUSHING false and its flush call starts a new task.
                    synchronized (WebhookSender.class) {
                        pending = readPending(appContext);
                        if (pending.isEmpty()) {
                            FLUSHING.set(false);
                            return;
                        }
                    }

                    // Works on a snapshot, removing each success by value, so entries added
                    // meanwhile are not lost.
                    for (String payload : pending) {
                        Result result = post(url, payload);
                        if (result.ok) {
                            removePending(appContext, payload);
                            LogStore.add(appContext, "回传成功 · " + shortText(result.message));
                        } else if (result.status == 401) {
                            AppSettings.markSessionExpired(appContext);
                            clearPending(appContext);
                            LogStore.add(appContext, "登录已失效，请打开 App 重新登录商户");
                            return;
                        } else if (result.retryable) {
                            LogStore.add(appContext, "回传失败，60 秒后重试 · "
                                    + shortText(result.error != null ? result.error : "HTTP " + result.status));
                            scheduleRetry(appContext);
                            return;
                        } else {
                            // Non-retryable rejections are logged and dropped from the queue.
                            removePending(appContext, payload);
                            LogStore.add(appContext, "回传被拒绝 · HTTP " + result.status + " · "
                                    + shortText(result.message));
                        }
                    }
                }
                // Still non-empty after six passes means payloads keep arriving, so another run is
                // scheduled.
                if (!readPending(appContext).isEmpty()) {
                    scheduleRetry(appContext);
                }
            } finally {
                FLUSHING.set(false);
            }
        });
    }

    /**
     * The body carries no amount or code; a null callback means the result is discarded.
     */
    public static void sendTest(Context context, String candidateUrl, Callback callback) {
        String url = AppSettings.normalizeUrl(candidateUrl);
        String body = "{\"content\":\"云收款监听连接测试，这条消息不包含金额和匹配码\",\"title\":\"测试通知\",\"package\":\"com.qingyun.paymonitor.test\"}";
        TEST_EXECUTOR.execute(() -> {
            Result result = post(url, body);
            if (callback != null) {
                // Delivered on the main thread so the callback can touch UI.
                new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
            }
        });
    }

    /**
     * Never throws: any exception becomes a retryable Result with status 0.
     */
    private static Result post(String urlString, String body) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_CONNECT_MS);
            connection.setReadTimeout(TIMEOUT_READ_MS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "RenmezaPayMonitor/1.1");

            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Sends a known Content-Length instead of a chunked body.
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(bytes);
            }

            int status = connection.getResponseCode();
            // Error responses come from the error stream, which may be null; readLimited then
            // yields "".
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String response = readLimited(stream, 8192);
            String message = extractMessage(response);
            boolean ok = status >= 200 && status < 300;
            // Example: 404 gives ok false and retryable false, so flush drops it; 403, 429 and 503
            // stay queued.
            boolean retryable = status == 403 || status == 429 || status >= 500;
            return new Result(ok, status, message, null, retryable);
        } catch (Exception e) {
            String detail = e.getClass().getSimpleName();
            if (!TextUtils.isEmpty(e.getMessage())) {
                detail = detail + ": " + e.getMessage();
            }
            return new Result(false, 0, "", detail, true);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Failures here are swallowed; the queue itself is untouched either way.
     */
    private static void scheduleRetry(Context context) {
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager == null) {
                return;
            }
            Intent intent = new Intent(context, RetryReceiver.class);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, RETRY_REQUEST_CODE, intent, flags);
            // Elapsed time since boot, counting sleep; the wakeup type wakes the device to fire.
            long triggerAt = SystemClock.elapsedRealtime() + RETRY_DELAY_MS;
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pendingIntent);
        } catch (Exception ignored) {
            // The pending queue will still retry the next time the monitor receives a notification.
        }
    }

    /**
     * Prefers a non-empty "msg" field, then a fixed success text when "matched" is true; otherwise
     * the raw body is returned, e.g. {"code":1} comes back as that JSON text.
     */
    private static String extractMessage(String response) {
        if (TextUtils.isEmpty(response)) {
            return "";
        }
        try {
            JSONObject object = new JSONObject(response);
            String message = object.optString("msg", "");
            if (!TextUtils.isEmpty(message)) {
                return message;
            }
            if (object.optBoolean("matched", false)) {
                return "到账匹配成功";
            }
        } catch (Exception ignored) {
            // Plain-text gateway errors are useful as-is.
        }
        return response;
    }

    /**
     * Reads at most limit bytes and closes the stream; with limit 8192, a 10000-byte body yields
     * four 2048-byte reads and then stops.
     */
    private static String readLimited(InputStream stream, int limit) throws Exception {
        if (stream == null) {
            return "";
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[2048];
        int total = 0;
        int count;
        try (InputStream input = stream) {
            while (total < limit && (count = input.read(buffer)) != -1) {
                // Cuts the last chunk to what is left of the limit; a multi-byte character split
                // at the cut decodes imperfectly.
                int allowed = Math.min(count, limit - total);
                output.write(buffer, 0, allowed);
                total += allowed;
            }
        }
        return output.toString("UTF-8");
    }

    private static String shortText(String value) {
        if (value == null) {
            return "";
        }
        // Line breaks become spaces so a log entry stays on one line; more than 160 characters are
        // cut and end with an ellipsis.
        String compact = value.replace('\r', ' ').replace('\n', ' ').trim();
        if (compact.length() > 160) {
            return compact.substring(0, 160) + "…";
        }
        return compact;
    }

    /**
     * The read, add, remove and clear helpers lock on the class, so each read-modify-write runs as
     * one step.
     */
    private static synchronized List<String> readPending(Context context) {
        List<String> result = new ArrayList<>();
        SharedPreferences preferences = context.getSharedPreferences(PENDING_PREFS, Context.MODE_PRIVATE);
        String value = preferences.getString(PENDING_KEY, "");
        if (TextUtils.isEmpty(value)) {
            return result;
        }
        // Each line is one payload, so a payload must not itself contain a newline.
        String[] lines = value.split("\n");
        for (String line : lines) {
            if (!line.trim().isEmpty()) {
                result.add(line);
            }
        }
        return result;
    }

    private static synchronized void addPending(Context context, String payload) {
        if (TextUtils.isEmpty(payload)) {
            return;
        }
        List<String> pending = readPending(context);
        // An identical payload already queued is not stored twice.
        if (pending.contains(payload)) {
            return;
        }
        pending.add(payload);
        // Example: a 31st payload removes index 0, the oldest.
        while (pending.size() > MAX_PENDING) {
            pending.remove(0);
        }
        writePending(context, pending);
    }

    private static synchronized void removePending(Context context, String payload) {
        List<String> pending = readPending(context);
        if (pending.remove(payload)) {
            writePending(context, pending);
        }
    }

    private static void writePending(Context context, List<String> values) {
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            if (builder.length() > 0) {
                builder.append('\n');
            }
            builder.append(value);
        }
        // commit writes synchronously on the calling thread before returning.
        context.getSharedPreferences(PENDING_PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(PENDING_KEY, builder.toString())
                .commit();
    }
}
