/*
 * Lets a logged-in user change avatar, nickname and motto, and keeps TokenManager's copy of them
 * current. onCreate finishes at once when there is no login. Otherwise it wires the views, shows
 * the cached avatar, then loadProfile fills the fields from the server. An avatar pick goes from
 * pickAvatar through onActivityResult to uploadAvatar, which sends the image and stores the
 * returned URL. save checks the nickname, sends both fields, and closes the screen on success. The
 * upload and save share one progress bar, which each callback hides before handling the reply.
 */
package com.pelritec.app.ui.setting;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.pelritec.app.R;
import com.pelritec.app.api.ApiClient;
import com.pelritec.app.api.ApiResponse;
import com.pelritec.app.api.TokenManager;
import com.pelritec.app.model.User;

import base.BaseActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import util.TextHelper;

/** 编辑资料：头像、昵称、座右铭 */
public class EditProfileActivity extends BaseActivity {
    /**
     * Ties the chooser started in pickAvatar to its result; onActivityResult ignores results
     * carrying any other request code.
     */
    private static final int REQUEST_PICK_AVATAR = 1;

    private ImageView ivAvatar;
    private EditText etNickname;
    private EditText etMotto;
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        // Runs after setContentView but before the views are looked up, so a logged-out visit
        // sends no request and leaves the fields unset.
        if (!TokenManager.isLogin()) {
            Toast.makeText(this, R.string.please_login, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        ivAvatar = findViewById(R.id.iv_avatar);
        etNickname = findViewById(R.id.et_nickname);
        etMotto = findViewById(R.id.et_motto);
        progressBar = findViewById(R.id.progress_bar);
        findViewById(R.id.iv_back).setOnClickListener(v -> finish());
        ivAvatar.setOnClickListener(new EditProfileClickListener(this, 0));
        findViewById(R.id.btn_save).setOnClickListener(new EditProfileClickListener(this, 1));
        // Shows the avatar already kept by TokenManager so an image appears before the server
        // replies; loadProfile may replace it.
        showAvatar(TokenManager.getAvatar());
        loadProfile();
    }

    // Entry points used by EditProfileClickListener.
    public static void onAvatarClicked(EditProfileActivity activity, View view) {
        activity.pickAvatar();
    }

    public static void onSaveClicked(EditProfileActivity activity, View view) {
        activity.save();
    }

    private void loadProfile() {
        ApiClient.getService().getUserInfo().enqueue(new Callback<ApiResponse<User>>() {
            @Override
            public void onResponse(Call<ApiResponse<User>> call, Response<ApiResponse<User>> response) {
                // The reply can arrive after the screen is closed, when Glide refuses the activity.
                if (isDestroyed()) return;
                ApiResponse<User> body = response.body();
                // The fields change only when the HTTP status, body, success flag and data all
                // hold; any other reply is dropped without a toast, and only a transport failure
                // shows one.
                if (response.isSuccessful() && body != null && body.isSuccess() && body.data != null) {
                    etNickname.setText(body.data.nickname);
                    etMotto.setText(body.data.motto);
                    showAvatar(body.data.thumbnail);
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<User>> call, Throwable t) {
                Toast.makeText(EditProfileActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The placeholder and the error image are the same default icon, so a null or failing URL
     * still shows a circular default avatar.
     */
    private void showAvatar(String url) {
        Glide.with(this).load(url).apply(RequestOptions.circleCropTransform())
                .placeholder(R.drawable.ic_avatar_default).error(R.drawable.ic_avatar_default).into(ivAvatar);
    }

    private void pickAvatar() {
        // The system chooser may return any image from any content provider, as a URI in the
        // result's data.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_PICK_AVATAR);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a result without a URI, starts no upload.
        if (requestCode == REQUEST_PICK_AVATAR && resultCode == RESULT_OK && data != null && data.getData() != null) {
            uploadAvatar(data.getData());
        }
    }

    private void uploadAvatar(Uri uri) {
        byte[] bytes;
        // Reads the whole image into memory before the request is built. The NullPointerException
        // branch covers a null stream, so an unreadable pick ends in a toast instead of a crash.
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            bytes = in.readAllBytes();
        } catch (IOException | NullPointerException e) {
            Toast.makeText(this, "无法读取图片", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestBody body = RequestBody.create(bytes, MediaType.parse("image/*"));
        // The form field name and the file name are fixed whatever the picked image is.
        MultipartBody.Part part = MultipartBody.Part.createFormData("avatar", "avatar.png", body);
        progressBar.setVisibility(View.VISIBLE);
        ApiClient.getService().uploadAvatar(part).enqueue(new Callback<ApiResponse<Map<String, String>>>() {
            @Override
            public void onResponse(Call<ApiResponse<Map<String, String>>> call, Response<ApiResponse<Map<String, String>>> response) {
                progressBar.setVisibility(View.GONE);
                ApiResponse<Map<String, String>> res = response.body();
                if (!response.isSuccessful() || res == null) {
                    Toast.makeText(EditProfileActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                } else if (res.isSuccess() && res.data != null) {
                    // If the reply has no "user_thumbnail" key, url is null and showAvatar falls
                    // back to the default icon.
                    String url = res.data.get("user_thumbnail");
                    // saveLoginInfo rewrites all four values, so the current token, id and
                    // nickname are passed back and only the avatar changes.
                    TokenManager.saveLoginInfo(TokenManager.getToken(), TokenManager.getUserId(), TokenManager.getNickname(), url);
                    showAvatar(url);
                    Toast.makeText(EditProfileActivity.this, res.msg, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(EditProfileActivity.this, res.msg, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<Map<String, String>>> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(EditProfileActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void save() {
        String nickname = TextHelper.getText(etNickname);
        String motto = TextHelper.getText(etMotto);
        // TextHelper.getText trims, so a nickname of only spaces counts as empty and no request is
        // sent. An empty motto is allowed.
        if (TextUtils.isEmpty(nickname)) {
            etNickname.setError("请输入昵称");
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        ApiClient.getService().updateProfile(nickname, motto).enqueue(new Callback<ApiResponse<Object>>() {
            @Override
            public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {
                progressBar.setVisibility(View.GONE);
                ApiResponse<Object> res = response.body();
                if (!response.isSuccessful() || res == null) {
                    Toast.makeText(EditProfileActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                } else if (res.isSuccess()) {
                    // Falls back to a fixed message when the server sends an empty one.
                    Toast.makeText(EditProfileActivity.this, TextUtils.isEmpty(res.msg) ? "已保存" : res.msg, Toast.LENGTH_SHORT).show();
                    // Stores the nickname captured before the request, not whatever the field
                    // holds now.
                    TokenManager.saveLoginInfo(TokenManager.getToken(), TokenManager.getUserId(), nickname, TokenManager.getAvatar());
                    // Only a successful save closes the screen; on a refusal the edits stay for
                    // another try.
                    finish();
                } else {
                    Toast.makeText(EditProfileActivity.this, res.msg, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<Object>> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(EditProfileActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
