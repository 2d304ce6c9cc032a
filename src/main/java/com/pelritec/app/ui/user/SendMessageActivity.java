/*
 * Shows the messages left for one user, given by the to_user_id intent extra, and lets the
 * signed-in user post a new message of at most 250 characters. loadMessages pages through
 * getUserMessages ten rows at a time, appends a page when the list is scrolled near its end, and
 * reloads from page 1 after a successful send. listCall keeps the running page request so a reload
 * can cancel it, while isLoading, hasMore and currentPage gate further requests. The back and send
 * buttons get SendMessageClickListener instances with modes 0 and 1, and the static onBackClicked
 * and onSendClicked methods forward to finish and send.
 */
package com.pelritec.app.ui.user;

import util.TextHelper;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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
 * 发送留言 Activity
 */
public class SendMessageActivity extends BaseActivity {

    private ProgressBar progressBar;
    private RecyclerView rvMessages;
    private MessageAdapter messageAdapter;
    private EditText etContent;
    private TextView tvCount;
    private Button btnSend;
    private LinearLayout layoutEmpty;

    /**
     * Recipient id from the intent; onCreate finishes when it is 0 or less, so the later code
     * always works with a positive id.
     */
    private int toUserId;
    /**
     * Page number the next list request asks for; it advances only when the server reports more
     * pages.
     */
    private int currentPage = 1;
    /**
     * True from the moment a list request is enqueued until its reply or failure is handled; a
     * cancelled request leaves it to the reload that replaced it.
     */
    private boolean isLoading = false;
    private Call<ApiResponse<PageData<Map<String, Object>>>> listCall;  // the page request in flight
    /**
     * Taken from the last page's reply; once false, scroll-triggered loads return without making a
     * request.
     */
    private boolean hasMore = true;
    private static final int PAGE_SIZE = 10;
    /**
     * The limit is kept twice: the text watcher cuts longer input, and send checks the length
     * again before posting.
     */
    private static final int MAX_LENGTH = 250;

    public static final String EXTRA_TO_USER_ID = "to_user_id";

