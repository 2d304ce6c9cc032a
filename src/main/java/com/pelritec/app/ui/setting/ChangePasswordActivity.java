/*
 * Changes the signed-in user's password after checking three fields on the device. Input problems
 * appear as errors on the field at fault. The login state is checked only after the input passes,
 * just before the request is sent. A progress bar and a disabled save button cover the request.
 * Success closes the screen, and any other reply leaves it open with a message.
 */
package com.pelritec.app.ui.setting;

import util.TextHelper;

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

import androidx.appcompat.app.AppCompatActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChangePasswordActivity extends AppCompatActivity {
    private Button btnSave;
    private EditText etConfirmPassword;
    private EditText etNewPassword;
    private EditText etOldPassword;
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        initViews();
        initListeners();
    }

    private void initViews() {
        this.progressBar = findViewById(R.id.progress_bar);
        this.etOldPassword = findViewById(R.id.et_old_password);
        this.etNewPassword = findViewById(R.id.et_new_password);
        this.etConfirmPassword = findViewById(R.id.et_confirm_password);
        this.btnSave = findViewById(R.id.btn_save);
    }

    private void initListeners() {
        this.btnSave.setOnClickListener(v -> doSave());
    }

    /**
     * Rules are tested in order and the first broken one wins: old password present, new password
     * present, new password at least 6 characters, confirmation equal to it, and new different
     * from old. For example, a new password "abc12" has 5 characters and stops at the length rule
     * even when the confirmation also differs.
     */
    private void doSave() {
        String oldPwd = TextHelper.getText(this.etOldPassword);
        String newPwd = TextHelper.getText(this.etNewPassword);
        String confirm = TextHelper.getText(this.etConfirmPassword);
        if (TextUtils.isEmpty(oldPwd)) {
            this.etOldPassword.setError("请输入旧密码");
        } else if (TextUtils.isEmpty(newPwd)) {
            this.etNewPassword.setError("请输入新密码");
        } else if (newPwd.length() < 6) {
            this.etNewPassword.setError("密码至少6位");
        } else if (!newPwd.equals(confirm)) {
            this.etConfirmPassword.setError("两次输入的密码不一致");
        } else if (oldPwd.equals(newPwd)) {
            this.etNewPassword.setError("新密码不能与旧密码相同");
        } else if (!TokenManager.isLogin()) {
            Toast.makeText(this, R.string.please_login, Toast.LENGTH_SHORT).show();
        } else {
            // The progress bar and disabled button last until either callback runs.
            this.progressBar.setVisibility(View.VISIBLE);
            this.btnSave.setEnabled(false);
            ApiClient.getService().changePassword(oldPwd, newPwd).enqueue(new Callback<ApiResponse<Object>>() {

                @Override
                public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {
                    // Both callbacks undo the loading state before anything else, so the button is
                    // usable again whatever the outcome.
                    ChangePasswordActivity.this.progressBar.setVisibility(View.GONE);
                    ChangePasswordActivity.this.btnSave.setEnabled(true);
                    if (!response.isSuccessful() || response.body() == null) {
                        Toast.makeText(ChangePasswordActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    ApiResponse<Object> res = response.body();
                    if (res.isSuccess()) {
                        // Falls back to a fixed success text when the server sends an empty
                        // message, and the screen closes right after the toast.
                        Toast.makeText(ChangePasswordActivity.this, TextUtils.isEmpty(res.msg) ? "密码修改成功" : res.msg, Toast.LENGTH_SHORT).show();
                        ChangePasswordActivity.this.finish();
                    } else if (res.isUnLogin()) {
                        Toast.makeText(ChangePasswordActivity.this, R.string.please_login, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(ChangePasswordActivity.this, TextUtils.isEmpty(res.msg) ? "修改失败" : res.msg, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<ApiResponse<Object>> call, Throwable t) {
                    ChangePasswordActivity.this.progressBar.setVisibility(View.GONE);
                    ChangePasswordActivity.this.btnSave.setEnabled(true);
                    Toast.makeText(ChangePasswordActivity.this, "网络错误: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
