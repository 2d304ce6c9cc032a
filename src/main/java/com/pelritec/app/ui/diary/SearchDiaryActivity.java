/*
 * Searches diaries by keyword and shows the results in a single list. The search button's listener
 * calls handleSearchClick, which leads to doSearch. The reply refills diaryList, the same list
 * object the DiarySearchAdapter was given, and notifyDataSetChanged redraws it. Only the first
 * page of results is requested.
 */
package com.pelritec.app.ui.diary;

import util.TextHelper;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelritec.app.R;
import com.pelritec.app.api.ApiClient;
import com.pelritec.app.api.ApiResponse;
import com.pelritec.app.model.Diary;
import com.pelritec.app.model.PageData;

import base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 日记搜索Activity
 */
public class SearchDiaryActivity extends BaseActivity {
    private final List<Diary> diaryList = new ArrayList<>();
    private EditText etKeyword;
    private RecyclerView recyclerView;
    private DiarySearchAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_diary);

        etKeyword = findViewById(R.id.et_keyword);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new DiarySearchAdapter(diaryList);
        recyclerView.setAdapter(adapter);

        // Kind 2 falls through to ActionClickListener's default branch, which calls
        // handleSearchClick.
        findViewById(R.id.btn_search).setOnClickListener(new ActionClickListener(2, this));
    }

    public static void handleSearchClick(SearchDiaryActivity activity, View view) {
        activity.onSearchClick(view);
    }

    private void onSearchClick(View view) {
        doSearch();
    }

    private void doSearch() {
        String keyword = TextHelper.getText(etKeyword);
        // An empty keyword is rejected here and no request is made.
        if (TextUtils.isEmpty(keyword)) {
            Toast.makeText(this, "请输入搜索关键词", Toast.LENGTH_SHORT).show();
            return;
        }

        // Always asks for page 1, with an empty string as the second argument; results are not
        // paged.
        Call<ApiResponse<PageData<Diary>>> call = ApiClient.getService().searchDiary(keyword, "", 1);
        call.enqueue(new Callback<ApiResponse<PageData<Diary>>>() {
            @Override
            public void onResponse(@NonNull Call<ApiResponse<PageData<Diary>>> call, @NonNull Response<ApiResponse<PageData<Diary>>> response) {
                // The list is cleared only on a successful reply, so an error reply leaves the
                // previous results on screen with no message.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    diaryList.clear();
                    if (response.body().data != null && response.body().data.list != null) {
                        diaryList.addAll(response.body().data.list);
                    }
                    adapter.notifyDataSetChanged();
                    // The toast comes after the adapter update, so an empty result also clears the
                    // old rows.
                    if (diaryList.isEmpty()) {
                        Toast.makeText(SearchDiaryActivity.this, "未找到相关日记", Toast.LENGTH_SHORT).show();
                    }
                }
            }
            @Override
            public void onFailure(@NonNull Call<ApiResponse<PageData<Diary>>> call, @NonNull Throwable t) {
                Toast.makeText(SearchDiaryActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
