/*
 * Shows the public diary feed as a paged list with pull-to-refresh and load-on-scroll. initViews
 * wires the swipe, scroll and write-button listeners and starts the first refresh. refreshData and
 * loadMore both go through loadData, which shares currentPage, isLoading and hasMore with the
 * scroll listener so it does not start a second page while one is in flight. Loaded diaries pile
 * up in diaryList, which the inner DiaryAdapter reads directly, mixing in ad rows at a fixed
 * interval when ads are enabled. Row and avatar taps open the diary detail or the author's home
 * screen.
 */
package com.pelritec.app.ui.diary;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.pelritec.app.R;
import com.pelritec.app.api.ApiClient;
import com.pelritec.app.api.ApiResponse;
import com.pelritec.app.api.TokenManager;
import com.pelritec.app.manager.AdConfigManager;
import com.pelritec.app.model.Diary;
import com.pelritec.app.model.PageData;
import com.pelritec.app.ui.user.UserHomeActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 公共日记Fragment
 * 列表展示公共日记，支持下拉刷新、上拉加载
 */
public class PublicDiaryFragment extends Fragment {
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private DiaryAdapter adapter;
    /**
     * Backing list shared with DiaryAdapter; it is cleared only on a successful refresh and grows
     * by one page per successful load.
     */
    private final List<Diary> diaryList = new ArrayList<>();
    /**
     * Last page requested by loadMore; a refresh always asks for page 1 and sets this back to 1 on
     * success.
     */
    private int currentPage = 1;
    private static final int PAGE_SIZE = 10;
    /**
     * Set when a request is sent and cleared when its reply or failure is handled; the scroll
     * listener will not page while it is set.
     */
    private boolean isLoading = false;
    /**
     * Taken from the server's page data after each successful load; reset to true on refresh so
     * paging can resume after the end was reached.
     */
    private boolean hasMore = true;
    private TextView tvHeader;
    /**
     * Total count reported by the server, shown in the header text.
     */
    private int totalCount = 0;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_public_diary, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        tvHeader = view.findViewById(R.id.tv_header);
        swipeRefresh = view.findViewById(R.id.swipe_refresh);
        recyclerView = view.findViewById(R.id.recycler_view);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new DiaryAdapter();
        recyclerView.setAdapter(adapter);

        swipeRefresh.setColorSchemeResources(R.color.primary);
        // Kind 1 makes RefreshListener call handleRefresh on this fragment.
        swipeRefresh.setOnRefreshListener(new RefreshListener(this, 1));

