/*
 * Shows one article fetched by the id in the launching intent, renders its body as HTML in a
 * WebView, and lets the user like it and read, post or delete comments. onCreate checks the id,
 * then binds views and listeners before the first network call, so every callback finds its views
 * ready. Article loading switches between a spinner, the content layout and an empty layout with a
 * message. The loaded article is kept in mArticle, which the like and comment actions read and
 * change to keep their counters in step with the server. Comments appear in a dialog whose views
 * are also stored in fields, so a delete started from inside the adapter can reload the same list.
 */
package com.pelritec.app.ui.article;

import util.TextHelper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.Glide;
import com.pelritec.app.R;
import com.pelritec.app.api.ApiClient;
import com.pelritec.app.api.ApiResponse;
import com.pelritec.app.api.TokenManager;
import com.pelritec.app.model.Article;
import com.pelritec.app.model.PageData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ArticleDetailActivity extends AppCompatActivity {

    /**
     * Set only after a successful detail load; the like and comment actions check it for null
     * because they can run before an article has loaded, or when none loads at all.
     */
    private Article mArticle;
    /**
     * Id read from the intent and used for the detail, comment list and new comment calls; the
     * like call uses the id carried by the loaded article instead.
     */
    private int mArticleId;

    // Views
    private ImageView ivBack;
    private TextView tvTitleBar;
    private ProgressBar progressBar;
    private View layoutContent;
    private LinearLayout layoutEmpty;

    private TextView tvTitle;
    private TextView tvDate;
    private WebView webContent;

    private LinearLayout layoutLike;
    private ImageView ivLike;
    private TextView tvLikeCount;
    private LinearLayout layoutComment;
    private TextView tvCommentCount;

    // Comments dialog views
    private ProgressBar pbComments;
    /**
     * These dialog views are reassigned each time the comments dialog opens, so they point at the
     * most recently opened dialog; deleteComment reads them because a delete click from the
     * adapter has no other route to the dialog's views.
     */
    private TextView tvEmptyComments;
    private RecyclerView rvComments;

    /**
     * Intent key for the article id; callers must put a positive int, because a missing or
     * non-positive value closes the screen at once.
     */
    public static final String EXTRA_ARTICLE_ID = "article_id";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_detail);

        // 获取 articleId
        mArticleId = getIntent().getIntExtra(EXTRA_ARTICLE_ID, 0);
        // getIntExtra returns 0 when the extra is absent, so this one check covers both a missing
        // id and an invalid one; the return skips view setup and the request for an activity that
        // is finishing.
        if (mArticleId <= 0) {
            Toast.makeText(this, "参数错误", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Views must be bound before the load, because loadArticleDetail calls showLoading on
        // progressBar right away.
        initViews();
        initListeners();
        loadArticleDetail();
    }

    private void initViews() {
        ivBack = findViewById(R.id.iv_back);
        tvTitleBar = findViewById(R.id.tv_title_bar);
        progressBar = findViewById(R.id.progress_bar);
        layoutContent = findViewById(R.id.layout_content);
        layoutEmpty = findViewById(R.id.layout_empty);

        tvTitle = findViewById(R.id.tv_article_title);
        tvDate = findViewById(R.id.tv_article_date);
        webContent = findViewById(R.id.web_content);
        WebSettings settings = webContent.getSettings();
        // Matches the UTF-8 charset declared in the generated HTML and the encoding passed to
        // loadDataWithBaseURL.
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setJavaScriptEnabled(true);

        layoutLike = findViewById(R.id.layout_like);
        ivLike = findViewById(R.id.iv_like);
        tvLikeCount = findViewById(R.id.tv_like_count);
        layoutComment = findViewById(R.id.layout_comment);
        tvCommentCount = findViewById(R.id.tv_comment_count);

        tvTitleBar.setText("文章详情");
    }

    private void initListeners() {
        ivBack.setOnClickListener(v -> finish());

        // toggleLike ignores clicks until the article has loaded, while the comment dialog can
        // open at any time because it only needs mArticleId.
        layoutLike.setOnClickListener(v -> toggleLike());
        layoutComment.setOnClickListener(v -> showCommentsDialog());
    }

    // ==================== 加载文章详情 ====================

    private void loadArticleDetail() {
        // Hides the content and empty layouts while the request runs; the callback hides only the
        // spinner and leaves bindArticle or showEmpty to choose which layout appears.
        showLoading(true);
        ApiClient.getService().getArticleDetail(mArticleId).enqueue(new Callback<ApiResponse<Article>>() {
            @Override
            public void onResponse(Call<ApiResponse<Article>> call, Response<ApiResponse<Article>> response) {
                showLoading(false);
                if (response.isSuccessful() && response.body() != null) {
                    ApiResponse<Article> body = response.body();
                    // A success flag with null data is treated like a server error and shows the
                    // server's message.
                    if (body.isSuccess() && body.data != null) {
                        mArticle = body.data;
                        bindArticle(mArticle);
                    } else {
                        showEmpty(body.msg);
                    }
                } else {
                    // Covers a non-2xx status or a missing body; no server message is available
                    // here, so a fixed text is shown.
                    showEmpty("网络错误");
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<Article>> call, Throwable t) {
                showLoading(false);
                // Transport failures, such as no connection or a timeout, add the throwable's
                // message to the tip.
                showEmpty("网络错误: " + t.getMessage());
            }
        });
    }

    private void bindArticle(Article article) {
        // Content is made visible here because showLoading(false) leaves both the content and
        // empty layouts hidden.
        layoutContent.setVisibility(View.VISIBLE);
        layoutEmpty.setVisibility(View.GONE);

        tvTitle.setText(article.title);
        tvDate.setText(article.date);

        // 构建 HTML 内容
        String html = buildMarkdownHtml(article.content);
        webContent.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

        tvLikeCount.setText(String.valueOf(article.likeCount));
        tvCommentCount.setText(String.valueOf(article.commentCount));

        // The server sends isLiked as an int flag; only the value 1 counts as liked.
        updateLikeIcon(article.isLiked == 1);
    }

    // ==================== WebView HTML 构建 ====================

    private String buildMarkdownHtml(String content) {
        // The stylesheet covers the tags processContent emits and also tags that arrive in content
        // already written as HTML, such as tables and rules. The head, the converted body and the
        // closing tags are passed to TextHelper.wrap as separate pieces.
        return TextHelper.wrap(
                "<!DOCTYPE html><html><head><meta charset=\"UTF-8\">" +
                "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">" +
                "<style>" +
                "body { " +
                "font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, 'Helvetica Neue', sans-serif; " +
                "color: #333333; " +
                "font-size: 16px; " +
                "line-height: 1.8; " +
                "padding: 16px; " +
                "margin: 0; " +
                "background-color: #ffffff; " +
                "}" +
                // Headers
                "h1 { font-size: 22px; font-weight: bold; color: #1a1a1a; margin: 24px 0 12px; padding-bottom: 8px; border-bottom: 1px solid #eee; }" +
                "h2 { font-size: 20px; font-weight: bold; color: #1a1a1a; margin: 20px 0 10px; }" +
                "h3 { font-size: 18px; font-weight: bold; color: #333; margin: 18px 0 8px; }" +
                "h4, h5, h6 { font-size: 16px; font-weight: bold; color: #444; margin: 16px 0 8px; }" +
                // Paragraphs
                "p { margin: 12px 0; text-align: justify; }" +
                // Lists
                "ul, ol { padding-left: 28px; margin: 12px 0; }" +
                "li { margin: 6px 0; }" +
                // Links
                "a { color: #3B82F6; text-decoration: none; }" +
                "a:hover { text-decoration: underline; }" +
                // Inline code
                "code { background: #f5f5f5; padding: 2px 6px; border-radius: 4px; font-family: 'Monaco', 'Menlo', monospace; font-size: 14px; color: #c7254e; }" +
                // Code blocks
                "pre { background: #2d2d2d; color: #cccccc; padding: 16px; border-radius: 8px; overflow-x: auto; font-family: 'Monaco', 'Menlo', monospace; font-size: 14px; line-height: 1.6; margin: 12px 0; }" +
                "pre code { background: transparent; padding: 0; color: inherit; }" +
                // Blockquote
                "blockquote { border-left: 4px solid #3B82F6; padding: 10px 16px; margin: 12px 0; color: #666; background-color: #f8fafc; border-radius: 0 4px 4px 0; }" +
                // Images
                "img { max-width: 100%; height: auto; border-radius: 8px; margin: 8px 0; display: block; }" +
                // Tables
                "table { width: 100%; border-collapse: collapse; margin: 12px 0; font-size: 14px; }" +
                "th, td { border: 1px solid #ddd; padding: 8px 12px; text-align: left; }" +
                "th { background-color: #f8fafc; font-weight: bold; }" +
                // HR
                "hr { border: none; border-top: 1px solid #eee; margin: 20px 0; }" +
                "</style></head><body>",
                processContent(content),
                "</body></html>");
    }

    /**
     * 处理 Markdown 内容转换
     */
    private String processContent(String content) {
        // Null content gives an empty body instead of an exception from the calls below.
        if (content == null) return "";
        // 如果已经是 HTML 格式，直接返回
        if (content.contains("<") && content.contains(">")) {
            return content;
        }

        // Header, code block, quote and list rules need a newline before them and consume it. Bold
        // runs before italic; otherwise the single-star rule would turn '**x**' into empty <em>
        // pairs around x. Each list line gets its own <ul> or <ol> wrapper. Only newlines left
        // over at the end become <br>, e.g. 'a\n## B\nc' becomes 'a<h2>B</h2>\nc' and then
        // 'a<h2>B</h2><br>c'.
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
                // 图片须先于链接处理，否则会被链接规则吞掉
                .replaceAll("!\\[([^\\]]+)\\]\\(([^)]+)\\)", "<img src=\"$2\" alt=\"$1\">")
                .replaceAll("\\[([^\\]]+)\\]\\(([^)]+)\\)", "<a href=\"$2\">$1</a>")
                .replace("\n", "<br>");
    }

    // ==================== 点赞 ====================

    private void toggleLike() {
        // Does nothing until the article has loaded, since the toggle needs the current flag and
        // count.
        if (mArticle == null) return;
        if (!TokenManager.isLogin()) {
            Toast.makeText(this, R.string.please_login, Toast.LENGTH_SHORT).show();
            return;
        }

        // 乐观更新 UI
        boolean wasLiked = mArticle.isLiked == 1;
        // The UI flips before the request is sent, and wasLiked is captured so the callbacks can
        // undo this exact change, e.g. unliked with 10 likes shows liked with 11, and a failure
        // brings back unliked with 10.
        mArticle.isLiked = wasLiked ? 0 : 1;
        mArticle.likeCount += wasLiked ? -1 : 1;
        updateLikeIcon(!wasLiked);
        tvLikeCount.setText(String.valueOf(mArticle.likeCount));

        // The returned map is never read; only the success flag decides whether the local change
        // stays.
        ApiClient.getService().articleLike(mArticle.articleId).enqueue(new Callback<ApiResponse<Map<String, Integer>>>() {
            @Override
            public void onResponse(Call<ApiResponse<Map<String, Integer>>> call,
                                   Response<ApiResponse<Map<String, Integer>>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    ApiResponse<Map<String, Integer>> body = response.body();
                    if (!body.isSuccess()) {
                        // 回滚
                        rollbackLike(wasLiked);
                        Toast.makeText(ArticleDetailActivity.this, body.msg, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    rollbackLike(wasLiked);
                    Toast.makeText(ArticleDetailActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<Map<String, Integer>>> call, Throwable t) {
                rollbackLike(wasLiked);
                Toast.makeText(ArticleDetailActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Undoes one toggleLike step: if the article was liked, the removed like is added back, and if
     * it was not, the added like is taken off. The count is adjusted from its current value rather
     * than reset to a saved one.
     */
    private void rollbackLike(boolean wasLiked) {
        if (mArticle == null) return;
        mArticle.isLiked = wasLiked ? 1 : 0;
        mArticle.likeCount += wasLiked ? 1 : -1;
        updateLikeIcon(wasLiked);
        tvLikeCount.setText(String.valueOf(mArticle.likeCount));
    }

    /**
     * Liked and unliked use the same icon and differ only in tint: the primary color when liked,
     * the hint color otherwise.
     */
    private void updateLikeIcon(boolean isLiked) {
        ivLike.setColorFilter(isLiked
                ? ContextCompat.getColor(this, R.color.primary)
                : ContextCompat.getColor(this, R.color.text_hint));
    }

    // ==================== 评论 ====================

    private void showCommentsDialog() {
        // Each open creates a new dialog, adapter and set of views; nothing is reused from an
        // earlier open.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_comments, null, false);
        Dialog dialog = new Dialog(this);
        dialog.setContentView(dialogView);
        // Removes the default window background so only the inflated layout draws, and stretches
        // the dialog to full width with height fitted to its content.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        ImageView ivClose = dialogView.findViewById(R.id.iv_close);
        TextView tvDialogTitle = dialogView.findViewById(R.id.tv_dialog_title);
        // Stored in fields as well as passed as arguments, because deleteComment is started from
        // the adapter and reloads through these fields.
        pbComments = dialogView.findViewById(R.id.pb_comments);
        tvEmptyComments = dialogView.findViewById(R.id.tv_comments_empty);
        rvComments = dialogView.findViewById(R.id.rv_comments);
        EditText etComment = dialogView.findViewById(R.id.et_comment);
        TextView btnSend = dialogView.findViewById(R.id.btn_send);

        tvDialogTitle.setText(R.string.comment);

        rvComments.setLayoutManager(new LinearLayoutManager(this));
        CommentAdapter commentAdapter = new CommentAdapter();
        rvComments.setAdapter(commentAdapter);

        ivClose.setOnClickListener(v -> dialog.dismiss());

        // 加载评论
        loadComments(commentAdapter, pbComments, tvEmptyComments, rvComments);

        // 发送评论
        btnSend.setOnClickListener(v -> {
            String content = TextHelper.getText(etComment);
            // Empty input shows an inline error on the field and sends nothing.
            if (TextUtils.isEmpty(content)) {
                etComment.setError("请输入评论内容");
                return;
            }
            // Login is checked after the text, so an empty box shows its field error even for a
            // user who is logged out.
            if (!TokenManager.isLogin()) {
                Toast.makeText(this, R.string.please_login, Toast.LENGTH_SHORT).show();
                return;
            }
            postComment(content, etComment, commentAdapter, pbComments, tvEmptyComments, rvComments);
        });

        dialog.show();
    }

    /**
     * Requests only page 1 with 20 comments. The spinner shows and the empty text hides while
     * loading; each outcome hides the spinner and ends with either the list or the empty text
     * visible.
     */
    private void loadComments(CommentAdapter adapter, ProgressBar pb, TextView tvEmpty, RecyclerView rv) {
        pb.setVisibility(View.VISIBLE);
        tvEmpty.setVisibility(View.GONE);

        ApiClient.getService().getArticleComments(mArticleId, 1, 20).enqueue(
                new Callback<ApiResponse<PageData<Map<String, Object>>>>() {
                    @Override
                    public void onResponse(Call<ApiResponse<PageData<Map<String, Object>>>> call,
                                           Response<ApiResponse<PageData<Map<String, Object>>>> response) {
                        pb.setVisibility(View.GONE);
                        if (response.isSuccessful() && response.body() != null) {
                            ApiResponse<PageData<Map<String, Object>>> body = response.body();
                            // Server success with non-null, non-empty page data fills the list;
                            // anything else, including a failed success flag, clears the adapter
                            // and shows the empty text, so an error looks the same as having no
                            // comments.
                            if (body.isSuccess() && body.data != null && !body.data.isEmpty()) {
                                adapter.setData(body.data.list);
                                tvEmpty.setVisibility(View.GONE);
                                rv.setVisibility(View.VISIBLE);
                            } else {
                                adapter.setData(null);
                                tvEmpty.setVisibility(View.VISIBLE);
                                rv.setVisibility(View.GONE);
                            }
                        } else {
                            adapter.setData(null);
                            tvEmpty.setVisibility(View.VISIBLE);
                            rv.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onFailure(Call<ApiResponse<PageData<Map<String, Object>>>> call, Throwable t) {
                        pb.setVisibility(View.GONE);
                        adapter.setData(null);
                        tvEmpty.setVisibility(View.VISIBLE);
                        rv.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * The dialog's views are passed through so that a successful post can reload that same list;
     * the comment counter is raised by one locally instead of being read again from the server.
     */
    private void postComment(String content, EditText etComment, CommentAdapter adapter,
                             ProgressBar pb, TextView tvEmpty, RecyclerView rv) {
        ApiClient.getService().addComment(mArticleId, content).enqueue(new Callback<ApiResponse<Object>>() {
            @Override
            public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    ApiResponse<Object> body = response.body();
                    if (body.isSuccess()) {
                        Toast.makeText(ArticleDetailActivity.this, "评论成功", Toast.LENGTH_SHORT).show();
                        // Input is cleared only on success, so a failed post keeps the text for
                        // another try.
                        etComment.setText("");
                        // 刷新评论列表
                        if (mArticle != null) {
                            mArticle.commentCount++;
                            tvCommentCount.setText(String.valueOf(mArticle.commentCount));
                        }
                        loadComments(adapter, pb, tvEmpty, rv);
                    } else {
                        Toast.makeText(ArticleDetailActivity.this, body.msg, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(ArticleDetailActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<Object>> call, Throwable t) {
                Toast.makeText(ArticleDetailActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Asks for confirmation before calling the server, and cancel does nothing; after a successful
     * delete the whole first page is reloaded instead of one row being removed.
     */
    private void deleteComment(int commentId, int position) {
        new AlertDialog.Builder(this)
                .setTitle("确认删除")
                .setMessage("确定要删除这条评论吗？")
                .setPositiveButton("确定", (dialog, which) -> {
                    ApiClient.getService().deleteComment(commentId).enqueue(new Callback<ApiResponse<Object>>() {
                        @Override
                        public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {
                            if (response.isSuccessful() && response.body() != null) {
                                ApiResponse<Object> body = response.body();
                                if (body.isSuccess()) {
                                    Toast.makeText(ArticleDetailActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                                    // 刷新
                                    if (mArticle != null) {
                                        // Clamped at 0, so a stale or already-zero count cannot
                                        // show a negative number.
                                        mArticle.commentCount = Math.max(0, mArticle.commentCount - 1);
                                        tvCommentCount.setText(String.valueOf(mArticle.commentCount));
                                    }
                                    // Reloads through the fields set by the most recently opened
                                    // comments dialog.
                                    loadComments((CommentAdapter) rvComments.getAdapter(), pbComments, tvEmptyComments, rvComments);
                                } else {
                                    Toast.makeText(ArticleDetailActivity.this, body.msg, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(ArticleDetailActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<ApiResponse<Object>> call, Throwable t) {
                            Toast.makeText(ArticleDetailActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 评论 RecyclerView Adapter
     */
    public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.CommentHolder> {

        /**
         * Rows are kept as raw maps from the server's JSON and are replaced as a whole by setData.
         */
        private final List<Map<String, Object>> items = new ArrayList<>();

        /**
         * Private, so only the enclosing activity creates adapters, one for each dialog it opens.
         */
        private CommentAdapter() {}

        @Override
        public CommentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_comment, parent, false);
            return new CommentHolder(view);
        }

        @Override
        public void onBindViewHolder(CommentHolder holder, int position) {
            // Values are read by key with defaults, so a missing nickname shows a fixed anonymous
            // label and missing ids become 0.
            Map<String, Object> item = items.get(position);
            String nickname = getStr(item, "user_nickname", "匿名用户");
            String thumbnail = getStr(item, "user_thumbnail", "");
            String commentContent = getStr(item, "content", "");
            String commentDate = getStr(item, "comment_date", "");
            int commentUserId = getInt(item, "user_id", 0);
            int commentId = getInt(item, "comment_id", 0);

            holder.tvNickname.setText(nickname);
            holder.tvContent.setText(commentContent);
            holder.tvTime.setText(commentDate);

            // The same icon serves as the placeholder while loading and as the error image when
            // the avatar fails; the loaded avatar is cropped to a circle.
            Glide.with(holder.itemView.getContext())
                    .load(thumbnail)
                    .placeholder(R.drawable.ic_mine)
                    .error(R.drawable.ic_mine)
                    .apply(RequestOptions.circleCropTransform())
                    .into(holder.ivAvatar);

            // 删除按钮：自己的评论才显示
            int currentUserId = TokenManager.isLogin() ? TokenManager.getUserId() : 0;
            // A logged-out user gets id 0, and the > 0 check keeps comments with a missing
            // user_id, which also read as 0, from looking like the user's own; e.g. user 7 sees
            // delete only on rows whose user_id is 7.
            if (currentUserId > 0 && commentUserId == currentUserId) {
                holder.ivDelete.setVisibility(View.VISIBLE);
                // The listener is set on every bind because holders are recycled; the else branch
                // hides the button so a reused holder does not keep a delete button from its
                // earlier row.
                holder.ivDelete.setOnClickListener(v -> deleteComment(commentId, position));
            } else {
                holder.ivDelete.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Copies the given rows into the adapter's own list, and null just clears it;
         * notifyDataSetChanged redraws every row because no per-item changes are tracked.
         */
        public void setData(List<Map<String, Object>> data) {
            items.clear();
            if (data != null) {
                items.addAll(data);
            }
            notifyDataSetChanged();
        }

        public class CommentHolder extends RecyclerView.ViewHolder {
            final ImageView ivAvatar;
            final TextView tvNickname;
            final TextView tvTime;
            final TextView tvContent;
            final ImageView ivDelete;

            public CommentHolder(View itemView) {
                super(itemView);
                ivAvatar = itemView.findViewById(R.id.iv_avatar);
                tvNickname = itemView.findViewById(R.id.tv_nickname);
                tvTime = itemView.findViewById(R.id.tv_time);
                tvContent = itemView.findViewById(R.id.tv_content);
                ivDelete = itemView.findViewById(R.id.iv_delete);
            }
        }

        /**
         * Any non-null value is turned into text with String.valueOf, so numbers show in their
         * string form; only an absent key or a null value gives the default.
         */
        private String getStr(Map<String, Object> map, String key, String def) {
            Object v = map.get(key);
            if (v == null) return def;
            return String.valueOf(v);
        }

        /**
         * Accepts any Number, e.g. a Double 12.0 from JSON parsing gives 12; a numeric string such
         * as " 42 " gives 42 after trimming; anything that cannot be parsed gives def.
         */
        private int getInt(Map<String, Object> map, String key, int def) {
            Object v = map.get(key);
            if (v == null) return def;
            if (v instanceof Number) return ((Number) v).intValue();
            try {
                return Integer.parseInt(v.toString().trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
    }

    // ==================== UI 状态 ====================

    private void showLoading(boolean loading) {
        // Turning loading off only hides the spinner; the caller must then show either the content
        // or the empty layout.
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        if (loading) {
            layoutContent.setVisibility(View.GONE);
            layoutEmpty.setVisibility(View.GONE);
        }
    }

    private void showEmpty(String msg) {
        layoutContent.setVisibility(View.GONE);
        layoutEmpty.setVisibility(View.VISIBLE);
        // The tip view is looked up inside the empty layout on each call instead of being kept in
        // a field.
        TextView tvTip = layoutEmpty.findViewById(R.id.tv_empty_tip);
        tvTip.setText(msg);
    }
}
