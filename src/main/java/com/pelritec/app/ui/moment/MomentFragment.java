/*
 * Shows a paged, swipe-refreshable list of users, either the general moment list or search results
 * for a keyword, in a one- or two-column layout. initViews wires the views, the listener classes
 * and a scroll watcher, then starts the first load. refreshData and loadMore both go through
 * loadData, whose callback replaces or appends rows in the shared userList and updates
 * currentPage, hasMore and isLoading. When a loaded page leaves free space on screen, a posted
 * check keeps fetching further pages. onUserClick opens a bottom detail dialog whose button opens
 * that user's home only when their privacy value is 2.
 */
package com.pelritec.app.ui.moment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;


import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.pelritec.app.R;
import com.pelritec.app.api.ApiClient;
import com.pelritec.app.api.ApiResponse;
import com.pelritec.app.model.PageData;
import com.pelritec.app.model.User;
import com.pelritec.app.ui.article.BottomSheetDialogPresenter;
import com.pelritec.app.ui.user.UserHomeActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import adapter.MomentAdapter;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import util.TextHelper;

import androidx.core.content.ContextCompat;

public class MomentFragment extends Fragment {

    /**
     * Number of items requested per page, passed to both endpoints.
     */
    private static final int PAGE_SIZE = 10;

    private SwipeRefreshLayout swipeRefresh;

    private RecyclerView recyclerView;

    private TextView tvHeader;

    private ImageView ivBack;

    private ImageView ivSearch;

    private ImageView ivViewMode;

    private MomentAdapter adapter;

    /**
     * The adapter is built on this list, so it is changed in place with clear and addAll and the
     * adapter is notified afterwards.
     */
    private final List<User> userList = new ArrayList<>();

    /**
     * 1-based number of the last requested page; loadMore raises it before the request, and a
     * failed load-more lowers it again.
     */
    private int currentPage = 1;

    /**
     * Set from loadData until the callback runs; the scroll watcher, auto-load check and
     * toggleViewMode skip loading while it is true, so one page request is active at a time.
     */
    private boolean isLoading = false;
    private Call<ApiResponse<PageData<User>>> pendingCall;  // the page request in flight

    /**
     * Taken from the server's page data after each successful load; a failure leaves it unchanged,
     * so scrolling can retry.
     */
    private boolean hasMore = true;

    /**
     * Empty means browse mode through getMomentList; any other value makes loadData call
     * searchUsers and the header show the search result.
     */
    private String searchKeyword = "";

    private boolean isGridMode = false; // 是否为双列模式

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_moment, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        swipeRefresh = view.findViewById(R.id.swipe_refresh);
        recyclerView = view.findViewById(R.id.recycler_view);
        tvHeader = view.findViewById(R.id.tv_header);
        ivSearch = view.findViewById(R.id.iv_search);
        ivBack = view.findViewById(R.id.iv_back);
        ivViewMode = view.findViewById(R.id.iv_view_mode);

        // 设置列表布局
        setListLayout();

        adapter = new MomentAdapter(userList);
        // The adapter gets its own RefreshListener; invoking it runs refreshData just like a
        // pull-down.
        adapter.refreshListener = new RefreshListener(this);
        recyclerView.setAdapter(adapter);

        // 下拉刷新
        swipeRefresh.setColorSchemeResources(R.color.primary);
        swipeRefresh.setOnRefreshListener(new RefreshListener(this));