        // Kind 1 routes the write button to handleWriteClick with this fragment.
        view.findViewById(R.id.fab_write).setOnClickListener(new ActionClickListener(1, this));

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                // Only downward scrolls can trigger paging; upward scrolls and zero-delta
                // callbacks are ignored.
                if (dy <= 0) return;
                LinearLayoutManager lm = (LinearLayoutManager) rv.getLayoutManager();
                if (lm == null) return;
                int lastVisible = lm.findLastVisibleItemPosition();
                int total = lm.getItemCount();
                // Loads the next page once the last visible row is within two of the end; with 10
                // rows, seeing position 8 triggers it. The count comes from the adapter, so it
                // includes ad rows.
                if (!isLoading && hasMore && lastVisible >= total - 2) {
                    loadMore();
                }
            }
        });

        // setRefreshing does not fire the refresh listener, so the spinner is shown here and the
        // first load is started directly.
        swipeRefresh.setRefreshing(true);
        refreshData();
    }

    public static void handleWriteClick(PublicDiaryFragment fragment, View view) {
        fragment.openWriteDiary(view);
    }

    public static void handleRefresh(PublicDiaryFragment fragment) {
        fragment.refreshData();
    }

    private void openWriteDiary(View view) {
        // Guests get a toast instead of the write screen.
        if (!TokenManager.isLogin()) {
            Toast.makeText(getContext(), "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        startActivity(new Intent(getContext(), WriteDiaryActivity.class));
    }

    private void refreshData() {
        hasMore = true;
        loadData(true);
    }

    private void loadMore() {
        // Advanced before the request. A failed request steps it back so the next scroll asks for
        // the same page again.
        currentPage++;
        loadData(false);
    }

    private void loadData(boolean refresh) {
        isLoading = true;
        // A refresh requests page 1 without touching currentPage, so if it fails the previous
        // paging position stays valid.
        Call<ApiResponse<PageData<Diary>>> call = ApiClient.getService().getPublicDiaryList(refresh ? 1 : currentPage, PAGE_SIZE);
        call.enqueue(new Callback<ApiResponse<PageData<Diary>>>() {
            @Override
            public void onResponse(@NonNull Call<ApiResponse<PageData<Diary>>> call, @NonNull Response<ApiResponse<PageData<Diary>>> response) {
                // Drops the reply once the fragment is no longer attached, before any view or
                // getContext() use.
                if (!isAdded()) return;
                isLoading = false;
                swipeRefresh.setRefreshing(false);
                if (response.isSuccessful() && response.body() != null) {
                    ApiResponse<PageData<Diary>> body = response.body();
                    if (body.isSuccess() && body.data != null) {
                        // The header count is updated from every successful page, not only the
                        // first.
                        totalCount = body.data.total;
                        updateHeader();
                        List<Diary> list = body.data.list;
                        if (refresh) {
                            // Cleared and set back to page 1 only after a successful reply, so a
                            // failed refresh keeps the old list on screen and its paging.
                            currentPage = 1;
                            diaryList.clear();
                        }
                        // An empty or missing list still counts as success; hasMore below decides
                        // whether paging stops.
                        if (list != null && !list.isEmpty()) {
                            diaryList.addAll(list);
                        }
                        // The server's flag, not the page size, decides whether scrolling loads
                        // further pages.
                        hasMore = body.data.hasMore();
                        // A full rebind is needed because ad positions are derived from the list
                        // size and shift as it grows.
                        adapter.notifyDataSetChanged();
                    } else {
                        // A server-side error gives the page number back for paging requests, as a
                        // network failure does.
                        if (!refresh && currentPage > 1) currentPage--;
                        Toast.makeText(getContext(), body.msg, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (!refresh && currentPage > 1) currentPage--;
                    Toast.makeText(getContext(), "网络错误", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<ApiResponse<PageData<Diary>>> call, @NonNull Throwable t) {
                if (!isAdded()) return;
                isLoading = false;
                swipeRefresh.setRefreshing(false);
                // A refresh leaves the page alone, and this never steps below page 1.
                if (!refresh && currentPage > 1) currentPage--;
                Toast.makeText(getContext(), "网络错误: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void updateHeader() {
        if (tvHeader != null) {
            // The header string resource takes the total as its format argument.
            tvHeader.setText(String.format(getString(R.string.public_diary_header), totalCount));
        }
    }

    /**
     * Reads diaryList from the fragment directly and, when ads are enabled, inserts one ad row
     * after every interval diaries.
     */
    public class DiaryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int VIEW_TYPE_DIARY = 0;
        private static final int VIEW_TYPE_AD = 1;

        private DiaryAdapter() {}

        private boolean isAdEnabled() {
            return AdConfigManager.getInstance().isAdAppDiaryEnabled();
        }

        private int getAdInterval() {
            int interval = AdConfigManager.getInstance().getAdInterval();
            // A zero or negative configured interval falls back to one ad per five diaries.
            return interval > 0 ? interval : 5;
        }

        @Override
        public int getItemCount() {
            if (!isAdEnabled()) return diaryList.size();
            int interval = getAdInterval();
            // Ads sit only between diaries, never as the last row: with interval 5, 5 diaries give
            // 0 ads, 6 give 1 and 11 give 2, for 13 rows with ads at positions 5 and 11.
            int adCount = diaryList.size() > interval ? (diaryList.size() - 1) / interval : 0;
            return diaryList.size() + adCount;
        }

        @Override
        public int getItemViewType(int position) {
            if (!isAdEnabled()) return VIEW_TYPE_DIARY;
            int interval = getAdInterval();
            // Every (interval+1)th position is an ad; with interval 5 that is positions 5, 11, 17.
            return (position + 1) % (interval + 1) == 0 ? VIEW_TYPE_AD : VIEW_TYPE_DIARY;
        }

        private Diary getDiaryByPosition(int position) {
            if (!isAdEnabled()) return diaryList.get(position);
            // Subtracts the ads above this row: position 12 with interval 5 has 12/6 = 2 ads
            // before it, so it shows diaryList[10].
            int adCount = position / (getAdInterval() + 1);
            return diaryList.get(position - adCount);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_AD) {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_ad, parent, false);
                return new AdHolder(v);
            }
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_public_diary, parent, false);
            return new DiaryHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Dispatches on the same rule as getItemViewType, so the holder cast matches the
            // layout inflated in onCreateViewHolder.
            if (getItemViewType(position) == VIEW_TYPE_AD) {
                AdHolder adHolder = (AdHolder) holder;
                adHolder.bind();
            } else {
                DiaryHolder diaryHolder = (DiaryHolder) holder;
                Diary diary = getDiaryByPosition(position);
                diaryHolder.bind(diary);
            }
        }

        /** 广告ViewHolder */
        public class AdHolder extends RecyclerView.ViewHolder {
            final View adView;

            public AdHolder(@NonNull View itemView) {
                super(itemView);
                adView = itemView.findViewById(R.id.ad_view);
            }

            public void bind() {
            }
        }

        public class DiaryHolder extends RecyclerView.ViewHolder {
            final TextView tvTitle;
            final TextView tvContent;
            final TextView tvDate;
            final TextView tvNickname;
            final TextView tvLikeCount;
            final CircleImageView ivAvatar;

            public DiaryHolder(@NonNull View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tv_title);
                tvContent = itemView.findViewById(R.id.tv_content);
                tvDate = itemView.findViewById(R.id.tv_date);
                tvNickname = itemView.findViewById(R.id.tv_nickname);
                tvLikeCount = itemView.findViewById(R.id.tv_like_count);
                ivAvatar = itemView.findViewById(R.id.iv_avatar);
            }

            public void bind(Diary diary) {
                tvTitle.setText(diary.title);
                tvContent.setText(diary.content);
                tvDate.setText(diary.date);
                tvNickname.setText(diary.userNickname);
                tvLikeCount.setText(String.valueOf(diary.likeCount));

                // getContext() belongs to the fragment and is null once it is detached, in which
                // case the avatar load is skipped.
                if (getContext() != null) {
                    Glide.with(getContext())
                            .load(diary.userThumbnail)
                            .placeholder(R.drawable.ic_avatar_default)
                            .error(R.drawable.ic_avatar_default)
                            .into(ivAvatar);
                }

                // Listeners are recreated on every bind so a recycled row always carries the diary
                // it now shows; the row uses kind 0 and the avatar kind 1.
                itemView.setOnClickListener(new DiaryHolderClickListener(this, diary, 0));
                ivAvatar.setOnClickListener(new DiaryHolderClickListener(this, diary, 1));
            }

            /**
             * Static entry points used by DiaryHolderClickListener.
             */
            public static void onDiaryClick(DiaryHolder holder, Diary diary, View view) {
                holder.openDetail(diary, view);
            }

            public static void onAvatarClick(DiaryHolder holder, Diary diary, View view) {
                holder.openUserHome(diary, view);
            }

            private void openDetail(Diary diary, View view) {
                Intent intent = new Intent(getContext(), DiaryDetailActivity.class);
                // The detail screen receives only the diary id, under the key diary_id.
                intent.putExtra("diary_id", diary.diaryId);
                startActivity(intent);
            }

            private void openUserHome(Diary diary, View view) {
                Intent intent = new Intent(getContext(), UserHomeActivity.class);
                // The user home screen receives the author's id under the key user_id.
                intent.putExtra("user_id", diary.userId);
                startActivity(intent);
            }
        }
    }
}
