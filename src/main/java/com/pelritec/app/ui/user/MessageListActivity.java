/*
 * Lists the logged-in user's messages page by page and opens a sender's home page when a row is
 * tapped. onCreate leaves at once if not logged in; otherwise it sets up the list, requests the
 * first page and fires a mark-as-read request whose result is ignored. loadMessages fills
 * messageList, which the adapter reads by position, and the scroll listener asks for the next page
 * near the end. It tracks page, in-flight and has-more state so pages don't overlap or repeat.
 * Rows are built from loosely keyed maps by readString and readInt, which try several field names
 * in turn.
 */
package com.pelritec.app.ui.user;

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

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MessageListActivity extends AppCompatActivity {

    /**
     * PAGE_SIZE is sent with every request, but whether more pages exist comes from the server's
     * hasMore, not from counting the items returned.
     */
    private static final int PAGE_SIZE = 10;

    private ProgressBar progressBar;
    private RecyclerView rvMessages;
    private LinearLayout layoutEmpty;
    private MessageAdapter adapter;

    /**
     * The list is written only in Retrofit callbacks and read by the adapter. Both run on the
     * Android main thread, so there is no locking.
     */
    private final List<Map<String, Object>> messageList = new ArrayList<>();
    /**
     * currentPage is the next page to request; it moves forward only after a page reports that
     * more follow.
     */
    private int currentPage = 1;
    /**
     * isLoading is set before a request and cleared in both callbacks, so at most one page request
     * is in flight.
     */
    private boolean isLoading = false;
    private boolean hasMore = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_list);

        // The check runs before initViews, so a logged-out user gets no views set up and no
        // requests.
        if (!TokenManager.isLogin()) {
            Toast.makeText(this, R.string.please_login, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        initViews();
        loadMessages(true);
        markMessagesRead();
    }

    private void initViews() {
        progressBar = findViewById(R.id.progress_bar);
        rvMessages = findViewById(R.id.rv_messages);
        layoutEmpty = findViewById(R.id.layout_empty);

        rvMessages.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MessageAdapter();
        rvMessages.setAdapter(adapter);

        // Load the next page when scrolling down near the end of the list
        rvMessages.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // A dy of zero or less is upward or no vertical movement, so only downward
                // scrolling can trigger a load.
                if (dy <= 0) return;

                LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (lm == null) return;

                int lastVisible = lm.findLastVisibleItemPosition();
                int total = lm.getItemCount();
                // Example: with 10 items (positions 0 to 9) the next page loads once position 8 or
                // later is visible, that is, total minus 2.
                if (!isLoading && hasMore && lastVisible >= total - 2) {
                    loadMessages(false);
                }
            }
        });
    }

    private void loadMessages(boolean refresh) {
        // A refresh that arrives while a load is running is dropped, not queued.
        if (isLoading) return;
        if (refresh) {
            currentPage = 1;
            hasMore = true;
        }
        // For a non-refresh call this stops paging once the server has reported no more pages.
        if (!hasMore) return;

        isLoading = true;
        // Only a refresh shows the spinner; paging loads show no progress.
        if (refresh) progressBar.setVisibility(View.VISIBLE);

        ApiClient.getService().getMyMessages(currentPage, PAGE_SIZE)
                .enqueue(new Callback<ApiResponse<PageData<Map<String, Object>>>>() {
                    @Override
                    public void onResponse(Call<ApiResponse<PageData<Map<String, Object>>>> call,
                                           Response<ApiResponse<PageData<Map<String, Object>>>> response) {
                        isLoading = false;
                        if (refresh) progressBar.setVisibility(View.GONE);

                        // An HTTP error leaves currentPage and hasMore unchanged, so the next
                        // downward scroll asks for the same page again.
                        if (!response.isSuccessful() || response.body() == null) {
                            // 保持空态逻辑一致
                            toggleEmpty();
                            return;
                        }

                        ApiResponse<PageData<Map<String, Object>>> res = response.body();
                        if (res.isSuccess() && res.data != null) {
                            // The old list is cleared only when the new first page has arrived, so
                            // it stays on screen until then and after a failed refresh.
                            if (refresh) messageList.clear();
                            if (res.data.list != null) messageList.addAll(res.data.list);
                            hasMore = res.data.hasMore();
                            // Example: page 1 reports hasMore true, so currentPage becomes 2. If
                            // it reports false, the page stays put and the check above blocks
                            // further loads.
                            if (hasMore) currentPage++;
                            adapter.notifyDataSetChanged();
                        } else if (res.isUnLogin()) {
                            Toast.makeText(MessageListActivity.this, R.string.please_login, Toast.LENGTH_SHORT).show();
                        }

                        // This runs after success, an unlogin reply and other business errors
                        // alike, so the empty view always follows the list's current size.
                        toggleEmpty();
                    }

                    @Override
                    public void onFailure(Call<ApiResponse<PageData<Map<String, Object>>>> call, Throwable t) {
                        isLoading = false;
                        if (refresh) progressBar.setVisibility(View.GONE);
                        toggleEmpty();
                        Toast.makeText(MessageListActivity.this, "网络错误: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void markMessagesRead() {
        // This is fire-and-forget: both callbacks do nothing, so a failure is neither retried nor
        // reported.
        ApiClient.getService().markMessagesRead().enqueue(new Callback<ApiResponse<Object>>() {
            @Override
            public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {
                // ignore
            }

            @Override
            public void onFailure(Call<ApiResponse<Object>> call, Throwable t) {
                // ignore
            }
        });
    }

    private void toggleEmpty() {
        layoutEmpty.setVisibility(messageList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** 消息Adapter（Map结构，按字段名兼容解析） */
    public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageHolder> {

        private MessageAdapter() {
        }

        @Override
        public MessageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message, parent, false);
            return new MessageHolder(view);
        }

        @Override
        public void onBindViewHolder(MessageHolder holder, int position) {
            // Rows read straight from messageList by position, so the list and the adapter notify
            // must stay in step.
            holder.bind(messageList.get(position));
        }

        @Override
        public int getItemCount() {
            return messageList.size();
        }

        public class MessageHolder extends RecyclerView.ViewHolder {
            final ImageView ivAvatar;
            final TextView tvNickname;
            final TextView tvContent;
            final TextView tvTime;
            private int fromUserId;

            public MessageHolder(View itemView) {
                super(itemView);
                ivAvatar = itemView.findViewById(R.id.iv_avatar);
                tvNickname = itemView.findViewById(R.id.tv_nickname);
                tvContent = itemView.findViewById(R.id.tv_content);
                tvTime = itemView.findViewById(R.id.tv_time);
            }

            public void bind(Map<String, Object> item) {
                // 发出者
                String nickname = readString(item, "from_user_nickname", "user_nickname", "nickname", "from_nickname");
                tvNickname.setText(TextUtils.isEmpty(nickname) ? "心友" : nickname);

                String content = readString(item, "content", "message_content", "msg");
                tvContent.setText(TextUtils.isEmpty(content) ? "" : content);

                String time = readString(item, "create_time", "created_at", "created_time", "time", "send_time");
                // The time is shown as the server's raw string with no formatting; null becomes
                // empty text.
                tvTime.setText(time == null ? "" : time);

                String thumb = readString(item, "from_user_thumbnail", "user_thumbnail", "thumbnail", "avatar", "from_user_avatar");
                // Both the placeholder and the error image are the default avatar, so a null or
                // failing thumbnail still shows that avatar.
                Glide.with(itemView.getContext())
                        .load(thumb)
                        .apply(RequestOptions.circleCropTransform())
                        .placeholder(R.drawable.ic_avatar_default)
                        .error(R.drawable.ic_avatar_default)
                        .into(ivAvatar);

                // readInt returns 0 when no key holds a number it can read, so 0 also serves as
                // "no sender".
                fromUserId = readInt(item, "from_user_id", "user_id", "from_id");
                // Only positive ids get a click handler that opens that user's home page; a recycled
                // row without one loses the handler of the row it showed before.
                if (fromUserId > 0) {
                    itemView.setOnClickListener(new HolderClickListener(this, getLayoutPosition(), 0));
                } else {
                    itemView.setOnClickListener(null);
                }
            }

            /**
             * Static entry point used by HolderClickListener (mode 0): opens the sender's home.
             */
            public static void onItemClick(MessageHolder holder, int position, View view) {
                Intent intent = new Intent(holder.itemView.getContext(), UserHomeActivity.class);
                // The id is read from the holder when the click happens, so it is whatever the
                // holder's latest bind stored.
                intent.putExtra("user_id", holder.fromUserId);
                holder.itemView.getContext().startActivity(intent);
            }
        }
    }

    // Returns the first present key's value as an int, or 0
    private int readInt(Map<String, Object> map, String... keys) {
        // A key that is present but null or unparseable does not end the search. For example, with
        // from_user_id "abc" and user_id 42 the result is 42, and a Number such as 42.0 becomes 42
        // through intValue.
        for (String k : keys) {
            if (map.containsKey(k)) {
                Object v = map.get(k);
                if (v instanceof Number) return ((Number) v).intValue();
                if (v != null) {
                    try {
                        return Integer.parseInt(v.toString());
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }
        return 0;
    }

    // Returns the first non-null value among the keys as a string, or null
    private String readString(Map<String, Object> map, String... keys) {
        // A present key with a null value is skipped, but an empty string is returned and ends the
        // search. Callers then fall back on their own defaults, as bind does with
        // TextUtils.isEmpty.
        for (String k : keys) {
            if (map.containsKey(k)) {
                Object v = map.get(k);
                if (v != null) return v.toString();
            }
        }
        return null;
    }
}
