/*
 * Lets a logged-in user write and publish a diary with an optional tag. onCreate closes the screen
 * at once for guests; otherwise it binds the views, wires the back, publish and tag-field
 * listeners, and loads the tags returned for the current user as clickable chips. Clicking a chip
 * or typing in the tag field highlights the chip whose text equals the tag. Publishing checks
 * title and content, sends all three fields and locks the button until the reply arrives; success
 * returns RESULT_OK and finishes.
 */
package com.pelritec.app.ui.diary;

import util.TextHelper;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.pelritec.app.R;
import com.pelritec.app.api.ApiClient;
import com.pelritec.app.api.ApiResponse;
import com.pelritec.app.api.TokenManager;

import base.BaseActivity;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import androidx.core.content.ContextCompat;

/**
 * 写日记Activity
 * 支持标签选择、标签建议、发布功能
 */
public class WriteDiaryActivity extends BaseActivity {
    private EditText etTitle;
    private EditText etContent;
    private EditText etTag;
    private LinearLayout layoutTags;
    private Button btnPublish;
    private ProgressBar progressBar;
    private ImageView ivBack;
    private TextView tvTitleBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_diary);

        // Checked after setContentView but before initViews, so a guest causes no tag request and
        // finish() ends the screen.
        if (!TokenManager.isLogin()) {
            Toast.makeText(this, R.string.please_login, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        initViews();
        initListeners();
        loadTags();
    }

    private void initViews() {
        ivBack = findViewById(R.id.iv_back);
        tvTitleBar = findViewById(R.id.tv_title_bar);
        etTitle = findViewById(R.id.et_title);
        etTag = findViewById(R.id.et_tag);
        etContent = findViewById(R.id.et_content);
        layoutTags = findViewById(R.id.layout_tags);
        btnPublish = findViewById(R.id.btn_publish);
        progressBar = findViewById(R.id.progress_bar);
        tvTitleBar.setText(R.string.write_diary);
    }

    private void initListeners() {
        // WriteDiaryClickListener gets kind 1 for back and kind 0 for publish.
        ivBack.setOnClickListener(new WriteDiaryClickListener(this, 1));
        btnPublish.setOnClickListener(new WriteDiaryClickListener(this, 0));

        etTag.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Trimmed so surrounding spaces still match a chip: typing "work " highlights a
                // chip reading "work".
                updateTagHighlight(s.toString().trim());
            }
        });
    }

    /**
     * Static entry points used by WriteDiaryClickListener and ViewHolderClickListener.
     */
    public static void handlePublishClick(WriteDiaryActivity activity, View view) {
        activity.onPublishClick(view);
    }

    public static void handleBackClick(WriteDiaryActivity activity, View view) {
        activity.onBackClick(view);
    }

    public static void handleTagClick(WriteDiaryActivity activity, String tag, View view) {
        activity.onTagClick(view);
    }

    private void onBackClick(View view) {
        finish();
    }

    private void onPublishClick(View view) {
        doPublish();
    }

    private void loadTags() {
        // Clears existing chips first so a repeat load does not duplicate them.
        layoutTags.removeAllViews();
        int userId = TokenManager.getUserId();
        Call<ApiResponse<Map<String, List<String>>>> call = ApiClient.getService().getDiaryTags(userId);
        call.enqueue(new Callback<ApiResponse<Map<String, List<String>>>>() {
            @Override
            public void onResponse(@NonNull Call<ApiResponse<Map<String, List<String>>>> call, @NonNull Response<ApiResponse<Map<String, List<String>>>> response) {
                // Replies arriving while the activity is finishing are ignored.
                if (isFinishing()) return;
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    if (response.body().data != null) {
                        // Tags are read from the "tags" key of the returned map; a missing key or
                        // empty list leaves the chip row empty.
                        List<String> tags = response.body().data.get("tags");
                        if (tags != null && !tags.isEmpty()) {
                            for (String tag : tags) {
                                // Empty strings would make blank chips, so they are skipped.
                                if (!TextUtils.isEmpty(tag)) {
                                    TextView tv = createTagView(tag);
                                    layoutTags.addView(tv);
                                }
                            }
                        }
                    }
                }
            }
            @Override
            public void onFailure(@NonNull Call<ApiResponse<Map<String, List<String>>>> call, @NonNull Throwable t) {
                if (isFinishing()) return;
                Toast.makeText(WriteDiaryActivity.this, "标签加载失败: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private TextView createTagView(String tag) {
        TextView tv = new TextView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins and padding given as raw ints are pixels, while setTextSize(12) is in sp.
        params.setMargins(0, 0, 8, 4);
        tv.setLayoutParams(params);
        tv.setText(tag);
        tv.setTextSize(12);
        tv.setPadding(10, 5, 10, 5);
        tv.setBackgroundResource(R.drawable.bg_edittext);
        tv.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
        // Chip clicks go through ViewHolderClickListener with kind 3 and the tag text.
        tv.setOnClickListener(new ViewHolderClickListener(3, this, tag));
        return tv;
    }

    /**
     * Reads the tag from the clicked view's own text, so the view must be a chip TextView.
     */
    private void onTagClick(View view) {
        TextView tv = (TextView) view;
        String tag = tv.getText().toString();
        etTag.setText(tag);
        etTag.setSelection(tag.length());
        // Setting the field also runs its TextWatcher, which applies the same highlight.
        updateTagHighlight(tag);
    }

    private void updateTagHighlight(String tag) {
        // Casts every child to TextView, so layoutTags must hold only chips; the match is an
        // exact, case-sensitive equals.
        for (int i = 0; i < layoutTags.getChildCount(); i++) {
            TextView tv = (TextView) layoutTags.getChildAt(i);
            if (tv.getText().toString().equals(tag)) {
                tv.setBackgroundResource(R.drawable.bg_btn_primary);
                tv.setTextColor(ContextCompat.getColor(this, R.color.text_white));
            } else {
                tv.setBackgroundResource(R.drawable.bg_edittext);
                tv.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
            }
        }
    }

    /**
     * Only title and content are required; the tag is sent even when empty.
     */
    private void doPublish() {
        String title = TextHelper.getText(etTitle);
        String content = TextHelper.getText(etContent);
        String tag = TextHelper.getText(etTag);

        if (TextUtils.isEmpty(title)) {
            etTitle.setError("请输入标题");
            etTitle.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(content)) {
            etContent.setError("请输入内容");
            etContent.requestFocus();
            return;
        }

        // Disables the button before enqueueing so a second tap cannot send the diary twice while
        // the request is open.
        setPublishing(true);
        Call<ApiResponse<Map<String, Integer>>> call = ApiClient.getService().addDiary(title, content, tag);
        call.enqueue(new Callback<ApiResponse<Map<String, Integer>>>() {
            @Override
            public void onResponse(@NonNull Call<ApiResponse<Map<String, Integer>>> call, @NonNull Response<ApiResponse<Map<String, Integer>>> response) {
                setPublishing(false);
                if (response.isSuccessful() && response.body() != null) {
                    ApiResponse<Map<String, Integer>> body = response.body();
                    if (body.isSuccess()) {
                        Toast.makeText(WriteDiaryActivity.this, "发布成功", Toast.LENGTH_SHORT).show();
                        // RESULT_OK tells a caller that started this screen for result that a
                        // diary was added.
                        setResult(RESULT_OK);
                        finish();
                    } else if (body.isUnLogin()) {
                        Toast.makeText(WriteDiaryActivity.this, R.string.please_login, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(WriteDiaryActivity.this, body.msg, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(WriteDiaryActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<ApiResponse<Map<String, Integer>>> call, @NonNull Throwable t) {
                setPublishing(false);
                Toast.makeText(WriteDiaryActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Toggles the progress bar, button state and label together; the label goes back to the
     * write_diary string when done.
     */
    private void setPublishing(boolean publishing) {
        progressBar.setVisibility(publishing ? View.VISIBLE : View.GONE);
        btnPublish.setEnabled(!publishing);
        btnPublish.setText(publishing ? getString(R.string.loading) : getString(R.string.write_diary));
    }
}
