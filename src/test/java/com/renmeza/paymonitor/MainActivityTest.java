/*
 * The screen: login with and without a URL, the expired-session status, the connection test.
 */
package com.renmeza.paymonitor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.WebhookServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Built through setup(), so onCreate and onResume have already run and the status line shows
     * the login state before any tap; JUnit makes a new instance, and so a new activity, for each
     * test.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    /**
     * Holds the ScrollView that onCreate passed to setContentView; tap and the text checks both
     * start from here.
     */
    private final ViewGroup content = activity.findViewById(android.R.id.content);

    @Test
    public void loginAddsHttpsAndShowsIt() {
        tap("登录商户", "pay.example.com/hook/token");
        assertTrue(AppSettings.isLoggedIn(activity));
        assertTrue(LaunchApp.texts(content).contains("已登录 · https://pay.example.com/hook/token"));
    }

    @Test
    public void emptyFieldAsksForUrlAndStaysLoggedOut() {
        // An empty field normalizes to "", so login() shows the prompt and never reaches
        // AppSettings.login.
        tap("登录商户", "");
        assertTrue(LaunchApp.texts(content).contains("请填写 Webhook 地址"));
        assertFalse(AppSettings.isLoggedIn(activity));
    }

    @Test
    public void expiredSessionKeepsUrlAndAsksToLogInAgain() {
        // Logging in and then expiring leaves the URL stored with the flag cleared, the state a
        // 401 answer produces.
        AppSettings.login(activity, "pay.example.com/hook/token");
        AppSettings.markSessionExpired(activity);
        // A new activity fills its field from the stored URL, and loginStatus chooses the re-login
        // message because that URL is non-empty.
        MainActivity reopened = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(LaunchApp.texts(reopened.findViewById(android.R.id.content))
                .containsAll(java.util.List.of("https://pay.example.com/hook/token", "登录已失效，请重新登录")));
    }

    @Test
    public void connectionTestShowsServerAnswer() throws Exception {
        // Port 0 lets the system pick a free port; the expected 连接正常 reply is what the server
        // sends for a body with no amount field.
        WebhookServer server = new WebhookServer(0, "token");
        try {
            tap("测试连接", WebhookSenderTest.hookUrl(server.port(), "token"));
            // The status line changes only inside the result callback, so await keeps idling the
            // main looper until that text appears.
            WebhookSenderTest.await(() -> LaunchApp.texts(content).contains("连接成功 · HTTP 200 · 连接正常"));
        } finally {
            server.stop();
        }
    }

    /** Types the URL into the field, the layout's first view, and taps the labelled button. */
    private void tap(String label, String url) {
        // content holds the ScrollView, whose only child is the vertical LinearLayout with the
        // field first.
        ViewGroup layout = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        ((EditText) layout.getChildAt(0)).setText(url);
        ArrayList<View> buttons = new ArrayList<>();
        // Collects the views whose text contains the label; each label is on just one button, so
        // the first hit is that button.
        layout.findViewsWithText(buttons, label, View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
    }
}
