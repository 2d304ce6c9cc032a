package com.pelritec.app.ui.diary;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 首页：三个标签（文章、日记、心友）共用一个下拉刷新的列表。
 */
public class HomeFragment extends Fragment {
    private static final int PAGE_SIZE = 20;

    private final TextView[] tabs = new TextView[3];
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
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
            tabs[i].setOnClickListener(new HomeFragmentClickListener(this, i));
        }
        swipeRefresh.setColorSchemeResources(R.color.primary);
        swipeRefresh.setOnRefreshListener(new RefreshListener(this, 0));
        selectTab(0);
        return view;
    }

    // Entry points used by the listener classes.
    public static void onFirstTabClick(HomeFragment fragment, View view) {
        fragment.selectTab(0);
    }

    public static void onSecondTabClick(HomeFragment fragment, View view) {
        fragment.selectTab(1);
    }

    public static void onThirdTabClick(HomeFragment fragment, View view) {
        fragment.selectTab(2);
    }

    public static void triggerLoadData(HomeFragment fragment) {
        fragment.loadData();
    }

    private void selectTab(int tab) {
        currentTab = tab;
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setTextColor(ContextCompat.getColor(requireContext(), i == tab ? R.color.primary : R.color.text_secondary));
        }
        swipeRefresh.setRefreshing(true);
        loadData();
    }

    private void loadData() {
        int tab = currentTab;
        if (tab == 0) {
            ApiClient.getService().getArticleList(1, PAGE_SIZE).enqueue(new PageCallback<Article>(tab) {
                @Override
                void show(List<Article> list) {
                    recyclerView.setAdapter(new ArticleAdapter(list));
                }
            });
        } else if (tab == 1) {
            ApiClient.getService().getPublicDiaryList(1, PAGE_SIZE).enqueue(new PageCallback<Diary>(tab) {
                @Override
                void show(List<Diary> list) {
                    recyclerView.setAdapter(new DiaryAdapter(list));
                }
            });
        } else {
            ApiClient.getService().getRecentUsers().enqueue(new Callback<ApiResponse<List<User>>>() {
                @Override
                public void onResponse(Call<ApiResponse<List<User>>> call, Response<ApiResponse<List<User>>> response) {
                    ApiResponse<List<User>> body = response.body();
                    if (done(tab, response.isSuccessful() && body != null ? body.isSuccess() : null, body == null ? null : body.msg)) {
                        recyclerView.setAdapter(new UserAdapter(body.data == null ? new ArrayList<>() : body.data));
                    }
                }

                @Override
                public void onFailure(Call<ApiResponse<List<User>>> call, Throwable t) {
                    done(tab, null, null);
                }
            });
        }
    }

    /**
     * Stops the spinner; true when the answer is a success for the tab still shown. success is
     * null for a network error.
     */
    private boolean done(int tab, Boolean success, String msg) {
        if (!isAdded()) return false;
        swipeRefresh.setRefreshing(false);
        if (success == null) {
            Toast.makeText(getContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
        } else if (!success) {
            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
        }
        return Boolean.TRUE.equals(success) && tab == currentTab;
    }

    private abstract class PageCallback<T> implements Callback<ApiResponse<PageData<T>>> {
        private final int tab;

        PageCallback(int tab) {
            this.tab = tab;
        }

        abstract void show(List<T> list);

        @Override
        public void onResponse(Call<ApiResponse<PageData<T>>> call, Response<ApiResponse<PageData<T>>> response) {
            ApiResponse<PageData<T>> body = response.body();
            if (done(tab, response.isSuccessful() && body != null ? body.isSuccess() : null, body == null ? null : body.msg)) {
                show(body.data == null || body.data.list == null ? new ArrayList<>() : body.data.list);
            }
        }

        @Override
        public void onFailure(Call<ApiResponse<PageData<T>>> call, Throwable t) {
            done(tab, null, null);
        }
    }

    private View row(ViewGroup parent, int layout) {
        return LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
    }

    public class ArticleAdapter extends RecyclerView.Adapter<ArticleAdapter.ArticleHolder> {
        private final List<Article> items;

        ArticleAdapter(List<Article> items) {
            this.items = items;
        }

        @NonNull
        @Override
        public ArticleHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ArticleHolder(row(parent, R.layout.item_home_diary));
        }

        @Override
        public void onBindViewHolder(@NonNull ArticleHolder holder, int position) {
            holder.bind(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public class ArticleHolder extends RecyclerView.ViewHolder {
            final TextView tvTitle, tvContent, tvDate, tvLike;

            ArticleHolder(View v) {
                super(v);
                tvTitle = v.findViewById(R.id.tv_title);
                tvContent = v.findViewById(R.id.tv_content);
                tvDate = v.findViewById(R.id.tv_date);
                tvLike = v.findViewById(R.id.tv_like);
            }

            void bind(Article a) {
                tvTitle.setText(a.title);
                tvContent.setText(a.desc);
                tvDate.setText(a.date);
                tvLike.setText(String.valueOf(a.likeCount));
                itemView.setOnClickListener(new ViewHolderClickListener(0, this, a));
            }

            public static void onArticleClick(ArticleHolder holder, Article article, View view) {
                Intent intent = new Intent(view.getContext(), ArticleDetailActivity.class);
                intent.putExtra(ArticleDetailActivity.EXTRA_ARTICLE_ID, article.articleId);
                holder.itemView.getContext().startActivity(intent);
            }
        }
    }

    public class DiaryAdapter extends RecyclerView.Adapter<DiaryAdapter.DiaryHolder> {
        private final List<Diary> items;

        DiaryAdapter(List<Diary> items) {
            this.items = items;
        }

        @NonNull
        @Override
        public DiaryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new DiaryHolder(row(parent, R.layout.item_home_diary));
        }

        @Override
        public void onBindViewHolder(@NonNull DiaryHolder holder, int position) {
            holder.bind(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public class DiaryHolder extends RecyclerView.ViewHolder {
            final TextView tvTitle, tvContent, tvDate, tvLike;

            DiaryHolder(View v) {
                super(v);
                tvTitle = v.findViewById(R.id.tv_title);
                tvContent = v.findViewById(R.id.tv_content);
                tvDate = v.findViewById(R.id.tv_date);
                tvLike = v.findViewById(R.id.tv_like);
            }

            void bind(Diary d) {
                tvTitle.setText(d.title);
                tvContent.setText(d.content);
                tvDate.setText(TextUtils.isEmpty(d.userNickname) ? d.date : d.userNickname + " · " + d.date);
                tvLike.setText(String.valueOf(d.likeCount));
                itemView.setOnClickListener(new ViewHolderClickListener(1, this, d));
            }

            public static void onDiaryClick(DiaryHolder holder, Diary diary, View view) {
                Intent intent = new Intent(view.getContext(), DiaryDetailActivity.class);
                intent.putExtra(DiaryDetailActivity.EXTRA_DIARY_ID, diary.diaryId);
                holder.itemView.getContext().startActivity(intent);
            }
        }
    }

    public class UserAdapter extends RecyclerView.Adapter<UserAdapter.UserHolder> {
        private final List<User> items;

        UserAdapter(List<User> items) {
            this.items = items;
        }

        @NonNull
        @Override
        public UserHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new UserHolder(row(parent, R.layout.item_moment_user));
        }

        @Override
        public void onBindViewHolder(@NonNull UserHolder holder, int position) {
            holder.bind(items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public class UserHolder extends RecyclerView.ViewHolder {
            final ImageView ivAvatar;
            final TextView tvNickname, tvSignature;

            UserHolder(View v) {
                super(v);
                ivAvatar = v.findViewById(R.id.iv_avatar);
                tvNickname = v.findViewById(R.id.tv_nickname);
                tvSignature = v.findViewById(R.id.tv_signature);
            }

            void bind(User u) {
                tvNickname.setText(u.nickname);
                tvSignature.setText(TextUtils.isEmpty(u.updateDate) ? u.motto : "最近更新 " + u.updateDate);
                Glide.with(itemView.getContext()).load(u.thumbnail).apply(RequestOptions.circleCropTransform())
                        .placeholder(R.drawable.ic_avatar_default).error(R.drawable.ic_avatar_default).into(ivAvatar);
                itemView.setOnClickListener(new ViewHolderClickListener(2, this, u));
            }

            public static void onUserClick(UserHolder holder, User user, View view) {
                Intent intent = new Intent(view.getContext(), UserHomeActivity.class);
                intent.putExtra(UserHomeActivity.EXTRA_USER_ID, user.userId);
                holder.itemView.getContext().startActivity(intent);
            }
        }
    }
}
