/*
 * Shows one of three lists (articles, public diaries or recent users) in a single RecyclerView
 * chosen by tab. Picking a tab records it in currentTab, colours the tabs, turns the spinner on
 * and sends the request for that tab; pull to refresh goes through triggerLoadData. Each request's
 * TabCallback remembers the tab it was sent for. On a good answer it swaps in a fresh adapter, but
 * only if that tab is still chosen. The three adapters share RowAdapter, which inflates one layout
 * per list and leaves holder creation and binding to each subclass.
 */
package com.pelritec.app.ui.diary;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.pelritec.app.R;
import com.pelritec.app.api.ApiClient;
import com.pelritec.app.api.ApiResponse;
import com.pelritec.app.model.Article;
import com.pelritec.app.model.Diary;
import com.pelritec.app.model.PageData;
import com.pelritec.app.model.User;
import com.pelritec.app.ui.article.ArticleDetailActivity;
import com.pelritec.app.ui.user.UserHomeActivity;

import adapter.MomentAdapter;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 首页：三个标签（文章、日记、心友）共用一个下拉刷新的列表。
 */
public class HomeFragment extends Fragment {
    /**
     * Only page 1 is ever requested for articles and diaries; this screen does no paging.
     */
    private static final int PAGE_SIZE = 20;

