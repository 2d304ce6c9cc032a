/*
 * Binds the users of the Moment tab to rows or grid cells of one RecyclerView, over a list the
 * caller owns. gridMode picks the view type, and the view type picks the layout that is inflated.
 * Each bind fills in the nickname, a line of text and a round avatar from the user.
 */
package adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.pelritec.app.R;
import com.pelritec.app.model.User;
import com.pelritec.app.ui.moment.MomentFragment;
import com.pelritec.app.ui.moment.RefreshListener;

import java.util.List;

/**
 * The users of the Moment tab, as list rows or grid cells. The fragment owns the list and
 * notifies this adapter; a tap on a user goes back to the fragment through refreshListener.
 */
public class MomentAdapter extends RecyclerView.Adapter<MomentAdapter.UserHolder> {
    /**
     * Read on every getItemViewType call. Flipping it changes nothing on screen until the adapter
     * is notified, after which RecyclerView asks for holders of the new type.
     */
    public boolean gridMode = false;
    /**
     * Its fragment is passed to MomentFragment.onUserClick on each row tap, so it has to be set
     * before any row can be tapped.
     */
    public RefreshListener refreshListener;
    private final List<User> users;

    /**
     * Keeps the given list itself, so rows follow the owner's changes to it once the owner
     * notifies this adapter.
     */
    public MomentAdapter(List<User> users) {
        this.users = users;
    }

    @Override
    public int getItemViewType(int position) {
        return gridMode ? 1 : 0;
    }

    @NonNull
    @Override
    public UserHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 1 inflates the grid cell and any other type the list row. Both layouts must hold
        // the iv_avatar, tv_nickname and tv_signature ids that UserHolder looks up.
        int layout = viewType == 1 ? R.layout.item_moment_grid : R.layout.item_moment_user;
        return new UserHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull UserHolder holder, int position) {
        User user = users.get(position);
        holder.tvNickname.setText(TextUtils.isEmpty(user.nickname) ? "心友" : user.nickname);
        // The line under the name prefers signature and falls back to motto. When both are empty,
        // the fixed placeholder below is shown; e.g. an empty signature with motto "m" gives "m".
        String signature = TextUtils.isEmpty(user.signature) ? user.motto : user.signature;
        holder.tvSignature.setText(TextUtils.isEmpty(signature) ? "这个人很懒，什么都没留下" : signature);
        // Glide crops the thumbnail to a circle and shows the default avatar while loading and
        // when the load fails.
        Glide.with(holder.itemView.getContext()).load(user.thumbnail).apply(RequestOptions.circleCropTransform())
                .placeholder(R.drawable.ic_avatar_default).error(R.drawable.ic_avatar_default).into(holder.ivAvatar);
        // Set on every bind, replacing the listener left by whichever user this recycled row
        // showed before.
        holder.itemView.setOnClickListener(v -> MomentFragment.onUserClick(refreshListener.fragment, user));
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    /** A user row or cell: avatar, nickname and a line under it. */
    public static class UserHolder extends RecyclerView.ViewHolder {
        public final ImageView ivAvatar;
        public final TextView tvNickname, tvSignature;

        public UserHolder(View v) {
            super(v);
            ivAvatar = v.findViewById(R.id.iv_avatar);
            tvNickname = v.findViewById(R.id.tv_nickname);
            tvSignature = v.findViewById(R.id.tv_signature);
        }
    }
}
