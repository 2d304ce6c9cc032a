/*
 * Shows a user's profile and a paged list of that user's diaries. onCreate reads the user id,
 * binds views and listeners, then requests the profile. Only a successful profile reply starts the
 * first diary page, and any profile failure closes the screen. Later pages load when the outer
 * scroll view reaches its bottom; the shared isLoading, hasMore and currentPage fields guard this.
 * The inner DiaryAdapter draws diaryList directly and opens a diary's detail screen on tap through
 * DiaryClickListener.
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

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserHomeActivity extends AppCompatActivity {

    /**
     * Intent extra key for the id of the user to show. Callers must put a positive int under it,
     * or the screen closes at once.
     */
    public static final String EXTRA_USER_ID = "user_id";
    private static final int PAGE_SIZE = 10;

    private int userId;

    private ImageView ivBack;
    private TextView tvSendMessage;
    private ProgressBar progressBar;
    private NestedScrollView scrollView;
    
    // 用户信息
    private ImageView ivAvatar;
    private TextView tvNickname;
    private TextView tvSignature;
    private TextView tvDiaryCount;
    private TextView tvLikeCount;
    private TextView tvVisitCount;
    private TextView tvDiaryStats;
    
    // 日记列表
    private RecyclerView rvDiaries;
    private LinearLayout layoutEmpty;
    
    private DiaryAdapter diaryAdapter;
    /**
     * Next page to request, starting at 1. It advances only after a successful reply that reports
     * more data, so a failed page is requested again on the next scroll.
     */
    private int currentPage = 1;
    /**
     * Set while a diary request is in flight so that scroll events and refreshes do not start a
     * second one. Both callbacks clear it.
     */
    private boolean isLoading = false;
    private boolean hasMore = true;
    private final List<Diary> diaryList = new ArrayList<>();
    /**
     * Profile from the last successful getUserHome reply. updateDiaryStats reads its visit scope
     * and treats null as scope 0.
     */
    private User currentUser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_home);

        // A missing extra yields 0, which fails the check below.
        userId = getIntent().getIntExtra(EXTRA_USER_ID, 0);
        if (userId <= 0) {
            Toast.makeText(this, "用户不存在", Toast.LENGTH_SHORT).show();
            finish();
            // The return is needed because finish() does not stop onCreate. Without it, the views
            // would still be bound and a request sent for an invalid id.
            return;
        }

        // Views must be found before listeners are attached to them. The profile request comes
        // last because its reply writes into those views.
        initViews();
        initListeners();
        loadUserInfo();
    }

    private void initViews() {
        ivBack = findViewById(R.id.iv_back);
        tvSendMessage = findViewById(R.id.tv_send_message);
        progressBar = findViewById(R.id.progress_bar);
        scrollView = findViewById(R.id.scroll_view);

        ivAvatar = findViewById(R.id.iv_avatar);
        tvNickname = findViewById(R.id.tv_nickname);
        tvSignature = findViewById(R.id.tv_signature);
        tvDiaryCount = findViewById(R.id.tv_diary_count);
        tvLikeCount = findViewById(R.id.tv_like_count);
        tvVisitCount = findViewById(R.id.tv_visit_count);
        tvDiaryStats = findViewById(R.id.tv_diary_stats);

        rvDiaries = findViewById(R.id.rv_diaries);
        layoutEmpty = findViewById(R.id.layout_empty);

        rvDiaries.setLayoutManager(new LinearLayoutManager(this));
        // The list does not scroll on its own here; paging is driven by scrollView's listener
        // instead of a RecyclerView scroll listener.
        rvDiaries.setNestedScrollingEnabled(false);
        diaryAdapter = new DiaryAdapter();
        rvDiaries.setAdapter(diaryAdapter);
    }

    private void initListeners() {
        ivBack.setOnClickListener(new UserHomeClickListener(this, 0));
        
        tvSendMessage.setOnClickListener(new UserHomeClickListener(this, 1));

        // 滚动加载
        scrollView.setOnScrollChangeListener(new MixedCallbackAdapter(this, 0));
    }

    // Entry points used by the listener classes.
    public static void handleSendMessageClick(UserHomeActivity activity, View view) {
        activity.onSendMessageClick(view);
    }

    public static void handleScrollChange(UserHomeActivity activity, NestedScrollView view, int scrollX, int scrollY,
            int oldScrollX, int oldScrollY) {
        activity.onScrollChange(view, scrollX, scrollY, oldScrollX, oldScrollY);
    }

    public static void handleBackClick(UserHomeActivity activity, View view) {
        activity.onBackClick(view);
    }

    private void onBackClick(View view) {
        finish();
    }

    private void onSendMessageClick(View view) {
        // Login is checked again at click time instead of relying on the button visibility set in
        // bindUser.
        if (!TokenManager.isLogin()) {
            Toast.makeText(this, R.string.please_login, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, SendMessageActivity.class);
        intent.putExtra("to_user_id", userId);
        startActivity(intent);
    }

    // Loads the next page once the scroll view reaches its bottom while scrolling down.
    private void onScrollChange(NestedScrollView view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // The child's height minus the viewport height is the largest possible scrollY. With
        // content of 2000 px and a viewport of 800 px, a downward scroll to 1200 or more loads the
        // next page. Upward scrolls and an empty scroll view never trigger it.
        if (scrollY > oldScrollY && view.getChildAt(0) != null
                && scrollY >= view.getChildAt(0).getMeasuredHeight() - view.getMeasuredHeight() && !isLoading && hasMore) {
            loadDiaries(false);
        }
    }

    private void loadUserInfo() {
        ApiClient.getService().getUserHome(userId).enqueue(new Callback<ApiResponse<User>>() {
            @Override
            public void onResponse(Call<ApiResponse<User>> call, Response<ApiResponse<User>> response) {
                // The reply can arrive after the screen is closed, when Glide refuses the activity.
                if (isDestroyed()) return;
                // An HTTP error or an empty body counts as a network error and closes the screen.
                if (response.isSuccessful() && response.body() != null) {
                    ApiResponse<User> apiResponse = response.body();
                    if (apiResponse.isSuccess() && apiResponse.data != null) {
                        // currentUser is set before loadDiaries so that updateDiaryStats, which
                        // runs when the first page arrives, can read its visit scope.
                        currentUser = apiResponse.data;
                        bindUser(apiResponse.data);
                        loadDiaries(true);
                    } else {
                        // An empty server message falls back to a generic text. A message
                        // containing either privacy keyword is replaced by a single privacy
                        // notice, and the screen closes in both cases.
                        String msg = TextUtils.isEmpty(apiResponse.msg) ? "加载失败" : apiResponse.msg;
                        if (msg.contains("仅自己可见") || msg.contains("隐私")) {
                            msg = "该用户设置了隐私权限，无法查看";
                        }
                        Toast.makeText(UserHomeActivity.this, msg, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                } else {
                    Toast.makeText(UserHomeActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                    finish();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<User>> call, Throwable t) {
                Toast.makeText(UserHomeActivity.this, "网络错误: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    private void bindUser(User user) {
        // Empty or null nickname and signature fields fall back to fixed placeholder texts. A
        // non-empty motto wins over the signature.
        tvNickname.setText(TextUtils.isEmpty(user.nickname) ? "心友" : user.nickname);
        
        // 优先使用 motto，如果不存在或为空，则使用 signature
        String displaySignature = TextUtils.isEmpty(user.motto) ? user.signature : user.motto;
        tvSignature.setText(TextUtils.isEmpty(displaySignature) ? "这个人很懒，什么都没留下" : displaySignature);
        
        // The viewer is the profile owner only when logged in with an id equal to userId. This
        // decides both the diary count shown and the send button's visibility.
        boolean isSelf = TokenManager.isLogin() && userId == TokenManager.getUserId();
        if (isSelf) {
            tvDiaryCount.setText(String.valueOf(user.diaryCount));
        } else {
            // Visitors see displayDiaryCount when it is positive, otherwise diaryCount. For
            // example, displayDiaryCount 0 with diaryCount 12 shows 12, while 5 with 12 shows 5.
            int displayCount = user.displayDiaryCount > 0 ? user.displayDiaryCount : user.diaryCount;
            tvDiaryCount.setText(String.valueOf(displayCount));
        }
        tvLikeCount.setText(String.valueOf(user.likeCount));
        tvVisitCount.setText(String.valueOf(user.visitCount));

        Glide.with(this).load(user.thumbnail)
                .apply(RequestOptions.circleCropTransform()).placeholder(R.drawable.ic_avatar_default).error(R.drawable.ic_avatar_default).into(ivAvatar);

        // 显示发消息按钮（非自己）
        if (TokenManager.isLogin() && !isSelf) {
            tvSendMessage.setVisibility(View.VISIBLE);
        } else {
            tvSendMessage.setVisibility(View.GONE);
        }
    }

    private void loadDiaries(boolean refresh) {
        // A refresh skips the hasMore check but not isLoading, so a refresh asked for while a page
        // is loading is dropped.
        if (isLoading || (!refresh && !hasMore)) return;
        isLoading = true;

        if (refresh) {
            // A refresh restarts at page 1 and turns paging back on. The old rows are cleared only
            // when the new first page arrives, so a failed refresh keeps the existing items.
            currentPage = 1;
            hasMore = true;
            progressBar.setVisibility(View.VISIBLE);
        }

        ApiClient.getService().getUserDiaries(userId, currentPage, PAGE_SIZE).enqueue(new Callback<ApiResponse<PageData<Diary>>>() {
            @Override
            public void onResponse(Call<ApiResponse<PageData<Diary>>> call, Response<ApiResponse<PageData<Diary>>> response) {
                // The flag is cleared before anything else, so every outcome, including an error
                // reply, allows the next load.
                isLoading = false;
                // Only a refresh showed the spinner, so only a refresh hides it; this callback
                // captures the refresh argument.
                if (refresh) {
                    progressBar.setVisibility(View.GONE);
                }

                if (response.isSuccessful() && response.body() != null) {
                    ApiResponse<PageData<Diary>> apiResponse = response.body();
                    if (apiResponse.isSuccess() && apiResponse.data != null) {
                        if (refresh) {
                            diaryList.clear();
                        }
                        // A null page list adds no rows but still updates hasMore, the page number
                        // and the stats.
                        if (apiResponse.data.list != null) {
                            diaryList.addAll(apiResponse.data.list);
                        }
                        hasMore = apiResponse.data.hasMore();
                        // After the last page the number stays put until a refresh resets it.
                        if (hasMore) currentPage++;
                        diaryAdapter.notifyDataSetChanged();
                        // The stats show the server's total, not the number of loaded rows: a
                        // total of 37 shows 37 even when only 10 rows are loaded.
                        updateDiaryStats(apiResponse.data.total);
                    }
                }

                // This runs for success and error replies alike, so the empty view matches
                // whatever diaryList holds afterwards.
                toggleEmpty();
            }

            @Override
            public void onFailure(Call<ApiResponse<PageData<Diary>>> call, Throwable t) {
                isLoading = false;
                if (refresh) {
                    progressBar.setVisibility(View.GONE);
                }
                toggleEmpty();
            }
        });
    }

    private void toggleEmpty() {
        layoutEmpty.setVisibility(diaryList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void updateDiaryStats(int shownCount) {
        // If the layout has no stats view, findViewById gave null and this method does nothing.
        if (tvDiaryStats == null) return;
        boolean isSelf = TokenManager.isLogin() && userId == TokenManager.getUserId();
        if (isSelf) {
            tvDiaryStats.setText(String.format("共 %d 篇", shownCount));
        } else {
            // Without a loaded profile the scope is 0, which getScopeLabel maps to the all-time
            // label.
            int visitScope = currentUser != null ? currentUser.visitScope : 0;
            String scopeStr = getScopeLabel(visitScope);
            tvDiaryStats.setText(String.format("%s · 展示 %d 篇", scopeStr, shownCount));
        }
    }

    private String getScopeLabel(int scope) {
        // Scopes 1 to 3 map to fixed recent-period labels; 0 and any other value give the all-time
        // label.
        switch (scope) {
            case 1:
                return "最近三天";
            case 2:
                return "最近半个月";
            case 3:
                return "最近一年";
            default:
                return "全部时间";
        }
    }

    public class DiaryAdapter extends RecyclerView.Adapter<DiaryAdapter.DiaryHolder> {

        /**
         * Only UserHomeActivity can create the adapter. As an inner class it reads the activity's
         * diaryList directly, so the item count and rows always follow that list.
         */
        private DiaryAdapter() {}

        @Override
        public DiaryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home_diary, parent, false);
            return new DiaryHolder(view);
        }

        @Override
        public void onBindViewHolder(DiaryHolder holder, int position) {
            Diary diary = diaryList.get(position);
            holder.bind(diary);
        }

        @Override
        public int getItemCount() {
            return diaryList.size();
        }

        public class DiaryHolder extends RecyclerView.ViewHolder {
            final TextView tvTitle;
            final TextView tvContent;
            final TextView tvDate;
            final TextView tvLike;

            public DiaryHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tv_title);
                tvContent = itemView.findViewById(R.id.tv_content);
                tvDate = itemView.findViewById(R.id.tv_date);
                tvLike = itemView.findViewById(R.id.tv_like);
            }

            public static void handleItemClick(DiaryHolder holder, Diary diary, View view) {
                holder.onItemClick(diary, view);
            }

            private void onItemClick(Diary diary, View view) {
                Intent intent = new Intent(itemView.getContext(), DiaryDetailActivity.class);
                intent.putExtra("diary_id", diary.diaryId);
                // The detail screen is started through the enclosing activity, with the diary's id
                // as its extra.
                UserHomeActivity.this.startActivity(intent);
            }

            public void bind(Diary diary) {
                tvTitle.setText(TextUtils.isEmpty(diary.title) ? "无标题" : diary.title);
                tvContent.setText(diary.content);
                tvDate.setText(diary.date);
                tvLike.setText(String.valueOf(diary.likeCount));

                // Each bind attaches a new listener with mode 1, which DiaryClickListener routes
                // to this holder type. Rebinding replaces the listener, so a recycled row opens
                // the diary it now shows.
                itemView.setOnClickListener(new DiaryClickListener(this, diary, 1));
            }
        }
    }
}
