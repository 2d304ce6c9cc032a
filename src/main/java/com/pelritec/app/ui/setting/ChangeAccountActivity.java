/*
 * Lets a signed-in user move the account to a new email address. It checks the address, asks the
 * server to mail a code, then submits the address, code and current password together. Opening the
 * screen without a login shows a prompt and closes it at once. A successful code request starts a
 * 60-second countdown on a background thread, which posts each tick back to the main thread so the
 * send button stays disabled until zero. A successful change clears the stored session and opens a
 * fresh login screen.
 */
package com.pelritec.app.ui.setting;

import util.TextHelper;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelritec.app.R;
import com.pelritec.app.api.ApiClient;
import com.pelritec.app.api.ApiResponse;
import com.pelritec.app.api.TokenManager;
import com.pelritec.app.ui.auth.LoginActivity;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.atomic.AtomicInteger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** 修改账号（邮箱） */
public class ChangeAccountActivity extends AppCompatActivity {

    private EditText etEmail;
    private EditText etCode;
    private EditText etPassword;
    /**
     * The send button is shared by the code request, the countdown posts and showCountdown; its
     * enabled state and text show whether a new code can be requested.
     */
    private Button btnSendCode;
    private Button btnSubmit;
    private ImageView ivBack;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_account);
        // The login check runs after setContentView but before any view lookup, so a signed-out
        // user never gets listeners wired.
        if (!TokenManager.isLogin()) {
            Toast.makeText(this, R.string.please_login, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            initViews();
            initListeners();
        }
    }

    private void initViews() {
        this.ivBack = findViewById(R.id.iv_back);
        this.etEmail = findViewById(R.id.et_email);
        this.etCode = findViewById(R.id.et_code);
        this.etPassword = findViewById(R.id.et_password);
        this.btnSendCode = findViewById(R.id.btn_send_code);
        this.btnSubmit = findViewById(R.id.btn_submit);
    }

    private void initListeners() {
        // All three controls use the same listener type, told apart only by the index passed along
        // with this activity.
        this.ivBack.setOnClickListener(new ChangeAccountClickListener(this, 0));

        this.btnSendCode.setOnClickListener(new ChangeAccountClickListener(this, 1));

        this.btnSubmit.setOnClickListener(new ChangeAccountClickListener(this, 2));
    }

    /**
     * Static entry points used by ChangeAccountClickListener and ChangeAccountRunnable.
     */
    public static void onBackClicked(ChangeAccountActivity activity, View view) {
        activity.finish();
    }

    public static void onSendCodeClicked(ChangeAccountActivity activity, View view) {
        activity.sendCode();
    }

    public static void onSubmitClicked(ChangeAccountActivity activity, View view) {
        activity.submitChange();
    }

    public static void runCountdownLoop(ChangeAccountActivity activity, AtomicInteger countdown) {
        activity.countdownLoop(countdown);
    }

    public static void updateCountdownText(ChangeAccountActivity activity, AtomicInteger countdown) {
        activity.showCountdown(countdown);
    }

    /**
     * Validates the new address on the device before any network call. An empty field or a failed
     * Patterns.EMAIL_ADDRESS match each stop with a toast, so only a well-formed address reaches
     * the server.
     */
    private void sendCode() {
        String email = TextHelper.getText(this.etEmail);
        if (TextUtils.isEmpty(email)) {
            Toast.makeText(this, "请输入新邮箱", Toast.LENGTH_SHORT).show();
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Toast.makeText(this, "请输入正确的邮箱格式", Toast.LENGTH_SHORT).show();
        } else {
            // Disabling and relabelling the button while the request is in flight blocks repeated
            // taps from requesting several codes.
            this.btnSendCode.setEnabled(false);
            this.btnSendCode.setText("发送中...");
            ApiClient.getService().sendNewAccountCode(email).enqueue(new Callback<ApiResponse<Object>>() {

                @Override
                public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {
                    // The button is re-enabled first on every response path; on success
                    // startCountdown disables it again at once, so it ends up enabled only when
                    // the request failed or was refused.
                    ChangeAccountActivity.this.btnSendCode.setEnabled(true);
                    // An HTTP error or an empty body is reported as a network error, while a
                    // parsed reply that is not a success shows the server's own message below.
                    if (!response.isSuccessful() || response.body() == null) {
                        ChangeAccountActivity.this.btnSendCode.setText("发送");
                        Toast.makeText(ChangeAccountActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    ApiResponse<Object> res = response.body();
                    if (res.isSuccess()) {
                        Toast.makeText(ChangeAccountActivity.this, res.msg, Toast.LENGTH_SHORT).show();
                        ChangeAccountActivity.this.startCountdown();
                        return;
                    }
                    ChangeAccountActivity.this.btnSendCode.setText("发送");
                    Toast.makeText(ChangeAccountActivity.this, res.msg, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFailure(Call<ApiResponse<Object>> call, Throwable t) {
                    ChangeAccountActivity.this.btnSendCode.setEnabled(true);
                    ChangeAccountActivity.this.btnSendCode.setText("发送");
                    Toast.makeText(ChangeAccountActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Shows "60秒" at once, then hands the same AtomicInteger to a new thread; the counter is
     * atomic because the worker thread decrements it while the main thread reads it.
     */
    private void startCountdown() {
        this.btnSendCode.setEnabled(false);
        AtomicInteger countdown = new AtomicInteger(60);
        this.btnSendCode.setText(countdown.get() + "秒");
        // 每秒递减一次，并在主线程刷新按钮文字
        new Thread(new ChangeAccountRunnable(this, countdown, 0)).start();
    }

    /**
     * Runs off the main thread. Each pass sleeps one second, decrements, then posts a UI update:
     * starting from 60 the first post shows "59秒", and the sixtieth post sees 0, re-enables the
     * button and restores "发送", after which the loop condition ends the thread.
     */
    private void countdownLoop(AtomicInteger countdown) {
        // Ends with the screen, so a closed screen is not held and updated for the rest of the
        // minute.
        while (countdown.get() > 0 && !isDestroyed()) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            countdown.decrementAndGet();
            // Views may only be touched on the main thread, so the text change is posted rather
            // than done here.
            runOnUiThread(new ChangeAccountRunnable(this, countdown, 1));
        }
    }

    /**
     * Reads the shared counter when the posted task runs, not when it was posted; zero or below
     * means the countdown is over.
     */
    private void showCountdown(AtomicInteger countdown) {
        if (countdown.get() <= 0) {
            this.btnSendCode.setEnabled(true);
            this.btnSendCode.setText("发送");
            return;
        }
        this.btnSendCode.setText(countdown.get() + "秒");
    }

    /**
     * Checks the fields in a fixed order: email present, email well formed, code present, password
     * present. It stops at the first failure with one toast, so only one message shows per tap.
     */
    private void submitChange() {
        String email = TextHelper.getText(this.etEmail);
        String code = TextHelper.getText(this.etCode);
        String pwd = TextHelper.getText(this.etPassword);
        if (TextUtils.isEmpty(email)) {
            Toast.makeText(this, "请输入新邮箱", Toast.LENGTH_SHORT).show();
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Toast.makeText(this, "请输入正确的邮箱格式", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(code)) {
            Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(pwd)) {
            Toast.makeText(this, "请输入当前密码", Toast.LENGTH_SHORT).show();
        } else {
            this.btnSubmit.setEnabled(false);
            this.btnSubmit.setText("修改中...");
            ApiClient.getService().changeAccount(email, code, pwd).enqueue(new Callback<ApiResponse<Object>>() {

                @Override
                public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {
                    // The button is restored before the result is inspected, so it is usable again
                    // on every outcome, including an unlogged reply.
                    ChangeAccountActivity.this.btnSubmit.setEnabled(true);
                    ChangeAccountActivity.this.btnSubmit.setText("确认修改");
                    if (!response.isSuccessful() || response.body() == null) {
                        Toast.makeText(ChangeAccountActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    ApiResponse<Object> res = response.body();
                    if (res.isSuccess()) {
                        Toast.makeText(ChangeAccountActivity.this, res.msg, Toast.LENGTH_SHORT).show();
                        // The stored session is cleared before opening login in a new, cleared
                        // task, so the whole back stack is dropped and the user must sign in again.
                        TokenManager.clear();
                        Intent intent = new Intent(ChangeAccountActivity.this, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        ChangeAccountActivity.this.startActivity(intent);
                        ChangeAccountActivity.this.finish();
                    } else if (res.isUnLogin()) {
                        Toast.makeText(ChangeAccountActivity.this, R.string.please_login, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(ChangeAccountActivity.this, res.msg, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<ApiResponse<Object>> call, Throwable t) {
                    ChangeAccountActivity.this.btnSubmit.setEnabled(true);
                    ChangeAccountActivity.this.btnSubmit.setText("确认修改");
                    Toast.makeText(ChangeAccountActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
