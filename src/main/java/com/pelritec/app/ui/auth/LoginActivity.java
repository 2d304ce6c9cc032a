/*
 * Signs a user in with account and password. Both fields are checked for text, the login request
 * is sent, and on success the returned token and profile go to TokenManager before the screen
 * closes. While the request is out, the progress bar shows and the button is off; both callbacks
 * begin by turning them back.
 */
package com.pelritec.app.ui.auth;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pelritec.app.R;
import com.pelritec.app.api.ApiClient;
import com.pelritec.app.api.ApiResponse;
import com.pelritec.app.api.TokenManager;
import com.pelritec.app.model.User;
import com.pelritec.app.ui.main.MainActivity;

import base.BaseActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import util.TextHelper;

/** 登录 */
public class LoginActivity extends BaseActivity {
    private EditText etAccount;
    private EditText etPassword;
    private Button btnLogin;
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        etAccount = findViewById(R.id.et_account);
        etPassword = findViewById(R.id.et_password);
        btnLogin = findViewById(R.id.btn_login);
        progressBar = findViewById(R.id.progress_bar);
        findViewById(R.id.iv_back).setOnClickListener(v -> finish());
        btnLogin.setOnClickListener(v -> doLogin());
    }

    private void doLogin() {
        String account = TextHelper.getText(etAccount);
        String password = TextHelper.getText(etPassword);
        // The account is checked first, so when both are empty only the account field gets the
        // error. No request is sent until both fields have text.
        if (TextUtils.isEmpty(account)) {
            etAccount.setError("请输入账号");
            return;
        }
        if (TextUtils.isEmpty(password)) {
            etPassword.setError("请输入密码");
            return;
        }
        // With the button off, a second tap cannot send a second login while the first is still
        // out.
        progressBar.setVisibility(View.VISIBLE);
        btnLogin.setEnabled(false);
        ApiClient.getService().login(account, password).enqueue(new Callback<ApiResponse<User>>() {
            @Override
            public void onResponse(Call<ApiResponse<User>> call, Response<ApiResponse<User>> response) {
                progressBar.setVisibility(View.GONE);
                btnLogin.setEnabled(true);
                ApiResponse<User> body = response.body();
                // A non-2xx status or an empty body counts as a network error. A 2xx answer with
                // any code other than 200 shows the server's msg instead.
                if (!response.isSuccessful() || body == null) {
                    Toast.makeText(LoginActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                } else if (body.isSuccess() && body.data != null) {
                    User u = body.data;
                    // Stores the token with the user's id, nickname and avatar; MineFragment reads
                    // the nickname and avatar back through TokenManager the next time it shows.
                    TokenManager.saveLoginInfo(u.token, u.userId, u.nickname, u.thumbnail);
                    Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                    // Opened with a cleared task (after a change of account) there is no
                    // MainActivity below to return to, so a new one is started.
                    if (isTaskRoot()) {
                        startActivity(new Intent(LoginActivity.this, MainActivity.class));
                    }
                    finish();
                } else {
                    Toast.makeText(LoginActivity.this, body.msg, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<User>> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
                btnLogin.setEnabled(true);
                Toast.makeText(LoginActivity.this, "网络错误: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
