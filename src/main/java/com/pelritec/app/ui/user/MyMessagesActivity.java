/*
 * Shows the signed-in user's sent messages as a paged list. Each request to getMySentMessages asks
 * for ten rows, and a new page is appended when the list is scrolled near its end. messageList is
 * the single store read by the adapter, toggleEmpty and deleteMessage: loadMessages fills it, and
 * deleteMessage removes a row once the server confirms. isLoading, hasMore and currentPage keep at
 * most one page request running and stop paging once the server reports no further pages. Rows
 * read their fields through readString and readInt, trying several key names in order, and tapping
 * a row opens the target user's home.
 */
package com.pelritec.app.ui.user;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.pelritec.app.R;
import com.pelritec.app.api.ApiClient;
import com.pelritec.app.api.ApiResponse;
import com.pelritec.app.api.TokenManager;
import com.pelritec.app.model.PageData;

import base.BaseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 我的留言 Activity
 */
public class MyMessagesActivity extends BaseActivity {

    private ImageView ivBack;
    private TextView tvTitle;
    private ProgressBar progressBar;
    private RecyclerView rvMessages;
    private LinearLayout layoutEmpty;
    private MyMessageAdapter adapter;

    /**
     * Rows in display order; adapter positions index straight into this list.
     */
    private final List<Map<String, Object>> messageList = new ArrayList<>();
    /**
     * Page number the next request asks for; it starts at 1 and only advances after a page arrives
     * with more to follow.
     */
    private int currentPage = 1;
    /**
     * True while a page request is in flight; loadMessages and the scroll listener both check it,
     * so a second page request is not started.
     */
    private boolean isLoading = false;
    /**
     * Taken from the last page's reply; once false, non-refresh loads return without making a
     * request.
     */
    private boolean hasMore = true;
    private static final int PAGE_SIZE = 10;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_messages);

        // The check runs before initViews, so a signed-out user leaves the screen before any view
        // is wired or any request is made.
        if (!TokenManager.isLogin()) {
            Toast.makeText(this, R.string.please_login, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        initViews();
        loadMessages(true);
    }

    private void initViews() {
        ivBack = findViewById(R.id.iv_back);
        tvTitle = findViewById(R.id.tv_title_bar);
        progressBar = findViewById(R.id.progress_bar);
        rvMessages = findViewById(R.id.rv_messages);
        layoutEmpty = findViewById(R.id.layout_empty);

        tvTitle.setText("我的留言");
        ivBack.setOnClickListener(v -> finish());

        rvMessages.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MyMessageAdapter();
        rvMessages.setAdapter(adapter);

        rvMessages.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls (dy > 0) can trigger a load; upward scrolls and
                // zero-distance callbacks are ignored.
                if (dy > 0) {
                    LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
                    if (lm == null) return;
                    int lastVisible = lm.findLastVisibleItemPosition();
                    int totalItems = lm.getItemCount();
                    // Loads when the last visible row is within two of the end: with 10 rows
                    // (positions 0 to 9), reaching position 8 asks for the next page.
                    if (!isLoading && hasMore && lastVisible >= totalItems - 2) {
                        loadMessages(false);
                    }
                }
            }
        });
    }

    private void loadMessages(boolean refresh) {
        // Any call while a request runs is dropped, whether it is a refresh or not.
        if (isLoading) return;
        // A refresh restarts from page 1 and re-enables paging, but the current rows stay until
        // the new page arrives.
        if (refresh) {
            currentPage = 1;
            hasMore = true;
        }
        if (!hasMore) return;

        isLoading = true;
        // Only refreshes show the spinner; appended pages load without it.
        if (refresh) progressBar.setVisibility(View.VISIBLE);

        ApiClient.getService().getMySentMessages(currentPage, PAGE_SIZE)
                .enqueue(new Callback<ApiResponse<PageData<Map<String, Object>>>>() {
                    @Override
                    public void onResponse(Call<ApiResponse<PageData<Map<String, Object>>>> call,
                                           Response<ApiResponse<PageData<Map<String, Object>>>> response) {
                        // Cleared first, so that after a failed or rejected reply the next scroll
                        // can retry the same page.
                        isLoading = false;
                        if (refresh) progressBar.setVisibility(View.GONE);
                        if (response.isSuccessful() && response.body() != null) {
                            ApiResponse<PageData<Map<String, Object>>> result = response.body();
                            if (result.isSuccess() && result.data != null) {
                                // The list is cleared only here, on a successful refresh reply, so
                                // a failed refresh keeps the rows already shown.
                                if (refresh) messageList.clear();
                                if (result.data.list != null)
                                    messageList.addAll(result.data.list);
                                hasMore = result.data.hasMore();
                                // Once hasMore is false, currentPage stays on the last page; later
                                // non-refresh loads return before using it.
                                if (hasMore) currentPage++;
                                adapter.notifyDataSetChanged();
                            } else if (result.isUnLogin()) {
                                // A not-logged-in reply only shows a toast; the rows and the
                                // paging state are left as they were.
                                Toast.makeText(MyMessagesActivity.this, R.string.please_login, Toast.LENGTH_SHORT).show();
                            }
                        }
                        // Runs after every reply, so an empty first page or a rejected first load
                        // shows the empty view.
                        toggleEmpty();
                    }

                    @Override
                    public void onFailure(Call<ApiResponse<PageData<Map<String, Object>>>> call, Throwable t) {
                        isLoading = false;
                        if (refresh) progressBar.setVisibility(View.GONE);
                        toggleEmpty();
                        Toast.makeText(MyMessagesActivity.this, "网络错误: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void toggleEmpty() {
        layoutEmpty.setVisibility(messageList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Asks for confirmation, then removes the row only after the server reports success. The
     * row is looked up then, so deletions answered before it cannot make it take another row.
     */
    private void deleteMessage(int messageId, Map<String, Object> item) {
        new AlertDialog.Builder(this)
                .setTitle("确认删除")
                .setMessage("确定要删除这条留言吗？")
                .setPositiveButton("确定", (d, w) -> {
                    // The request starts only from the positive button; the negative button just
                    // closes the dialog.
                    ApiClient.getService().deleteMessage(messageId)
                            .enqueue(new Callback<ApiResponse<Object>>() {
                                @Override
                                public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {
                                    if (response.isSuccessful() && response.body() != null) {
                                        ApiResponse<Object> result = response.body();
                                        if (result.isSuccess()) {
                                            Toast.makeText(MyMessagesActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                                            // With 6 rows, deleting position 2 leaves 5 rows. The
                                            // range change then rebinds rows 2 to 4.
                                            int position = messageList.indexOf(item);
                                            messageList.remove(position);
                                            adapter.notifyItemRemoved(position);
                                            // 后续条目位置已前移，重新绑定以更新其位置
                                            adapter.notifyItemRangeChanged(position, messageList.size() - position);
                                            // Removing the last remaining row shows the empty
                                            // view.
                                            toggleEmpty();
                                        } else {
                                            // On rejection the row stays in place and the server's
                                            // message is shown.
                                            Toast.makeText(MyMessagesActivity.this, result.msg, Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        Toast.makeText(MyMessagesActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void onFailure(Call<ApiResponse<Object>> call, Throwable t) {
                                    Toast.makeText(MyMessagesActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                                }
                            });
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 从 Map 中按顺序读取第一个非空的字符串值
     */
    private String readString(Map<String, Object> map, String... keys) {
        // Keys are tried in the given order, and a key present with a null value is skipped: for
        // ("content", "message_content"), a null "content" falls through to "message_content".
        for (String key : keys) {
            if (map.containsKey(key)) {
                Object v = map.get(key);
                if (v != null) return v.toString();
            }
        }
        // Null when no key has a value; each caller substitutes its own default.
        return null;
    }

    /**
     * Uses the same key order as readString but yields an int; it returns 0 when no key gives a
     * number, and bind treats 0 as no id.
     */
    private int readInt(Map<String, Object> map, String... keys) {
        for (String key : keys) {
            if (map.containsKey(key)) {
                Object v = map.get(key);
                // Numbers are truncated, so 12.0 gives 12.
                if (v instanceof Number) return ((Number) v).intValue();
                if (v != null) {
                    // A value that is not numeric text moves on to the next key instead of
                    // failing, so "abc" under "message_user_id" leads to trying "user_id".
                    try { return Integer.parseInt(v.toString()); } catch (NumberFormatException ignored) {}
                }
            }
        }
        return 0;
    }

    // ─── 留言列表适配器 ───────────────────────────────────────────

    public class MyMessageAdapter extends RecyclerView.Adapter<MyMessageAdapter.MyMessageHolder> {
        private MyMessageAdapter() {}

        @Override
        public MyMessageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_my_message, parent, false);
            return new MyMessageHolder(v);
        }

        @Override
        public void onBindViewHolder(MyMessageHolder h, int pos) {
            // bind gets the position for the click listener, and the row data is taken from
            // messageList at that same position.
            h.bind(messageList.get(pos), pos);
        }

        @Override
        public int getItemCount() { return messageList.size(); }

        public class MyMessageHolder extends RecyclerView.ViewHolder {
            final ImageView ivAvatar;
            final TextView tvNickname;
            final TextView tvContent;
            final TextView tvTime;
            final ImageView ivDelete;
            /**
             * Holds the id from the latest bind; onUserClicked reads it at click time, so a
             * recycled holder opens the user of the row it now shows.
             */
            private int targetUserId;

            public MyMessageHolder(View v) {
                super(v);
                ivAvatar = v.findViewById(R.id.iv_avatar);
                tvNickname = v.findViewById(R.id.tv_nickname);
                tvContent = v.findViewById(R.id.tv_content);
                tvTime = v.findViewById(R.id.tv_time);
                ivDelete = v.findViewById(R.id.iv_delete);
            }

            public void bind(Map<String, Object> item, int pos) {
                String nickname = readString(item, "target_nickname", "user_nickname", "nickname");
                // An empty or missing nickname is shown as the fixed fallback text.
                tvNickname.setText(TextUtils.isEmpty(nickname) ? "心友" : nickname);

                String content = readString(item, "content", "message_content", "msg");
                tvContent.setText(TextUtils.isEmpty(content) ? "" : content);

                String time = readString(item, "create_time", "created_at", "created_time", "time", "message_date");
                tvTime.setText(time != null ? time : "");

                String thumbnail = readString(item, "target_thumbnail", "user_thumbnail", "thumbnail", "avatar");
                // thumbnail is null when no key matches; the default avatar is set as both the
                // placeholder and the error image.
                Glide.with(itemView.getContext()).load(thumbnail).apply(RequestOptions.circleCropTransform())
                        .placeholder(R.drawable.ic_avatar_default).error(R.drawable.ic_avatar_default)
                        .into(ivAvatar);

                // 查看目标用户主页
                targetUserId = readInt(item, "message_user_id", "user_id", "target_user_id");
                // Ids of 0 or less leave the row without a click action, including the 0 that
                // readInt returns for missing keys.
                if (targetUserId > 0) {
                    itemView.setOnClickListener(new HolderClickListener(this, pos, 1));
                } else {
                    // Clearing matters because holders are reused: without it, a row with no id
                    // would keep the listener of the row bound before it.
                    itemView.setOnClickListener(null);
                }

                // 删除按钮
                int messageId = readInt(item, "message_id", "id");
                // The id and the message are fixed at bind time; the row is found when the answer
                // comes, as earlier deletions may have moved it.
                ivDelete.setOnClickListener(v -> deleteMessage(messageId, item));
            }

            /**
             * Static entry point used by HolderClickListener (mode 1): opens the target's home.
             */
            public static void onUserClicked(MyMessageHolder holder, int position, View view) {
                Intent intent = new Intent(holder.itemView.getContext(), UserHomeActivity.class);
                intent.putExtra("user_id", holder.targetUserId);
                holder.itemView.getContext().startActivity(intent);
            }
        }
    }
}
