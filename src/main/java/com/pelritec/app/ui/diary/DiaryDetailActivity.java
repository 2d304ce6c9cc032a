/*
 * Shows a single diary entry whose id comes in through the launching intent, fetching it from the
 * server and rendering its body in a WebView. onCreate checks the id, wires views and listeners,
 * then starts the request; the callback either binds the returned Diary or shows the empty layout
 * with a message. The body goes through a small regex-based Markdown-to-HTML conversion and is
 * wrapped in a styled page before loading. Liking is optimistic: the cached Diary and the views
 * change at once, and a failed request reverses both.
 */
package com.pelritec.app.ui.diary;

import util.TextHelper;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.Glide;
import com.pelritec.app.R;
import com.pelritec.app.api.ApiClient;
import com.pelritec.app.api.ApiResponse;
import com.pelritec.app.api.TokenManager;
import com.pelritec.app.model.Diary;

import base.BaseActivity;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 日记详情页 - 支持Markdown渲染
 */
public class DiaryDetailActivity extends BaseActivity {

    /**
     * Intent extra key for the diary id; a missing or non-positive value closes the screen before
     * any view is set up.
     */
    public static final String EXTRA_DIARY_ID = "diary_id";

    private ImageView ivBack;
    private TextView tvTitleBar;
    private ProgressBar progressBar;
    private View layoutContent;
    private LinearLayout layoutEmpty;

    // 日记内容
    private TextView tvTitle;
    private TextView tvDate;
    private TextView tvTag;
    private TextView tvAuthor;
    private ImageView ivAuthorAvatar;
    private WebView webContent;

    // 点赞
    private LinearLayout layoutLike;
    private ImageView ivLike;
    private TextView tvLikeCount;

