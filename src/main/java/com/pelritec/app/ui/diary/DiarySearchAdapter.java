/*
 * Binds a list of diaries owned by the caller to item_home_diary rows; tapping a row opens
 * DiaryDetailActivity with that diary's id. Its Holder is also the row holder that the article and
 * diary lists in this code extend or reuse.
 */
package com.pelritec.app.ui.diary;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelritec.app.R;
import com.pelritec.app.model.Diary;

import java.util.List;

/**
 * The result list of SearchDiaryActivity, over the list it is given; a row opens the diary.
 */
public class DiarySearchAdapter extends RecyclerView.Adapter<DiarySearchAdapter.Holder> {
    private final List<Diary> diaries;

    public DiarySearchAdapter(List<Diary> diaries) {
        this.diaries = diaries;
    }

    /** Static entry point used by ActionClickListener. */
    public static void handleItemClick(Diary diary, View view) {
        // Builds and starts the intent from the tapped view's context, so it needs no reference to
        // the adapter.
        Intent intent = new Intent(view.getContext(), DiaryDetailActivity.class);
        intent.putExtra(DiaryDetailActivity.EXTRA_DIARY_ID, diary.diaryId);
        view.getContext().startActivity(intent);
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home_diary, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        Diary d = diaries.get(position);
        holder.tvTitle.setText(d.title);
        holder.tvContent.setText(d.content);
        // The tag follows the date after " # " only when it has text; e.g. date D with tag T shows
        // "D # T", and with no tag just "D".
        holder.tvDate.setText(d.tag == null || d.tag.isEmpty() ? d.date : d.date + " # " + d.tag);
        holder.tvLike.setText(String.valueOf(d.likeCount));
        holder.itemView.setOnClickListener(new ActionClickListener(0, d));
    }

    @Override
    public int getItemCount() {
        return diaries.size();
    }

    /** A row of item_home_diary: title, content, date and likes. */
    public static class Holder extends RecyclerView.ViewHolder {
        /**
         * Found by id in the inflated row, so any layout given to this holder needs tv_title,
         * tv_content, tv_date and tv_like.
         */
        public final TextView tvTitle, tvContent, tvDate, tvLike;

        public Holder(View v) {
            super(v);
            tvTitle = v.findViewById(R.id.tv_title);
            tvContent = v.findViewById(R.id.tv_content);
            tvDate = v.findViewById(R.id.tv_date);
            tvLike = v.findViewById(R.id.tv_like);
        }
    }
}