    private final List<Map<String, Object>> messageList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_message);

        // A missing extra gives 0, which the check below rejects.
        toUserId = getIntent().getIntExtra(EXTRA_TO_USER_ID, 0);
        if (toUserId <= 0) {
            Toast.makeText(this, "用户不存在", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Both checks run before initViews, so a rejected start leaves the screen with no views
        // wired and no request made.
        if (!TokenManager.isLogin()) {
            Toast.makeText(this, R.string.please_login, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        initViews();
        initListeners();
        loadMessages(true); // 首次加载：留言列表
    }

    // 布局绑定
    private void initViews() {
        // Mode 0 selects the back action; onBackClicked finishes the activity.
        findViewById(R.id.iv_back).setOnClickListener(new SendMessageClickListener(this, 0));

        progressBar = findViewById(R.id.progress_bar);

        etContent = findViewById(R.id.et_content);
        tvCount = findViewById(R.id.tv_count);
        btnSend = findViewById(R.id.btn_send);
        rvMessages = findViewById(R.id.rv_messages);
        layoutEmpty = findViewById(R.id.layout_empty);

        rvMessages.setLayoutManager(new LinearLayoutManager(this));
        messageAdapter = new MessageAdapter();
        rvMessages.setAdapter(messageAdapter);

        rvMessages.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Same trigger as a scrolling list elsewhere: a downward scroll with the last
                // visible row within two of the end, so position 8 of 10 rows asks for the next
                // page.
                if (dy > 0) {
                    LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
                    if (lm == null) return;
                    int lastVisible = lm.findLastVisibleItemPosition();
                    int totalItems = lm.getItemCount();
                    if (!isLoading && hasMore && lastVisible >= totalItems - 2) {
                        loadMessages(false);
                    }
                }
            }
        });

        // 字数统计
        etContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                int len = s.length();
                if (len > MAX_LENGTH) {
                    // Deleting inside afterTextChanged fires the watcher again at length 250,
                    // which passes the check and stops; pasting 260 characters keeps the first 250
                    // and shows 250/250.
                    s.delete(MAX_LENGTH, len);
                    len = MAX_LENGTH;
                }
                tvCount.setText(len + "/" + MAX_LENGTH);
            }
        });
        // Sets the counter before any typing, since the watcher only fires on a text change.
        tvCount.setText("0/" + MAX_LENGTH);
    }

    private void initListeners() {
        // Mode 1 routes taps to onSendClicked, which calls send.
        btnSend.setOnClickListener(new SendMessageClickListener(this, 1));
    }

    /**
     * Static entry points used by SendMessageClickListener.
     */
    public static void onBackClicked(SendMessageActivity activity, View view) {
        activity.finish();
    }

    /**
     * Static so that the listener can reach the private send through the activity instance it is
     * given.
     */
    public static void onSendClicked(SendMessageActivity activity, View view) {
        activity.send();
    }

    private void send() {
        String content = TextHelper.getText(etContent);
        // Empty input puts an error on the field and sends nothing.
        if (TextUtils.isEmpty(content)) {
            etContent.setError("请输入留言内容");
            return;
        }
        if (content.length() > MAX_LENGTH) {
            Toast.makeText(this, "留言最多250字", Toast.LENGTH_SHORT).show();
            return;
        }
        // The button stays disabled until one of the callbacks runs, so repeated taps cannot post
        // the same text again while the request is pending.
        btnSend.setEnabled(false);
        ApiClient.getService().sendMessage(toUserId, content)
                .enqueue(new Callback<ApiResponse<Object>>() {
                    @Override
                    public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {
                        btnSend.setEnabled(true);
                        if (response.isSuccessful() && response.body() != null) {
                            ApiResponse<Object> result = response.body();
                            if (result.isSuccess()) {
                                Toast.makeText(SendMessageActivity.this,
                                        TextUtils.isEmpty(result.msg) ? "留言成功" : result.msg,
                                        Toast.LENGTH_SHORT).show();
                                // Clearing the field also fires the text watcher; either way the
                                // counter ends at 0/250.
                                etContent.setText("");
                                tvCount.setText("0/" + MAX_LENGTH);
                                // Reloads from page 1 so the new message shows up, cancelling
                                // a page load that is still running.
                                loadMessages(true);
                            } else if (result.isUnLogin()) {
                                Toast.makeText(SendMessageActivity.this, R.string.please_login, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(SendMessageActivity.this,
                                        TextUtils.isEmpty(result.msg) ? "留言失败" : result.msg,
                                        Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // Covers replies with an error status or an empty body.
                            Toast.makeText(SendMessageActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<ApiResponse<Object>> call, Throwable t) {
                        btnSend.setEnabled(true);
                        Toast.makeText(SendMessageActivity.this,
                                "网络错误: " + t.getMessage(),
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }

    // 加载留言列表
    private void loadMessages(boolean refresh) {
        // A scroll load during a running request is dropped, but a refresh cancels the running one
        // and takes over. isLoading only turns true after listCall has been assigned in the same
        // run of this method, so there is always a call to cancel.
        if (isLoading) { if (!refresh) return; listCall.cancel(); }
        // A refresh restarts from page 1 and re-enables paging.
        if (refresh) { currentPage = 1; hasMore = true; }
        if (!hasMore) return;

        isLoading = true;
        if (refresh) progressBar.setVisibility(View.VISIBLE);

        // Stored before enqueue so that a later refresh can cancel this exact request.
        listCall = ApiClient.getService().getUserMessages(toUserId, currentPage, PAGE_SIZE);
        listCall.enqueue(new Callback<ApiResponse<PageData<Map<String, Object>>>>() {
                    @Override
                    public void onResponse(Call<ApiResponse<PageData<Map<String, Object>>>> call,
                                           Response<ApiResponse<PageData<Map<String, Object>>>> response) {
                        isLoading = false;
                        if (refresh) progressBar.setVisibility(View.GONE);
                        if (response.isSuccessful() && response.body() != null) {
                            ApiResponse<PageData<Map<String, Object>>> result = response.body();
                            if (result.isSuccess() && result.data != null) {
                                // Old rows are cleared only when a refresh reply succeeds, so a
                                // failed refresh keeps them on screen.
                                if (refresh) messageList.clear();
                                if (result.data.list != null)
                                    messageList.addAll(result.data.list);
                                hasMore = result.data.hasMore();
                                // currentPage moves only when more pages follow.
                                if (hasMore) currentPage++;
                                messageAdapter.notifyDataSetChanged();
                            }
                        }
                        // Runs after every reply, successful or not, so an empty or rejected first
                        // page shows the empty view.
                        toggleEmpty();
                    }

                    @Override
                    public void onFailure(Call<ApiResponse<PageData<Map<String, Object>>>> call, Throwable t) {
                        // A request cancelled for a reload leaves the flags to that reload.
                        if (call.isCanceled()) return;
                        isLoading = false;
                        if (refresh) progressBar.setVisibility(View.GONE);
                        toggleEmpty();
                        Toast.makeText(SendMessageActivity.this, "网络错误: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void toggleEmpty() {
        // Exactly one of the list and the empty view is visible at any time.
        if (messageList.isEmpty()) {
            layoutEmpty.setVisibility(View.VISIBLE);
            rvMessages.setVisibility(View.GONE);
        } else {
            layoutEmpty.setVisibility(View.GONE);
            rvMessages.setVisibility(View.VISIBLE);
        }
    }

    // ─── 留言列表适配器 ───────────────────────────────────────────

    public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageHolder> {
        private MessageAdapter() {}

        @Override
        public MessageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_message, parent, false);
            return new MessageHolder(v);
        }

        @Override
        public void onBindViewHolder(MessageHolder h, int pos) {
            h.bind(messageList.get(pos));
        }

        @Override
        public int getItemCount() { return messageList.size(); }

        public class MessageHolder extends RecyclerView.ViewHolder {
            final ImageView ivAvatar;
            final TextView tvNickname;
            final TextView tvContent;
            final TextView tvTime;

            public MessageHolder(View v) {
                super(v);
                ivAvatar = v.findViewById(R.id.iv_avatar);
                tvNickname = v.findViewById(R.id.tv_nickname);
                tvContent = v.findViewById(R.id.tv_content);
                tvTime = v.findViewById(R.id.tv_time);
            }

            public void bind(Map<String, Object> item) {
                // Each field is read by a single fixed key; a missing or null value falls back to
                // "匿名" for the nickname and to empty text for the other fields.
                String nickname = item.get("from_nickname") != null ? item.get("from_nickname").toString() : "匿名";
                String content = item.get("message_content") != null ? item.get("message_content").toString() : "";
                String mdate = item.get("message_date") != null ? item.get("message_date").toString() : "";
                String thumbnail = item.get("from_thumbnail") != null ? item.get("from_thumbnail").toString() : "";

                tvNickname.setText(nickname);
                tvContent.setText(content);
                tvTime.setText(mdate);

                Glide.with(itemView.getContext()).load(thumbnail).apply(RequestOptions.circleCropTransform())
                        .placeholder(R.drawable.ic_avatar_default).error(R.drawable.ic_avatar_default)
                        .into(ivAvatar);
            }
        }
    }
}
