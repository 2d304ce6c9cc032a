/*
 * Shows articles in a paged list that grows as the user scrolls. The first page loads when the
 * view is built and on every pull to refresh, and the scroll listener asks for the next page near
 * the end. currentPage, isLoading and hasMore are shared between the scroll listener and the
 * request callbacks. Answers are added to articleList, which the inner adapter reads, and a row
 * tap opens the article detail by id.
 */
package com.pelritec.app.ui.article;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelritec.app.R;
import com.pelritec.app.api.ApiClient;
import com.pelritec.app.api.ApiResponse;
import com.pelritec.app.model.Article;
import com.pelritec.app.model.PageData;
import com.pelritec.app.ui.diary.DiarySearchAdapter;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 文章Fragment：分页列表，下拉刷新、上拉加载，点击打开文章详情。
 */
public class ArticleFragment extends Fragment {
    private static final int PAGE_SIZE = 10;

    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private ArticleAdapter adapter;
    private final List<Article> articleList = new ArrayList<>();
    private int currentPage = 1;
    /**
     * Set when a request starts and cleared in both callbacks. Only the scroll listener checks it,
     * to avoid asking again while a page is out.
     */
    private boolean isLoading = false;
    /**
     * Taken from PageData.hasMore after each good answer. With page 2, page size 10 and total 25,
     * 20 < 25 keeps it true; page 3 gives 30 < 25, which is false.
     */
    private boolean hasMore = true;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_article, container, false);
        swipeRefresh = view.findViewById(R.id.swipe_refresh);
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new ArticleAdapter();
        recyclerView.setAdapter(adapter);

        swipeRefresh.setColorSchemeResources(R.color.primary);
        swipeRefresh.setOnRefreshListener(this::refreshData);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                // Only downward scrolls (dy > 0) can load more; upward scrolls and layout passes
                // report dy <= 0.
                if (dy <= 0) return;
                LinearLayoutManager lm = (LinearLayoutManager) rv.getLayoutManager();
                // Loads when the last visible row is one of the final two; e.g. with 10 rows, at
                // position 8 or 9.
                if (!isLoading && hasMore && lm.findLastVisibleItemPosition() >= lm.getItemCount() - 2) {
                    // The page moves before the request, since loadData sends currentPage;
                    // onFailure steps it back.
                    currentPage++;
                    loadData(false);
                }
            }
        });

        // setRefreshing does not call the refresh listener, so the spinner is turned on here and
        // refreshData is called directly.
        swipeRefresh.setRefreshing(true);
        refreshData();
        return view;
    }

    private void refreshData() {
        // Resets paging so that page 1 of the answer replaces the list instead of being appended
        // to it.
        currentPage = 1;
        hasMore = true;
        loadData(true);
    }

    /**
     * refresh tells the callback to clear articleList before adding, and tells onFailure to leave
     * currentPage alone.
     */
    private void loadData(boolean refresh) {
        isLoading = true;
        ApiClient.getService().getArticleList(currentPage, PAGE_SIZE).enqueue(new Callback<ApiResponse<PageData<Article>>>() {
            @Override
            public void onResponse(@NonNull Call<ApiResponse<PageData<Article>>> call, @NonNull Response<ApiResponse<PageData<Article>>> response) {
                // The answer may come after the fragment has left its activity. Then getContext is
                // null and the views belong to a gone layout, so nothing is touched.
                if (!isAdded()) return;
                isLoading = false;
                // Stopped whatever the outcome, including after a scroll load that never started
                // the spinner.
                swipeRefresh.setRefreshing(false);
                ApiResponse<PageData<Article>> body = response.body();
                if (!response.isSuccessful() || body == null) {
                    Toast.makeText(getContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
                } else if (body.isSuccess() && body.data != null) {
                    // Cleared only once a good answer is in hand, so a failed refresh keeps the
                    // old rows.
                    if (refresh) articleList.clear();
                    if (body.data.list != null) articleList.addAll(body.data.list);
                    hasMore = body.data.hasMore();
                    adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(getContext(), body.msg, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<ApiResponse<PageData<Article>>> call, @NonNull Throwable t) {
                if (!isAdded()) return;
                isLoading = false;
                swipeRefresh.setRefreshing(false);
                // Undoes the scroll listener's increment, so the same page is asked for again next
                // time.
                if (!refresh && currentPage > 1) currentPage--;
                Toast.makeText(getContext(), "网络错误: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Reuses the diary row layout and DiarySearchAdapter.Holder. It reads the fragment's
     * articleList directly, so the fragment must notify it after each change.
     */
    private class ArticleAdapter extends RecyclerView.Adapter<DiarySearchAdapter.Holder> {
        @NonNull
        @Override
        public DiarySearchAdapter.Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new DiarySearchAdapter.Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home_diary, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull DiarySearchAdapter.Holder holder, int position) {
            Article a = articleList.get(position);
            holder.tvTitle.setText(a.title);
            holder.tvContent.setText(a.desc);
            holder.tvDate.setText(a.date);
            holder.tvLike.setText(String.valueOf(a.likeCount));
            holder.itemView.setOnClickListener(v -> {
                Intent intent = new Intent(getContext(), ArticleDetailActivity.class);
                intent.putExtra(ArticleDetailActivity.EXTRA_ARTICLE_ID, a.articleId);
                startActivity(intent);
            });
        }

        @Override
        public int getItemCount() {
            return articleList.size();
        }
    }
}