    /**
     * Read once in onCreate and used by both detail endpoints; always positive after onCreate
     * passes its check.
     */
    private int mDiaryId;
    /**
     * Null until a successful detail response, so toggleLike and rollbackLike do nothing before
     * the diary has loaded.
     */
    private Diary mDiary;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diary_detail);

        // getIntExtra falls back to 0 when the extra is absent, so the single <= 0 check covers
        // both a missing and an invalid id.
        mDiaryId = getIntent().getIntExtra(EXTRA_DIARY_ID, 0);
        if (mDiaryId <= 0) {
            Toast.makeText(this, "参数错误", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Views must be looked up before listeners are attached and before loadDiaryDetail, whose
        // showLoading touches the progress bar and layouts.
        initViews();
        initListeners();
        loadDiaryDetail();
    }

    private void initViews() {
        ivBack = findViewById(R.id.iv_back);
        tvTitleBar = findViewById(R.id.tv_title_bar);
        progressBar = findViewById(R.id.progress_bar);
        layoutContent = findViewById(R.id.layout_content);
        layoutEmpty = findViewById(R.id.layout_empty);

        tvTitle = findViewById(R.id.tv_diary_title);
        tvDate = findViewById(R.id.tv_diary_date);
        tvTag = findViewById(R.id.tv_diary_tag);
        tvAuthor = findViewById(R.id.tv_author);
        ivAuthorAvatar = findViewById(R.id.iv_author_avatar);

        webContent = findViewById(R.id.web_content);
        WebSettings webSettings = webContent.getSettings();
        webSettings.setDefaultTextEncodingName("UTF-8");
        // The content is the author's own HTML or Markdown, so no script in it may run.
        webSettings.setJavaScriptEnabled(false);

        layoutLike = findViewById(R.id.layout_like);
        ivLike = findViewById(R.id.iv_like);
        tvLikeCount = findViewById(R.id.tv_like_count);

        tvTitleBar.setText("日记详情");
    }

    private void initListeners() {
        // The second argument differs between the two views; DetailClickListener routes back to
        // this activity through the static handlers below.
        ivBack.setOnClickListener(new DetailClickListener(this, 0));
        layoutLike.setOnClickListener(new DetailClickListener(this, 1));
    }

    /**
     * Static entry points used by DetailClickListener.
     */
    public static void handleBackClick(DiaryDetailActivity activity, View view) {
        // Forwards to the private handler so a listener outside this class can reach it without it
        // being made public.
        activity.onBackClick(view);
    }

    public static void handleLikeClick(DiaryDetailActivity activity, View view) {
        activity.onLikeClick(view);
    }

    private void onBackClick(View view) {
        finish();
    }

    private void onLikeClick(View view) {
        toggleLike();
    }

    private void loadDiaryDetail() {
        // Hides both the content and empty layouts while the request is in flight, so nothing
        // stale shows.
        showLoading(true);

        Callback<ApiResponse<Diary>> callback = new Callback<ApiResponse<Diary>>() {
            @Override
            public void onResponse(Call<ApiResponse<Diary>> call, Response<ApiResponse<Diary>> response) {
                // The reply can arrive after the screen is closed, when Glide refuses the activity.
                if (isDestroyed()) return;
                // Only hides the progress bar; bindDiary or showEmpty then decides which layout
                // becomes visible.
                showLoading(false);
                if (response.isSuccessful() && response.body() != null) {
                    ApiResponse<Diary> body = response.body();
                    if (body.isSuccess() && body.data != null) {
                        mDiary = body.data;
                        bindDiary(mDiary);
                    } else {
                        // Covers an HTTP success whose payload reports failure or carries no data;
                        // the server's own message is shown.
                        showEmpty(body.msg);
                    }
                } else {
                    showEmpty("网络错误");
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<Diary>> call, Throwable t) {
                showLoading(false);
                showEmpty("网络错误: " + t.getMessage());
            }
        };

        // 区分已登录/未登录用户，使用不同的接口
        if (TokenManager.isLogin()) {
            // Logged-in users get the authenticated endpoint, and guests get the public one; both
            // share the same callback.
            ApiClient.getService().getDiaryDetail(mDiaryId).enqueue(callback);
        } else {
            ApiClient.getService().getPublicDiaryDetail(mDiaryId).enqueue(callback);
        }
    }

    private void bindDiary(Diary diary) {
        layoutContent.setVisibility(View.VISIBLE);
        layoutEmpty.setVisibility(View.GONE);

        tvTitle.setText(diary.title);
        tvDate.setText(diary.date);

        // 渲染Markdown内容为HTML
        String htmlContent = buildMarkdownHtml(diary.content);
        // A null base URL means relative links and images in the body have no origin to resolve
        // against.
        webContent.loadDataWithBaseURL(null, htmlContent, "text/html", "UTF-8", null);

        // 标签
        if (!TextUtils.isEmpty(diary.tag)) {
            tvTag.setVisibility(View.VISIBLE);
            // A tag "travel" is shown as "# travel"; an empty or null tag hides the view.
            tvTag.setText("# " + diary.tag);
        } else {
            tvTag.setVisibility(View.GONE);
        }

        // 作者
        if (!TextUtils.isEmpty(diary.userNickname)) {
            tvAuthor.setVisibility(View.VISIBLE);
            ivAuthorAvatar.setVisibility(View.VISIBLE);
            tvAuthor.setText(diary.userNickname);
            // Avatar loading only happens when a nickname exists; a null or failing thumbnail
            // falls back to the default avatar, cropped to a circle.
            Glide.with(this)
                    .load(diary.userThumbnail)
                    .placeholder(R.drawable.ic_avatar_default)
                    .error(R.drawable.ic_avatar_default)
                    .apply(RequestOptions.circleCropTransform())
                    .into(ivAuthorAvatar);
        } else {
            tvAuthor.setVisibility(View.GONE);
            ivAuthorAvatar.setVisibility(View.GONE);
        }

        // 点赞状态
        tvLikeCount.setText(String.valueOf(diary.likeCount));
        // The server flags liked as an int; only 1 counts as liked.
        updateLikeIcon(diary.isLiked == 1);
        // The like control is hidden for guests, though toggleLike still checks login itself.
        layoutLike.setVisibility(TokenManager.isLogin() ? View.VISIBLE : View.GONE);
    }

    /**
     * 处理Markdown内容，转换为HTML
     */
    private String processContent(String content) {
        // Content with both '<' and '>' anywhere is passed through untouched as HTML; otherwise
        // the replacements below run in order. Heading, list, quote and fence patterns need a
        // preceding newline, so a first line such as "# Title" stays plain text. Bold runs before
        // italic, because the single-asterisk pattern would otherwise consume the pairs in
        // "**x**". Images run before links, because the link pattern would match the "[alt](url)"
        // inside "![alt](url)" and leave a stray "!". The block patterns swallow their leading
        // newline but not the trailing one, so "a\n## B\nc" becomes "a<h2>B</h2>\nc" and then
        // "a<h2>B</h2><br>c". Each list line gets its own ul or ol element.
        if (content == null) return "";
        // 如果已经是HTML，直接返回
        if (content.contains("<") && content.contains(">")) {
            return content;
        }
        // 处理一些常见的Markdown语法转换为HTML
        return content
                .replaceAll("\\n### (.*)", "<h3>$1</h3>")
                .replaceAll("\\n## (.*)", "<h2>$1</h2>")
                .replaceAll("\\n# (.*)", "<h1>$1</h1>")
                .replaceAll("\\*\\*(.*?)\\*\\*", "<strong>$1</strong>")
                .replaceAll("\\*(.*?)\\*", "<em>$1</em>")
                .replaceAll("\\n```([\\s\\S]*?)```", "<pre><code>$1</code></pre>")
                .replaceAll("`([^`]+)`", "<code>$1</code>")
                .replaceAll("\\n>- (.*)", "<blockquote>$1</blockquote>")
                .replaceAll("\\n\\* (.*)", "<ul><li>$1</li></ul>")
                .replaceAll("\\n[0-9]+\\. (.*)", "<ol><li>$1</li></ol>")
                .replaceAll("!\\[([^\\]]+)\\]\\(([^)]+)\\)", "<img src=\"$2\" alt=\"$1\">")
                .replaceAll("\\[([^\\]]+)\\]\\(([^)]+)\\)", "<a href=\"$2\">$1</a>")
                .replace("\n", "<br>");
    }

    /**
     * 构建包含Markdown渲染的完整HTML页面
     */
    private String buildMarkdownHtml(String content) {
        // Null content becomes an empty string here, so the page is built even for an empty body.
        String processedContent = processContent(content);
        // The page head with its inline stylesheet, the converted body, and the closing tags are
        // handed to TextHelper.wrap, whose result is what the WebView loads.
        return TextHelper.wrap("<!DOCTYPE html>" +
                "<html><head><meta charset=\"UTF-8\">" +
                "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">" +
                "<style>" +
                "body { font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, 'Helvetica Neue', sans-serif; " +
                "color: #333333; font-size: 16px; line-height: 1.8; padding: 16px; margin: 0; " +
                "background-color: #ffffff; }" +
                "h1 { font-size: 22px; font-weight: bold; color: #1a1a1a; margin: 24px 0 12px; padding-bottom: 8px; " +
                "border-bottom: 1px solid #eee; }" +
                "h2 { font-size: 20px; font-weight: bold; color: #1a1a1a; margin: 20px 0 10px; }" +
                "h3 { font-size: 18px; font-weight: bold; color: #333; margin: 18px 0 8px; }" +
                "h4, h5, h6 { font-size: 16px; font-weight: bold; color: #444; margin: 16px 0 8px; }" +
                "p { margin: 12px 0; text-align: justify; }" +
                "ul, ol { padding-left: 28px; margin: 12px 0; }" +
                "li { margin: 6px 0; }" +
                "a { color: #3B82F6; text-decoration: none; }" +
                "a:hover { text-decoration: underline; }" +
                "code { background: #f5f5f5; padding: 2px 6px; border-radius: 4px; font-family: 'Monaco', 'Menlo', monospace; " +
                "font-size: 14px; color: #c7254e; }" +
                "pre { background: #2d2d2d; color: #cccccc; padding: 16px; border-radius: 8px; overflow-x: auto; " +
                "font-family: 'Monaco', 'Menlo', monospace; font-size: 14px; line-height: 1.6; " +
                "margin: 12px 0; }" +
                "pre code { background: transparent; padding: 0; color: inherit; }" +
                "blockquote { border-left: 4px solid #3B82F6; padding: 10px 16px; margin: 12px 0; " +
                "color: #666; background-color: #f8fafc; border-radius: 0 4px 4px 0; }" +
                "img { max-width: 100%; height: auto; border-radius: 8px; margin: 8px 0; display: block; }" +
                "table { width: 100%; border-collapse: collapse; margin: 12px 0; font-size: 14px; }" +
                "th, td { border: 1px solid #ddd; padding: 8px 12px; text-align: left; }" +
                "th { background-color: #f8fafc; font-weight: bold; }" +
                "hr { border: none; border-top: 1px solid #eee; margin: 20px 0; }" +
                "</style></head><body>",
                processedContent, "</body></html>");
    }

    private void showLoading(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            layoutContent.setVisibility(View.GONE);
            layoutEmpty.setVisibility(View.GONE);
        }
    }

    /**
     * Leaves the progress bar alone; callers hide it first with showLoading(false).
     */
    private void showEmpty(String msg) {
        layoutContent.setVisibility(View.GONE);
        layoutEmpty.setVisibility(View.VISIBLE);
        // The tip text view lives inside the empty layout, so it is looked up there on each call.
        TextView tvTip = layoutEmpty.findViewById(R.id.tv_empty_tip);
        tvTip.setText(msg);
    }

    private void toggleLike() {
        if (mDiary == null) return;
        if (!TokenManager.isLogin()) {
            Toast.makeText(this, R.string.please_login, Toast.LENGTH_SHORT).show();
            return;
        }

        // Captured as final so the callbacks can restore exactly this prior state.
        final boolean liked = mDiary.isLiked == 1;
        mDiary.isLiked = liked ? 0 : 1;
        mDiary.likeCount += liked ? -1 : 1;
        // The icon and count change before the request is sent, so the tap feels instant; the
        // callback only acts when the server rejects it.
        updateLikeIcon(!liked);
        tvLikeCount.setText(String.valueOf(mDiary.likeCount));

        Callback<ApiResponse<Map<String, Integer>>> callback = new Callback<ApiResponse<Map<String, Integer>>>() {
            @Override
            public void onResponse(Call<ApiResponse<Map<String, Integer>>> call,
                                   Response<ApiResponse<Map<String, Integer>>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    ApiResponse<Map<String, Integer>> body = response.body();
                    // A successful reply needs no further work because the optimistic state
                    // already matches it.
                    if (!body.isSuccess()) {
                        rollbackLike(liked);
                        Toast.makeText(DiaryDetailActivity.this, body.msg, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    rollbackLike(liked);
                    Toast.makeText(DiaryDetailActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<Map<String, Integer>>> call, Throwable t) {
                rollbackLike(liked);
                Toast.makeText(DiaryDetailActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
            }
        };

        // The previous state picks the call: an already-liked diary is unliked, otherwise it is
        // liked.
        if (liked) {
            ApiClient.getService().unlikeDiary(mDiary.diaryId).enqueue(callback);
        } else {
            ApiClient.getService().likeDiary(mDiary.diaryId).enqueue(callback);
        }
    }

    private void rollbackLike(boolean original) {
        if (mDiary == null) return;
        // Reverses toggleLike: with original false and count 5, the toggle made it 6 and liked;
        // rollback sets liked back to 0 and the count back to 5.
        mDiary.isLiked = original ? 1 : 0;
        mDiary.likeCount += original ? 1 : -1;
        updateLikeIcon(original);
        tvLikeCount.setText(String.valueOf(mDiary.likeCount));
    }

    private void updateLikeIcon(boolean liked) {
        // Liked state is shown only by tinting the same icon, primary color for liked and hint
        // color otherwise.
        ivLike.setColorFilter(liked ?
                ContextCompat.getColor(this, R.color.primary) :
                ContextCompat.getColor(this, R.color.text_hint));
    }
}
