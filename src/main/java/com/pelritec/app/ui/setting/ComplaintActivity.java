/*
 * Lets a user file a complaint of a chosen type, with a required reason and an optional
 * description, and shows the service's contact channels when they can be loaded. On creation it
 * fills the type spinner from the label array and fetches the channels in the background. The
 * contact text stays as the layout set it if that request fails or returns nothing. Submitting
 * maps the spinner position to a value code, sends it, and closes the screen on success.
 */
package com.pelritec.app.ui.setting;

import util.TextHelper;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pelritec.app.R;
import com.pelritec.app.api.ApiClient;
import com.pelritec.app.api.ApiResponse;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** 投诉反馈 */
public class ComplaintActivity extends AppCompatActivity {

    /**
     * Runs parallel to typeLabels: the spinner shows the labels and submit reads the value at the
     * same position, so both arrays must keep the same order and length.
     */
    private final String[] typeValues = {"content", "user", "bug", "privacy", "other"};
    private final String[] typeLabels = {"内容投诉", "用户投诉", "Bug 反馈", "隐私问题", "其他"};

    private Spinner spType;
    private EditText etReason;
    private EditText etDescription;
    private Button btnSubmit;
    private ProgressBar progressBar;
    private TextView tvContact;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complaint);
        initViews();
        loadContactChannels();
    }

    private void initViews() {
        this.progressBar = findViewById(R.id.progress_bar);
        this.spType = findViewById(R.id.sp_type);
        this.etReason = findViewById(R.id.et_reason);
        this.etDescription = findViewById(R.id.et_description);
        this.btnSubmit = findViewById(R.id.btn_submit);
        this.tvContact = findViewById(R.id.tv_contact);

        // The action bar can be absent under some themes, hence the null check; when present, its
        // up arrow is handled by onSupportNavigateUp.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().show();
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, this.typeLabels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.spType.setAdapter(adapter);

        this.btnSubmit.setOnClickListener(v -> submit());
    }

    private void loadContactChannels() {
        ApiClient.getService().getContactChannels().enqueue(new Callback<ApiResponse<Map<String, Object>>>() {

            @Override
            public void onResponse(Call<ApiResponse<Map<String, Object>>> call, Response<ApiResponse<Map<String, Object>>> response) {
                // All four conditions must hold; otherwise the contact view is left untouched,
                // with the visibility set by the layout.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess() && response.body().data != null) {
                    Map<String, Object> data = response.body().data;
                    StringBuilder sb = new StringBuilder("投诉渠道：\n");
                    // safeStr turns a missing key into an empty string, so each channel line is
                    // added only when the server sent a non-empty value.
                    String email = ComplaintActivity.this.safeStr(data.get("email"));
                    String phone = ComplaintActivity.this.safeStr(data.get("phone"));
                    String qq = ComplaintActivity.this.safeStr(data.get("qq"));
                    String wechat = ComplaintActivity.this.safeStr(data.get("wechat"));
                    if (!TextUtils.isEmpty(email)) sb.append("邮箱：").append(email).append("\n");
                    if (!TextUtils.isEmpty(phone)) sb.append("电话：").append(phone).append("\n");
                    if (!TextUtils.isEmpty(qq)) sb.append("QQ：").append(qq).append("\n");
                    if (!TextUtils.isEmpty(wechat)) sb.append("微信：").append(wechat).append("\n");
                    // The promise text is appended with no label and no check, and a missing key
                    // adds nothing. With only email and phone present, the text is the heading, an
                    // email line, a phone line, then the promise.
                    sb.append(ComplaintActivity.this.safeStr(data.get("response_promise")));
                    ComplaintActivity.this.tvContact.setText(sb.toString());
                    ComplaintActivity.this.tvContact.setVisibility(View.VISIBLE);
                }
            }

            // A failed load shows nothing, and the form still works without the channels.
            @Override
            public void onFailure(Call<ApiResponse<Map<String, Object>>> call, Throwable t) {
            }
        });
    }

    /**
     * Null becomes an empty string; any other value is converted with toString.
     */
    private String safeStr(Object v) {
        return v == null ? "" : v.toString();
    }

    private void submit() {
        // The selected spinner position indexes typeValues; for example, position 2, shown as "Bug
        // 反馈", sends "bug".
        String type = this.typeValues[this.spType.getSelectedItemPosition()];
        String reason = TextHelper.getText(this.etReason);
        String description = TextHelper.getText(this.etDescription);

        // Only the reason is required; an empty description is sent as it is.
        if (TextUtils.isEmpty(reason)) {
            Toast.makeText(this, "请填写投诉原因", Toast.LENGTH_SHORT).show();
            return;
        }

        this.progressBar.setVisibility(View.VISIBLE);
        this.btnSubmit.setEnabled(false);
        this.btnSubmit.setText("提交中...");

        ApiClient.getService().submitComplaint(type, 0, reason, description).enqueue(new Callback<ApiResponse<Object>>() {

            @Override
            public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {
                // The loading state is undone before the result is checked, so the form is usable
                // again on every outcome.
                ComplaintActivity.this.progressBar.setVisibility(View.GONE);
                ComplaintActivity.this.btnSubmit.setEnabled(true);
                ComplaintActivity.this.btnSubmit.setText("提交投诉");

                if (response.isSuccessful() && response.body() != null) {
                    ApiResponse<Object> res = response.body();
                    if (res.isSuccess()) {
                        Toast.makeText(ComplaintActivity.this,
                                TextUtils.isEmpty(res.msg) ? "投诉已提交" : res.msg, Toast.LENGTH_LONG).show();
                        ComplaintActivity.this.finish();
                    } else {
                        Toast.makeText(ComplaintActivity.this,
                                TextUtils.isEmpty(res.msg) ? "提交失败" : res.msg, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // An HTTP error or an empty body gets a generic failure text instead of a
                    // server message.
                    Toast.makeText(ComplaintActivity.this, "提交失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<Object>> call, Throwable t) {
                ComplaintActivity.this.progressBar.setVisibility(View.GONE);
                ComplaintActivity.this.btnSubmit.setEnabled(true);
                ComplaintActivity.this.btnSubmit.setText("提交投诉");
                Toast.makeText(ComplaintActivity.this, "网络错误：" + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The up arrow in the action bar closes this screen rather than navigating to a parent screen.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
