/*
 * Shows the signed-in user's own home screen: a profile header filled from the user-home endpoint
 * and a paged list of that user's diaries, which can be narrowed by a tag chip and a search
 * keyword. Creation checks the login, binds views, wires listeners and queues the profile, tag and
 * first-page requests. The paging state (page number, more-pages flag, in-flight flag and the
 * current call) is shared by the plain list endpoint and the search endpoint. Pull refresh and
 * scroll paging pick the endpoint by whether a keyword or tag is set; search and tag taps use
 * search, and clearing uses the plain list.
 */
package com.pelritec.app.ui.user;

import util.TextHelper;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.pelritec.app.R;
import com.pelritec.app.api.ApiClient;
import com.pelritec.app.api.ApiResponse;
import com.pelritec.app.api.TokenManager;
import com.pelritec.app.model.Diary;
import com.pelritec.app.model.PageData;
import com.pelritec.app.model.User;
import com.pelritec.app.ui.diary.DiaryDetailActivity;
import com.pelritec.app.ui.diary.WriteDiaryActivity;
import com.pelritec.app.ui.moment.DialogClickListener;
import com.pelritec.app.ui.setting.EditProfileActivity;

import base.BaseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import androidx.core.content.ContextCompat;

/**
 * 我的个人主页
 * 功能：显示个人信息 + 个人日记列表（含标签筛选、搜索）
 */
public class MyHomeActivity extends BaseActivity {

    private ImageView ivBack, ivWrite;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefresh;
    private NestedScrollView scrollView;

    // 个人信息
    private ImageView ivAvatar;
    private TextView tvNickname, tvSignature;
    private TextView tvDiaryCount, tvLikeCount, tvVisitCount;

    // 搜索和筛选
    private EditText etSearch;
    private ImageView ivClearSearch;

    // 标签筛选栏
    private LinearLayout layoutTags;

    // 日记列表
    private RecyclerView rvDiaries;
    private LinearLayout layoutEmpty;
    private TextView tvDiaryStats;

    private DiaryAdapter diaryAdapter;

    /**
     * Next page to request, starting at 1; it advances only after a page arrives that reports
     * more, so a failed request asks for the same page again.
     */
    private int currentPage = 1;
    /**
     * Set from the moment a list request is queued until its reply or a non-cancel failure; while
     * set, load-more calls return early and scroll paging does not fire.
     */
    private boolean isLoading = false;
    private Call<ApiResponse<PageData<Diary>>> listCall;  // the list request in flight
    /**
     * Cleared when a page reports no more; every refresh path sets it back to true before loading
     * page 1.
     */
    private boolean hasMore = true;
    private int diaryTotal;  // the server's count for the current list
    /**
     * Sent only to the plain list endpoint; the search call passes no page size.
     */
    private static final int PAGE_SIZE = 10;

    /**
     * Empty means no tag filter; tapping the "全部" chip stores empty rather than that text.
     */
    private String currentTag = "";  // 当前选中的标签
    /**
     * Changes only when the search action is pressed or the search is cleared; typing alone leaves
     * the list on the last submitted keyword.
     */
    private String currentKeyword = "";  // 当前搜索关键词

