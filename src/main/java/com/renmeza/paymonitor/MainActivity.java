/*
 * The app's screen, its views built in code: the webhook URL field, 登录商户 and 测试连接, a
 * status line and the log, newest first. The status line shows the login state, or the result of
 * the last action; the log is refreshed in onResume and after each action.
 */
package com.renmeza.paymonitor;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class MainActivity extends Activity {
    private EditText urlField;
    private TextView statusView;
    private TextView logView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        urlField = new EditText(this);
        urlField.setHint("Webhook 地址");
        urlField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        urlField.setText(AppSettings.getWebhookUrl(this));
        statusView = new TextView(this);
        logView = new TextView(this);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(urlField);
        layout.addView(button("登录商户", v -> login()));
        layout.addView(button("测试连接", v -> testConnection()));
        layout.addView(statusView);
        layout.addView(logView);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(layout);
        setContentView(scrollView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        statusView.setText(loginStatus());
        refreshLog();
    }

    private Button button(String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    private void login() {
        String url = AppSettings.normalizeUrl(urlField.getText().toString());
        if (url.isEmpty()) {
            statusView.setText("请填写 Webhook 地址");
        } else {
            AppSettings.login(this, url);
            urlField.setText(url);
            statusView.setText(loginStatus());
        }
        refreshLog();
    }

    private void testConnection() {
        WebhookSender.sendTest(this, urlField.getText().toString(), result -> {
            // No answer read: the error text; else the HTTP status and the server's message.
            String detail = result.error != null
                    ? result.error : "HTTP " + result.status + " · " + result.message;
            statusView.setText((result.ok ? "连接成功 · " : "连接失败 · ") + detail);
            refreshLog();
        });
    }

    private String loginStatus() {
        String url = AppSettings.getWebhookUrl(this);
        if (AppSettings.isLoggedIn(this)) {
            return "已登录 · " + url;
        }
        return url.isEmpty() ? "未登录" : "登录已失效，请重新登录";
    }

    private void refreshLog() {
        logView.setText(TextUtils.join("\n", LogStore.readNewestFirst(this)));
    }
}