        // 滚动监听 - 上滑加载
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls can reach the end of the list, so upward ones are ignored.
                if (dy > 0) {
                    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                    int totalItemCount = layoutManager.getItemCount();
                    int lastVisibleItemPosition = 0;

                    if (layoutManager instanceof LinearLayoutManager) {
                        lastVisibleItemPosition = ((LinearLayoutManager) layoutManager)
                                .findLastVisibleItemPosition();
                    } else if (layoutManager instanceof GridLayoutManager) {
                        lastVisibleItemPosition = ((GridLayoutManager) layoutManager)
                                .findLastVisibleItemPosition();
                    }

                    // Loads the next page once the last visible row is within three of the end,
                    // e.g. 20 items with row 17 visible gives 17 >= 17.
                    if (!isLoading && hasMore && lastVisibleItemPosition >= totalItemCount - 3) {
                        loadMore();
                    }
                }
            }
        });

        // 搜索按钮
        ivSearch.setOnClickListener(new ViewClickListener(this, 0));
        ivBack.setOnClickListener(new ViewClickListener(this, 1));
        ivViewMode.setOnClickListener(new ViewClickListener(this, 2));

        // 加载数据
        swipeRefresh.setRefreshing(true);
        refreshData();
    }

    // 供监听器类调用的静态入口
    public static void onViewModeClick(MomentFragment fragment, View view) {
        fragment.handleViewModeClick(view);
    }

    public static void onSearchConfirm(MomentFragment fragment, EditText etKeyword, Dialog dialog, View view) {
        fragment.handleSearchConfirm(etKeyword, dialog, view);
    }

    public static void onSearchCancel(Dialog dialog, View view) {
        handleSearchCancel(dialog, view);
    }

    public static void onRefreshRequested(MomentFragment fragment) {
        fragment.refreshData();
    }

    public static void onVisitHomeClick(MomentFragment fragment, Dialog dialog, User user, View view) {
        fragment.visitHome(dialog, user);
    }

    public static void onUserClick(MomentFragment fragment, User user) {
        fragment.showUserDetailDialog(user);
    }

    public static void onResetSearchClick(MomentFragment fragment, View view) {
        fragment.handleResetSearchClick(view);
    }

    /**
     * Reached from the Runnable posted by checkAutoLoadMore.
     */
    public static void onAutoLoadMoreCheck(MomentFragment fragment) {
        fragment.autoLoadMoreIfNeeded();
    }

    public static void onSearchClick(MomentFragment fragment, View view) {
        fragment.handleSearchClick(view);
    }

    private void handleSearchClick(View view) {
        showSearchDialog();
    }

    private void handleResetSearchClick(View view) {
        // Clearing the keyword returns loadData to the moment list; the header is rewritten by the
        // next successful response.
        searchKeyword = "";
        ivBack.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(true);
        refreshData();
    }

    private void handleViewModeClick(View view) {
        toggleViewMode();
    }

    private void handleSearchConfirm(EditText etKeyword, Dialog dialog, View view) {
        String keyword = TextHelper.getText(etKeyword);
        // An empty keyword only shows a toast and leaves the dialog open, so the current search
        // stays in effect.
        if (TextUtils.isEmpty(keyword)) {
            Toast.makeText(getContext(), "请输入搜索关键词", Toast.LENGTH_SHORT).show();
            return;
        }
        searchKeyword = keyword;
        dialog.dismiss();
        swipeRefresh.setRefreshing(true);
        refreshData();
    }

    private static void handleSearchCancel(Dialog dialog, View view) {
        dialog.dismiss();
    }

    private void refreshData() {
        // A page still on its way belongs to the old list or query, so it is cancelled.
        if (isLoading) pendingCall.cancel();
        // Restarting at page 1 with hasMore reset lets a refresh load again even after the
        // previous list ran out.
        currentPage = 1;
        hasMore = true;
        loadData(true);
    }

    private void loadMore() {
        // The page number moves before the request; e.g. a failed page 3 makes onFailure set it
        // back to 2, so the next scroll asks for page 3 again.
        currentPage++;
        loadData(false);
    }

    private void loadData(boolean isRefresh) {
        isLoading = true;

        // The endpoint is chosen from searchKeyword at request time, so a new keyword must be
        // stored before refreshData runs.
        if (TextUtils.isEmpty(searchKeyword)) {
            pendingCall = ApiClient.getService().getMomentList(currentPage, PAGE_SIZE);
            pendingCall.enqueue(createDataCallback(isRefresh));
        } else {
            pendingCall = ApiClient.getService().searchUsers(searchKeyword, currentPage, PAGE_SIZE);
            pendingCall.enqueue(createDataCallback(isRefresh));
        }
    }

    private Callback<ApiResponse<PageData<User>>> createDataCallback(boolean isRefresh) {
        return new Callback<ApiResponse<PageData<User>>>() {
            @Override
            public void onResponse(Call<ApiResponse<PageData<User>>> call,
                    Response<ApiResponse<PageData<User>>> response) {
                // Results that arrive after the fragment is detached are dropped, since getContext
                // and the views may no longer be usable.
                if (!isAdded())
                    return;

                isLoading = false;
                swipeRefresh.setRefreshing(false);

                if (response.isSuccessful() && response.body() != null) {
                    ApiResponse<PageData<User>> body = response.body();
                    if (body.isSuccess() && body.data != null) {
                        int total = body.data.total;

                        // Header text and the reset icon follow the current mode; total comes from
                        // the page data rather than from userList's size.
                        if (TextUtils.isEmpty(searchKeyword)) {
                            tvHeader.setText(String.format("只有隐私设置为\"所有人\"的用户才能被访问。%d位心友 · 支持初心日志", total));
                            ivBack.setVisibility(View.GONE);
                        } else {
                            tvHeader.setText(String.format("搜索 \"%s\" 找到 %d 位心友", searchKeyword, total));
                            ivBack.setVisibility(View.VISIBLE);
                        }

                        List<User> newList = body.data.list;

                        // A refresh replaces the rows, a load-more appends to them.
                        if (isRefresh) {
                            userList.clear();
                        }

                        // startPos is the size before appending, so 10 existing rows plus 10 new
                        // ones are reported as inserts at positions 10 to 19.
                        int startPos = userList.size();
                        if (newList != null && !newList.isEmpty()) {
                            userList.addAll(newList);

                            if (isRefresh) {
                                adapter.notifyDataSetChanged();
                            } else {
                                adapter.notifyItemRangeInserted(startPos, newList.size());
                            }
                        } else if (isRefresh) {
                            adapter.notifyDataSetChanged();
                        }

                        hasMore = body.data.hasMore();

                        // The end-of-list toast appears only for load-more, not when the first
                        // page is already the last.
                        if (!hasMore && !isRefresh) {
                            Toast.makeText(getContext(), "没有更多了", Toast.LENGTH_SHORT).show();
                        }

                        // When more pages exist, a check after layout fetches the next one if the
                        // rows do not yet fill the screen.
                        if (hasMore) {
                            checkAutoLoadMore();
                        }
                    } else {
                        // The request reached the server but was refused; the body's msg is shown
                        // instead of data.
                        Toast.makeText(getContext(), body.msg, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getContext(), "网络错误", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<PageData<User>>> call, Throwable t) {
                // A page cancelled by a refresh leaves the flags to that refresh.
                if (!isAdded() || call.isCanceled())
                    return;

                isLoading = false;
                swipeRefresh.setRefreshing(false);
                // Only load-more pages are rolled back; a refresh always restarts from page 1.
                if (!isRefresh && currentPage > 1) {
                    currentPage--;
                }
                Toast.makeText(getContext(), "网络错误: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        };
    }

    /**
     * 检查是否需要自动加载更多
     */
    private void checkAutoLoadMore() {
        // Does nothing until initViews has found the list.
        if (recyclerView == null)
            return;
        // Posting defers the check until the RecyclerView has handled the pending adapter update,
        // so canScrollVertically sees the new rows.
        recyclerView.post(() -> onAutoLoadMoreCheck(this));
    }

    private void autoLoadMoreIfNeeded() {
        // Loads more only when the list has been laid out (nonzero height) and cannot scroll
        // further down, i.e. every row fits on screen. Each successful page repeats this check, so
        // pages keep coming until the screen is filled or hasMore is false.
        if (isAdded() && !isLoading && hasMore && recyclerView.getHeight() != 0
                && !recyclerView.canScrollVertically(1)) {
            loadMore();
        }
    }

    private void toggleViewMode() {
        if (isGridMode) {
            setListLayout();
        } else {
            setGridLayout();
        }
        // The adapter is told the new mode and all rows are rebound so they pick it up.
        adapter.gridMode = isGridMode;
        adapter.notifyDataSetChanged();
        // Two columns show more rows per screen, so switching to grid can leave free space that
        // only an auto-load fills.
        if (isGridMode && hasMore && !isLoading) {
            checkAutoLoadMore();
        }
    }

    private void setGridLayout() {
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
        recyclerView.setLayoutManager(layoutManager);
        // The icon shows the layout a click will switch to, so grid mode shows the list icon.
        ivViewMode.setImageResource(R.drawable.ic_list);
        isGridMode = true;
    }

    private void setListLayout() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(),
                LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        ivViewMode.setImageResource(R.drawable.ic_grid);
        isGridMode = false;
    }

    private void showSearchDialog() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View dialogView = inflater.inflate(R.layout.dialog_search_user, null, false);
        Dialog dialog = new Dialog(getContext());
        dialog.setContentView(dialogView);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        EditText etKeyword = dialogView.findViewById(R.id.et_keyword);
        TextView btnSearch = dialogView.findViewById(R.id.btn_search);
        TextView btnCancel = dialogView.findViewById(R.id.btn_cancel);

        // Prefills the current keyword so an active search can be edited rather than retyped.
        if (!TextUtils.isEmpty(searchKeyword)) {
            etKeyword.setText(searchKeyword);
        }

        // Routed through DialogClickListener kind 1 to handleSearchConfirm, which dismisses the
        // dialog only for a non-empty keyword.
        btnSearch.setOnClickListener(new DialogClickListener(this, etKeyword, dialog));
        btnCancel.setOnClickListener(new BottomSheetDialogPresenter(dialog, 1));

        dialog.show();
    }

    private void showUserDetailDialog(User user) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View dialogView = inflater.inflate(R.layout.dialog_user_detail, null, false);

        Dialog dialog = new Dialog(getContext(), R.style.BottomDialogStyle);
        dialog.setContentView(dialogView);

        Window window = dialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);

        CircleImageView ivAvatar = dialogView.findViewById(R.id.iv_avatar);
        TextView tvNickname = dialogView.findViewById(R.id.tv_nickname);
        TextView tvSignature = dialogView.findViewById(R.id.tv_signature);
        TextView tvStatus = dialogView.findViewById(R.id.tv_status);
        TextView tvDiaryCount = dialogView.findViewById(R.id.tv_diary_count);
        TextView tvVisitCount = dialogView.findViewById(R.id.tv_visit_count);
        TextView tvLikeCount = dialogView.findViewById(R.id.tv_like_count);
        Button btnVisitHome = dialogView.findViewById(R.id.btn_visit_home);

        // A blank nickname falls back to a fixed label.
        tvNickname.setText(TextUtils.isEmpty(user.nickname) ? "心友" : user.nickname);

        // An empty signature falls back to motto, and when both are empty a fixed placeholder text
        // is shown.
        String signature = user.signature;
        if (TextUtils.isEmpty(signature)) {
            signature = user.motto;
        }
        tvSignature.setText(TextUtils.isEmpty(signature) ? "这个人很懒，什么都没留下" : signature);

        tvDiaryCount.setText(String.valueOf(user.diaryCount));
        tvVisitCount.setText(String.valueOf(user.visitCount));
        tvLikeCount.setText(String.valueOf(user.likeCount));

        Glide.with(this)
                .load(user.thumbnail)
                .apply(RequestOptions.circleCropTransform())
                .placeholder(R.color.bg_input)
                .into(ivAvatar);

        // Privacy 2 is treated as public here and in visitHome; any other value gets the private
        // tag and grey border.
        if (user.privacy == 2) {
            tvStatus.setText("公开");
            tvStatus.setBackgroundResource(R.drawable.bg_tag_primary);
            ivAvatar.setBorderColor(ContextCompat.getColor(getContext(), R.color.primary));
            ivAvatar.setBorderWidth(3);
        } else {
            tvStatus.setText("私密");
            tvStatus.setBackgroundResource(R.drawable.bg_tag_grey);
            ivAvatar.setBorderColor(ContextCompat.getColor(getContext(), R.color.text_hint));
            ivAvatar.setBorderWidth(3);
        }

        // The argument order (this, dialog, user, 0) puts the dialog in DialogClickListener.second
        // and the user in first, matching kind 0's casts.
        btnVisitHome.setOnClickListener(new DialogClickListener(this, dialog, user, 0));

        dialog.show();
    }

    private void visitHome(Dialog dialog, User user) {
        dialog.dismiss();
        // Only privacy 2 opens UserHomeActivity with the user's id under the user_id extra; other
        // users get a toast and no navigation.
        if (user.privacy == 2) {
            Intent intent = new Intent(getContext(), UserHomeActivity.class);
            intent.putExtra("user_id", user.userId);
            startActivity(intent);
        } else {
            Toast.makeText(getContext(), "该用户隐私设置了自己可见", Toast.LENGTH_SHORT).show();
        }
    }
}