    /**
     * Indexes 0, 1 and 2 match the values of currentTab and the branches of loadData.
     */
    private final TextView[] tabs = new TextView[3];
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    /**
     * Read by loadData to pick the request, and by each TabCallback when it is built and when
     * answered, to drop stale answers.
     */
    private int currentTab = 0;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        tabs[0] = view.findViewById(R.id.tv_tab_article);
        tabs[1] = view.findViewById(R.id.tv_tab_diary);
        tabs[2] = view.findViewById(R.id.tv_tab_user);
        swipeRefresh = view.findViewById(R.id.swipe_refresh);
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        for (int i = 0; i < tabs.length; i++) {
            // Each tab gets a listener carrying this fragment and the tab's own index.
            tabs[i].setOnClickListener(new HomeFragmentClickListener(this, i));
        }
        swipeRefresh.setColorSchemeResources(R.color.primary);
        swipeRefresh.setOnRefreshListener(new RefreshListener(this, 0));
        // Tab 0 is chosen at start, which also sends the first request.
        selectTab(0);
        return view;
    }

    // Entry points used by the listener classes.
    public static void onArticleTabClick(HomeFragment fragment, View view) {
        fragment.selectTab(0);
    }

    public static void onDiaryTabClick(HomeFragment fragment, View view) {
        fragment.selectTab(1);
    }

    public static void onUserTabClick(HomeFragment fragment, View view) {
        fragment.selectTab(2);
    }

    /**
     * Gives outside listener classes a way to reload whichever tab is current, since loadData is
     * private.
     */
    public static void triggerLoadData(HomeFragment fragment) {
        fragment.loadData();
    }

    private void selectTab(int tab) {
        currentTab = tab;
        for (int i = 0; i < tabs.length; i++) {
            // requireContext throws if the fragment is not attached, so this runs only while it is
            // attached.
            tabs[i].setTextColor(ContextCompat.getColor(requireContext(), i == tab ? R.color.primary : R.color.text_secondary));
        }
        // Turned on here for the tab load; a user's pull to refresh turns the spinner on by
        // itself.
        swipeRefresh.setRefreshing(true);
        loadData();
    }

    /**
     * Runs for both tab changes and refreshes. Each branch builds a new adapter from the answer
     * instead of updating the old one.
     */
    private void loadData() {
        if (currentTab == 0) {
            ApiClient.getService().getArticleList(1, PAGE_SIZE).enqueue(new TabCallback<PageData<Article>>() {
                @Override
                void show(PageData<Article> page) {
                    // A missing list becomes an empty one so that getItemCount can read it.
                    recyclerView.setAdapter(new ArticleAdapter(page.list == null ? new ArrayList<>() : page.list));
                }
            });
        } else if (currentTab == 1) {
            ApiClient.getService().getPublicDiaryList(1, PAGE_SIZE).enqueue(new TabCallback<PageData<Diary>>() {
                @Override
                void show(PageData<Diary> page) {
                    recyclerView.setAdapter(new DiaryAdapter(page.list == null ? new ArrayList<>() : page.list));
                }
            });
        } else {
            ApiClient.getService().getRecentUsers().enqueue(new TabCallback<List<User>>() {
                @Override
                void show(List<User> users) {
                    // Users come as a plain list with no page wrapper; TabCallback calls show only
                    // with non-null data.
                    recyclerView.setAdapter(new UserAdapter(users));
                }
            });
        }
    }

    /**
     * Stops the spinner and shows the answer, unless another tab was chosen meanwhile; a refusal
     * or a network error is told in a toast.
     */
    private abstract class TabCallback<D> implements Callback<ApiResponse<D>> {
        /**
         * Set when loadData creates the callback, so it holds the tab the request was sent for.
         * Example: tap Diary, then Article at once; the diary answer sees tab 1 against currentTab
         * 0 and is not shown.
         */
        private final int tab = currentTab;

        abstract void show(D data);

        @Override
        public void onResponse(Call<ApiResponse<D>> call, Response<ApiResponse<D>> response) {
            // Skips an answer that arrives after the fragment has left its activity, when
            // getContext would be null.
            if (!isAdded()) return;
            swipeRefresh.setRefreshing(false);
            ApiResponse<D> body = response.body();
            if (!response.isSuccessful() || body == null) {
                Toast.makeText(getContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
            } else if (!body.isSuccess()) {
                Toast.makeText(getContext(), body.msg, Toast.LENGTH_SHORT).show();
            } else if (body.data != null && tab == currentTab) {
                show(body.data);
            }
        }

        @Override
        public void onFailure(Call<ApiResponse<D>> call, Throwable t) {
            if (!isAdded()) return;
            swipeRefresh.setRefreshing(false);
            Toast.makeText(getContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
        }
    }

    /** A list of items shown in rows of one layout, each bound by its holder. */
    abstract static class RowAdapter<T, H extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<H> {
        private final List<T> items;
        private final int layout;

        /**
         * Keeps the given list itself; getItemCount and onBindViewHolder read it directly.
         */
        RowAdapter(List<T> items, int layout) {
            this.items = items;
            this.layout = layout;
        }

        /**
         * Called once per new row view, while bind runs on every rebind, so per-item state such as
         * click listeners belongs in bind.
         */
        abstract H holder(View row);

        abstract void bind(H holder, T item);

        @NonNull
        @Override
        public H onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return holder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull H holder, int position) {
            bind(holder, items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Reuses item_home_diary and the DiarySearchAdapter row holder fields for articles, with desc
     * in the content slot.
     */
    public static class ArticleAdapter extends RowAdapter<Article, ArticleAdapter.ArticleHolder> {
        ArticleAdapter(List<Article> items) {
            super(items, R.layout.item_home_diary);
        }

        @Override
        ArticleHolder holder(View row) {
            return new ArticleHolder(row);
        }

        @Override
        void bind(ArticleHolder holder, Article a) {
            holder.tvTitle.setText(a.title);
            holder.tvContent.setText(a.desc);
            holder.tvDate.setText(a.date);
            holder.tvLike.setText(String.valueOf(a.likeCount));
            // The listener gets kind 0 with the holder and the article; the diary and user
            // adapters pass 1 and 2.
            holder.itemView.setOnClickListener(new ViewHolderClickListener(0, holder, a));
        }

        public static class ArticleHolder extends DiarySearchAdapter.Holder {
            ArticleHolder(View v) {
                super(v);
            }

            /**
             * Starts the detail screen from the row's context, with the article id as the only
             * extra.
             */
            public static void onArticleClick(ArticleHolder holder, Article article, View view) {
                Intent intent = new Intent(view.getContext(), ArticleDetailActivity.class);
                intent.putExtra(ArticleDetailActivity.EXTRA_ARTICLE_ID, article.articleId);
                holder.itemView.getContext().startActivity(intent);
            }
        }
    }

    public static class DiaryAdapter extends RowAdapter<Diary, DiaryAdapter.DiaryHolder> {
        DiaryAdapter(List<Diary> items) {
            super(items, R.layout.item_home_diary);
        }

        @Override
        DiaryHolder holder(View row) {
            return new DiaryHolder(row);
        }

        @Override
        void bind(DiaryHolder holder, Diary d) {
            holder.tvTitle.setText(d.title);
            holder.tvContent.setText(d.content);
            // Puts the author's nickname first when there is one; e.g. nickname N and date D give
            // "N · D", otherwise just "D".
            holder.tvDate.setText(TextUtils.isEmpty(d.userNickname) ? d.date : d.userNickname + " · " + d.date);
            holder.tvLike.setText(String.valueOf(d.likeCount));
            holder.itemView.setOnClickListener(new ViewHolderClickListener(1, holder, d));
        }

        public static class DiaryHolder extends DiarySearchAdapter.Holder {
            DiaryHolder(View v) {
                super(v);
            }

            public static void onDiaryClick(DiaryHolder holder, Diary diary, View view) {
                Intent intent = new Intent(view.getContext(), DiaryDetailActivity.class);
                intent.putExtra(DiaryDetailActivity.EXTRA_DIARY_ID, diary.diaryId);
                holder.itemView.getContext().startActivity(intent);
            }
        }
    }

    public static class UserAdapter extends RowAdapter<User, UserAdapter.UserHolder> {
        UserAdapter(List<User> items) {
            // Uses the Moment tab's row layout, whose ids match those MomentAdapter.UserHolder
            // looks up.
            super(items, R.layout.item_moment_user);
        }

        @Override
        UserHolder holder(View row) {
            return new UserHolder(row);
        }

        @Override
        void bind(UserHolder holder, User u) {
            // Unlike MomentAdapter, the nickname is shown as given, with no fallback text.
            holder.tvNickname.setText(u.nickname);
            // The second line shows the last update date when the user has one, and the motto
            // otherwise.
            holder.tvSignature.setText(TextUtils.isEmpty(u.updateDate) ? u.motto : "最近更新 " + u.updateDate);
            Glide.with(holder.itemView.getContext()).load(u.thumbnail).apply(RequestOptions.circleCropTransform())
                    .placeholder(R.drawable.ic_avatar_default).error(R.drawable.ic_avatar_default).into(holder.ivAvatar);
            holder.itemView.setOnClickListener(new ViewHolderClickListener(2, holder, u));
        }

        public static class UserHolder extends MomentAdapter.UserHolder {
            UserHolder(View v) {
                super(v);
            }

            /**
             * Opens the user's home screen with the user id as the only extra.
             */
            public static void onUserClick(UserHolder holder, User user, View view) {
                Intent intent = new Intent(view.getContext(), UserHomeActivity.class);
                intent.putExtra(UserHomeActivity.EXTRA_USER_ID, user.userId);
                holder.itemView.getContext().startActivity(intent);
            }
        }
    }
}