    /**
     * The one list the adapter shows: a refresh replaces its contents, paging appends to it and
     * deletion removes from it in place.
     */
    private final List<Diary> diaryList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_home);

        // The login check comes before any view lookup, so a signed-out user gets a toast and the
        // screen closes without sending the profile or list requests.
        if (!TokenManager.isLogin()) {
            Toast.makeText(this, R.string.please_login, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Order matters: initListeners uses views found in initViews and its loadTags needs
        // layoutTags, and loadDiaries needs the adapter and progress bar already set.
        initViews();
        initListeners();
        loadUserInfo();
        loadDiaries(true);
    }

    private void initViews() {
        ivBack = findViewById(R.id.iv_back);
        ivWrite = findViewById(R.id.iv_write);
        progressBar = findViewById(R.id.progress_bar);
        swipeRefresh = findViewById(R.id.swipe_refresh);
        scrollView = findViewById(R.id.scroll_view);

        // 个人信息区
        ivAvatar = findViewById(R.id.iv_avatar);
        tvNickname = findViewById(R.id.tv_nickname);
        tvSignature = findViewById(R.id.tv_signature);
        tvDiaryCount = findViewById(R.id.tv_diary_count);
        tvLikeCount = findViewById(R.id.tv_like_count);
        tvVisitCount = findViewById(R.id.tv_visit_count);

        // 搜索和筛选
        tvDiaryStats = findViewById(R.id.tv_diary_stats);
        etSearch = findViewById(R.id.et_search);
        ivClearSearch = findViewById(R.id.iv_clear_search);

        // 标签
        layoutTags = findViewById(R.id.layout_tags);

        // 日记列表
        rvDiaries = findViewById(R.id.rv_diaries);
        layoutEmpty = findViewById(R.id.layout_empty);
        rvDiaries.setLayoutManager(new LinearLayoutManager(this));
        diaryAdapter = new DiaryAdapter();
        rvDiaries.setAdapter(diaryAdapter);

        swipeRefresh.setColorSchemeResources(R.color.primary);
    }

    private void initListeners() {
        // Each header view gets its own listener instance, told apart by the trailing mode number.
        ivBack.setOnClickListener(new MyHomeClickListener(this, 0));
        ivWrite.setOnClickListener(new MyHomeClickListener(this, 1));
        ivAvatar.setOnClickListener(new MyHomeClickListener(this, 2));

        // One listener serves the pull refresh and the scroll paging.
        MyHomeListener listener = new MyHomeListener(this);
        // Setting the same object for both roles means refresh and paging share one listener
        // instance.
        swipeRefresh.setOnRefreshListener(listener);
        scrollView.setOnScrollChangeListener(listener);

        // 搜索相关
        ivClearSearch.setOnClickListener(new MyHomeClickListener(this, 3));
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only toggles the clear icon; changing the text never starts a search.
                ivClearSearch.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });
        // Only the keyboard's search action submits; any other action returns false so its default
        // handling still runs.
        etSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                doSearch();
                return true;
            }
            return false;
        });

        // 加载标签
        loadTags();
    }

    // Static entry points used by the listener classes.
    public static void handleBackClick(MyHomeActivity activity, View view) {
        activity.finish();
    }

    public static void handleWriteClick(MyHomeActivity activity, View view) {
        activity.startActivity(new Intent(activity, WriteDiaryActivity.class));
    }

    public static void handleAvatarClick(MyHomeActivity activity, View view) {
        activity.startActivity(new Intent(activity, EditProfileActivity.class));
    }

    public static void handleClearSearchClick(MyHomeActivity activity, View view) {
        activity.clearSearch();
    }

    /**
     * Forwards to onSearchRefresh, which restarts from page 1 on whichever endpoint the current
     * filter needs.
     */
    public static void handleSearchRefresh(MyHomeActivity activity) {
        activity.onSearchRefresh();
    }

    public static void handleScrollChange(MyHomeActivity activity, NestedScrollView view, int scrollX, int scrollY,
            int oldScrollX, int oldScrollY) {
        activity.onScrollChange(view, scrollX, scrollY, oldScrollX, oldScrollY);
    }

    public static void handleTagClick(MyHomeActivity activity, String text, TextView chip, View view) {
        activity.onTagClick(text, chip);
    }

    /**
     * Resets paging and reloads page 1; for example, an empty keyword with tag "旅行" goes to the
     * search endpoint, while both empty goes to the plain list.
     */
    private void onSearchRefresh() {
        currentPage = 1;
        hasMore = true;
        if (TextUtils.isEmpty(currentKeyword) && TextUtils.isEmpty(currentTag)) {
            loadDiaries(true);
        } else {
            loadDiariesBySearch(true);
        }
    }

    /**
     * Paging fires only on a downward scroll while no pull refresh is running, once the bottom of
     * the content is reached: with a 2000 px content child in an 800 px viewport it fires at
     * scrollY 1200.
     */
    private void onScrollChange(NestedScrollView scrollV, int x, int scrollY, int oldX, int oldScrollY) {
        if (scrollY > oldScrollY && !swipeRefresh.isRefreshing()) {
            // The height check needs the scroll view's single content child, so nothing happens
            // until it exists.
            if (scrollV.getChildAt(0) != null) {
                if (scrollY >= scrollV.getChildAt(0).getMeasuredHeight() - scrollV.getMeasuredHeight() && !isLoading && hasMore) {
                    // 加载下一页时使用搜索或标签接口
                    if (TextUtils.isEmpty(currentKeyword) && TextUtils.isEmpty(currentTag)) {
                        loadDiaries(false);
                    } else {
                        loadDiariesBySearch(false);
                    }
                }
            }
        }
    }

    /** 加载用户信息 */
    private void loadUserInfo() {
        // Uses the stored user id; a failed or unsuccessful reply is ignored and leaves whatever
        // the header last showed.
        ApiClient.getService().getUserHome(TokenManager.getUserId()).enqueue(new Callback<ApiResponse<User>>() {
            @Override
            public void onResponse(Call<ApiResponse<User>> call, Response<ApiResponse<User>> response) {
                // The reply can arrive after the screen is closed, when Glide refuses the activity.
                if (isDestroyed()) return;
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    User u = response.body().data;
                    if (u != null) bindUser(u);
                }
            }
            @Override
            public void onFailure(Call<ApiResponse<User>> call, Throwable t) {}
        });
    }

    private void bindUser(User u) {
        // Falls back to a fixed nickname when the server sends none.
        tvNickname.setText(TextUtils.isEmpty(u.nickname) ? "心友" : u.nickname);
        // Motto takes priority over signature; when both are empty a placeholder sentence is
        // shown.
        tvSignature.setText(TextUtils.isEmpty(u.motto) ? (TextUtils.isEmpty(u.signature) ? "这个人很懒，什么都没留下" : u.signature) : u.motto);
        // These counts come from the profile and are separate from the list total in tvDiaryStats;
        // a delete changes only the latter.
        tvDiaryCount.setText(String.valueOf(u.diaryCount));
        tvLikeCount.setText(String.valueOf(u.likeCount));
        tvVisitCount.setText(String.valueOf(u.visitCount));

        // Cropped to a circle, with the default avatar shown while loading and when the load
        // fails.
        Glide.with(this)
                .load(u.thumbnail)
                .apply(RequestOptions.circleCropTransform())
                .placeholder(R.drawable.ic_avatar_default)
                .error(R.drawable.ic_avatar_default)
                .into(ivAvatar);
    }

    private void updateDiaryStats(int total) {
        // Kept so a delete can lower the count without a new request: a total of 25 becomes "共 24
        // 篇日记" after one delete.
        diaryTotal = total;
        if (tvDiaryStats != null) {
            tvDiaryStats.setText(String.format("共 %d 篇日记", total));
        }
    }

    /** 加载标签列表 */
    private void loadTags() {
        // Clearing first keeps a repeat call from doubling the chips; the "全部" chip is added at
        // once, selected, so it shows even if the tag request fails.
        layoutTags.removeAllViews();
        // 添加"全部"标签
        TextView allTag = createTagView("全部", true);
        layoutTags.addView(allTag);

        ApiClient.getService().getDiaryTags(TokenManager.getUserId()).enqueue(new Callback<ApiResponse<Map<String, List<String>>>>() {
            @Override
            public void onResponse(Call<ApiResponse<Map<String, List<String>>>> call, Response<ApiResponse<Map<String, List<String>>>> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    Map<String, List<String>> tagData = response.body().data;
                    if (tagData != null) {
                        // Names are read from the "tags" key of the reply map; a missing key, an
                        // empty list or a failure leaves only "全部". Blank names are skipped, and
                        // duplicate names become separate chips.
                        List<String> tags = tagData.get("tags");
                        if (tags != null && !tags.isEmpty()) {
                            for (String tag : tags) {
                                if (!TextUtils.isEmpty(tag)) {
                                    TextView tagView = createTagView(tag, false);
                                    layoutTags.addView(tagView);
                                }
                            }
                        }
                    }
                }
            }
            @Override
            public void onFailure(Call<ApiResponse<Map<String, List<String>>>> call, Throwable t) {}
        });
    }

    private TextView createTagView(String text, boolean isSelected) {
        TextView tv = new TextView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins and padding are raw pixels, so spacing looks smaller on denser screens; text
        // size 12 is in sp by default.
        params.setMargins(0, 0, 8, 0);
        tv.setLayoutParams(params);
        tv.setText(text);
        tv.setTextSize(12);
        tv.setPadding(12, 6, 12, 6);
        updateTagStyle(tv, isSelected);
        // The chip's own text and view are handed to the listener so a tap can tell which chip was
        // chosen.
        tv.setOnClickListener(new DialogClickListener(this, text, tv, 2));
        return tv;
    }

    private void onTagClick(String text, TextView tv) {
        // Sets the filter before restyling and reloading, so the reload in onSearchRefresh sees
        // the new tag.
        currentTag = "全部".equals(text) ? "" : text;
        // 更新所有标签样式
        for (int i = 0; i < layoutTags.getChildCount(); i++) {
            // The cast holds because only createTagView adds children to layoutTags. equals on a
            // view compares identity, so only the tapped chip is highlighted even if two chips
            // share a text.
            TextView child = (TextView) layoutTags.getChildAt(i);
            updateTagStyle(child, child.equals(tv));
        }
        // 标签切换后重新加载
        onSearchRefresh();
    }

    private void updateTagStyle(TextView tv, boolean isSelected) {
        if (isSelected) {
            tv.setBackgroundResource(R.drawable.bg_btn_primary);
            tv.setTextColor(ContextCompat.getColor(this, R.color.text_white));
        } else {
            tv.setBackgroundResource(R.drawable.bg_edittext);
            tv.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
        }
    }

    /** 刷新所有标签样式 */
    private void refreshTags() {
        // Highlights only the chip whose text is "全部", matching the empty tag set by clearSearch.
        for (int i = 0; i < layoutTags.getChildCount(); i++) {
            TextView child = (TextView) layoutTags.getChildAt(i);
            String tag = child.getText().toString();
            updateTagStyle(child, "全部".equals(tag));
        }
    }

    /** 执行搜索 */
    private void doSearch() {
        // The chosen tag is left as it is, so a search combines the new keyword with it.
        currentKeyword = TextHelper.getText(etSearch);
        currentPage = 1;
        hasMore = true;
        // Unlike onSearchRefresh, this always uses the search endpoint, even when keyword and tag
        // are both empty.
        loadDiariesBySearch(true);
    }

    /** 清除搜索 */
    private void clearSearch() {
        // Setting empty text fires the text watcher, which hides the clear icon.
        etSearch.setText("");
        currentKeyword = "";
        currentTag = "";
        currentPage = 1;
        hasMore = true;
        // Always the plain list, since both filters were just reset.
        loadDiaries(true);
        // 重置标签选中状态
        refreshTags();
    }

    /** 加载日记列表（全部日记） */
    private void loadDiaries(boolean refresh) {
        // Only one list request runs at a time, and this covers both endpoints because they share
        // the flag. A load-more made while one is pending is dropped; a refresh starts a new query,
        // so it cancels the pending request, whose reply would show the old filter.
        if (isLoading) { if (!refresh) return; listCall.cancel(); }
        // A refresh always starts from page 1 with paging re-enabled, whatever the earlier state
        // was.
        if (refresh) { currentPage = 1; hasMore = true; }
        // Only a load-more can get here, since a refresh has just set hasMore; it stops any pull
        // spinner and sends nothing.
        if (!hasMore) { if (swipeRefresh.isRefreshing()) swipeRefresh.setRefreshing(false); return; }
        isLoading = true;
        // The centre progress bar shows only for a refresh not started by a pull, so the two
        // indicators never show together; a load-more shows neither.
        if (refresh && !swipeRefresh.isRefreshing()) progressBar.setVisibility(View.VISIBLE);

        listCall = ApiClient.getService().getMyDiaries(currentPage, PAGE_SIZE);
        listCall.enqueue(new Callback<ApiResponse<PageData<Diary>>>() {
            @Override
            public void onResponse(Call<ApiResponse<PageData<Diary>>> call, Response<ApiResponse<PageData<Diary>>> response) {
                // Flags and indicators are reset before the body is checked, so an error reply
                // still releases the load lock and stops the spinners.
                isLoading = false;
                progressBar.setVisibility(View.GONE);
                swipeRefresh.setRefreshing(false);

                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    PageData<Diary> pageData = response.body().data;
                    if (pageData != null) {
                        // The old rows are cleared only once a usable page arrives, so a failed
                        // refresh leaves the previous list visible.
                        if (refresh) diaryList.clear();
                        if (pageData.list != null) diaryList.addAll(pageData.list);
                        hasMore = pageData.hasMore();
                        // Example: page 1 reports more, so currentPage becomes 2 and the next
                        // scroll to the bottom asks for page 2; on the last page it stays put.
                        if (hasMore) currentPage++;
                        diaryAdapter.notifyDataSetChanged();
                        updateDiaryStats(pageData.total);
                    }
                }
                // Runs on every reply so the empty view matches the list even after an error.
                toggleEmpty();
            }
            @Override
            public void onFailure(Call<ApiResponse<PageData<Diary>>> call, Throwable t) {
                // A request cancelled for a newer query leaves the flags to that query.
                if (call.isCanceled()) return;
                isLoading = false;
                progressBar.setVisibility(View.GONE);
                swipeRefresh.setRefreshing(false);
                toggleEmpty();
            }
        });
    }

    /** 通过搜索/标签加载日记（复用搜索接口） */
    private void loadDiariesBySearch(boolean refresh) {
        // Same single-request rule as loadDiaries: the shared flag and call make both endpoints
        // count as one queue.
        if (isLoading) { if (!refresh) return; listCall.cancel(); }
        if (refresh) { currentPage = 1; hasMore = true; }
        if (!hasMore) { if (swipeRefresh.isRefreshing()) swipeRefresh.setRefreshing(false); return; }
        isLoading = true;
        if (refresh && !swipeRefresh.isRefreshing()) progressBar.setVisibility(View.VISIBLE);

        // Uses the same page counter as the plain list; keyword and tag are both sent, and either
        // may be empty.
        listCall = ApiClient.getService().searchDiary(currentKeyword, currentTag, currentPage);
        listCall.enqueue(new Callback<ApiResponse<PageData<Diary>>>() {
            @Override
            public void onResponse(Call<ApiResponse<PageData<Diary>>> call, Response<ApiResponse<PageData<Diary>>> response) {
                isLoading = false;
                progressBar.setVisibility(View.GONE);
                swipeRefresh.setRefreshing(false);

                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    PageData<Diary> pageData = response.body().data;
                    if (pageData != null) {
                        if (refresh) diaryList.clear();
                        if (pageData.list != null) diaryList.addAll(pageData.list);
                        hasMore = pageData.hasMore();
                        if (hasMore) currentPage++;
                        diaryAdapter.notifyDataSetChanged();
                        updateDiaryStats(pageData.total);
                    }
                }
                toggleEmpty();
            }
            @Override
            public void onFailure(Call<ApiResponse<PageData<Diary>>> call, Throwable t) {
                // A request cancelled for a newer query leaves the flags to that query.
                if (call.isCanceled()) return;
                isLoading = false;
                progressBar.setVisibility(View.GONE);
                swipeRefresh.setRefreshing(false);
                toggleEmpty();
            }
        });
    }

    private void toggleEmpty() {
        // The empty view shows only when no rows are loaded at all.
        layoutEmpty.setVisibility(diaryList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void showDiaryMenu(View anchor, Diary diary) {
        // The menu anchors on the long-pressed item view.
        PopupMenu popup = new PopupMenu(this, anchor);
        getMenuInflater().inflate(R.menu.menu_diary, popup.getMenu());
        popup.setOnMenuItemClickListener(item -> {
            int itemId = item.getItemId();
            if (itemId == R.id.action_view) {
                Intent intent = new Intent(this, DiaryDetailActivity.class);
                // Same "diary_id" extra as the item tap uses.
                intent.putExtra("diary_id", diary.diaryId);
                startActivity(intent);
                return true;
            } else if (itemId == R.id.action_delete) {
                confirmDeleteDiary(diary);
                return true;
            }
            return false;
        });
        popup.show();
    }

    private void confirmDeleteDiary(Diary diary) {
        // Deletion runs only after the positive button; the null negative listener just closes the
        // dialog.
        new AlertDialog.Builder(this)
                .setTitle("确认删除")
                .setMessage("确定要删除这篇日记吗？删除后无法恢复。")
                .setPositiveButton("删除", (dialog, which) -> deleteDiary(diary))
                .setNegativeButton("取消", null)
                .show();
    }

    private void deleteDiary(Diary diary) {
        // The row stays in the list until the server confirms.
        ApiClient.getService().deleteDiary(diary.diaryId).enqueue(new Callback<ApiResponse<Object>>() {
            @Override
            public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    ApiResponse<Object> r = response.body();
                    if (r.isSuccess()) {
                        Toast.makeText(MyHomeActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                        // The item is removed by equals on the bound object, and the count is
                        // the server total less the deleted one.
                        diaryList.remove(diary);
                        diaryAdapter.notifyDataSetChanged();
                        updateDiaryStats(diaryTotal - 1);
                        toggleEmpty();
                    } else {
                        // The server's own message is shown when the reply reports no success.
                        Toast.makeText(MyHomeActivity.this, r.msg, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // An HTTP error or empty body gets the generic network message.
                    Toast.makeText(MyHomeActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onFailure(Call<ApiResponse<Object>> call, Throwable t) {
                Toast.makeText(MyHomeActivity.this, "网络错误: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    // ==================== Adapter ====================

    public class DiaryAdapter extends RecyclerView.Adapter<DiaryAdapter.DiaryHolder> {

        /**
         * The constructor is private, so only the activity creates the adapter; it reads the outer
         * diaryList directly.
         */
        private DiaryAdapter() {}

        @NonNull
        @Override
        public DiaryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home_diary, parent, false);
            return new DiaryHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull DiaryHolder holder, int position) {
            // Because the list is shared rather than copied, every change to diaryList is followed
            // by a notify call on the load and delete paths.
            holder.bind(diaryList.get(position));
        }

        @Override
        public int getItemCount() { return diaryList.size(); }

        public class DiaryHolder extends RecyclerView.ViewHolder {
            /**
             * Each holder looks up its views once, when it is created.
             */
            final TextView tvTitle, tvContent, tvDate, tvLike;

            public DiaryHolder(View v) {
                super(v);
                tvTitle = v.findViewById(R.id.tv_title);
                tvContent = v.findViewById(R.id.tv_content);
                tvDate = v.findViewById(R.id.tv_date);
                tvLike = v.findViewById(R.id.tv_like);
            }

            /**
             * Static entry point used by DiaryClickListener (mode 0).
             */
            public static void handleItemClick(DiaryHolder holder, Diary d, View view) {
                // Starts the detail screen from the item view's context, passing the diary id.
                Intent intent = new Intent(holder.itemView.getContext(), DiaryDetailActivity.class);
                intent.putExtra("diary_id", d.diaryId);
                holder.itemView.getContext().startActivity(intent);
            }

            public void bind(Diary d) {
                tvTitle.setText(TextUtils.isEmpty(d.title) ? "无标题" : d.title);
                tvContent.setText(d.content);
                tvDate.setText(d.date);
                tvLike.setText(String.valueOf(d.likeCount));

                // Listeners are set again on every bind because holders are recycled; capturing d
                // makes a tap act on the diary now shown.
                itemView.setOnClickListener(new DiaryClickListener(this, d, 0));

                itemView.setOnLongClickListener(v -> {
                    // Returning true consumes the long press, so the ordinary click does not also
                    // fire.
                    showDiaryMenu(v, d);
                    return true;
                });
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The profile is reloaded on each resume so edits made on another screen, such as the
        // profile editor opened from the avatar, show on return; on first open this follows
        // onCreate's own load.
        if (TokenManager.isLogin()) {
            loadUserInfo();
        }
    }
}
