/*
 * Switches between a logged-out layout with a login button and a logged-in layout with name,
 * avatar and links to account screens, based only on TokenManager. showState reads the login state
 * each time it runs: when the view is built, on resume, when the fragment is shown again and after
 * logout. A login finished in another screen therefore appears on return.
 */
package com.pelritec.app.ui.mine;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.pelritec.app.R;
import com.pelritec.app.api.TokenManager;
import com.pelritec.app.ui.auth.LoginActivity;
import com.pelritec.app.ui.diary.SearchDiaryActivity;
import com.pelritec.app.ui.setting.ChangeAccountActivity;
import com.pelritec.app.ui.setting.ChangePasswordActivity;
import com.pelritec.app.ui.setting.ComplaintActivity;
import com.pelritec.app.ui.setting.SettingActivity;
import com.pelritec.app.ui.user.MessageListActivity;
import com.pelritec.app.ui.user.MyHomeActivity;
import com.pelritec.app.ui.user.MyMessagesActivity;

/**
 * 我的：未登录时只有登录按钮；登录后显示昵称、头像和各个入口。
 */
public class MineFragment extends Fragment {
    private View layoutLoggedOut, layoutLoggedIn;
    private TextView tvNickname;
    private ImageView ivAvatar;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mine, container, false);
        layoutLoggedOut = view.findViewById(R.id.layout_logged_out);
        layoutLoggedIn = view.findViewById(R.id.layout_logged_in);
        tvNickname = view.findViewById(R.id.tv_nickname);
        ivAvatar = view.findViewById(R.id.iv_avatar);

        // Each entry only starts its screen; onResume picks up the login state again when that
        // screen closes.
        view.findViewById(R.id.btn_login).setOnClickListener(v -> open(LoginActivity.class));
        view.findViewById(R.id.tv_my_home).setOnClickListener(v -> open(MyHomeActivity.class));
        view.findViewById(R.id.tv_received).setOnClickListener(v -> open(MessageListActivity.class));
        view.findViewById(R.id.tv_sent).setOnClickListener(v -> open(MyMessagesActivity.class));
        view.findViewById(R.id.tv_search).setOnClickListener(v -> open(SearchDiaryActivity.class));
        view.findViewById(R.id.tv_setting).setOnClickListener(v -> open(SettingActivity.class));
        view.findViewById(R.id.tv_change_password).setOnClickListener(v -> open(ChangePasswordActivity.class));
        view.findViewById(R.id.tv_change_account).setOnClickListener(v -> open(ChangeAccountActivity.class));
        view.findViewById(R.id.tv_complaint).setOnClickListener(v -> open(ComplaintActivity.class));
        view.findViewById(R.id.btn_logout).setOnClickListener(v -> {
            // Clears the stored login and redraws at once, since logout opens no other screen and
            // so no resume follows.
            TokenManager.clear();
            showState();
        });
        // Called here as well as in onResume, so the layouts are set before the fragment first
        // shows.
        showState();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        showState();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) showState();
    }

    private void open(Class<?> screen) {
        startActivity(new Intent(getContext(), screen));
    }

    private void showState() {
        boolean login = TokenManager.isLogin();
        layoutLoggedOut.setVisibility(login ? View.GONE : View.VISIBLE);
        layoutLoggedIn.setVisibility(login ? View.VISIBLE : View.GONE);
        // When logged out, the name and avatar keep their last values, since their layout is
        // hidden.
        if (login) {
            tvNickname.setText(TokenManager.getNickname());
            // Glide.with(this) ties the load to this fragment's lifecycle; the default avatar
            // stands in while loading and when the load fails.
            Glide.with(this).load(TokenManager.getAvatar()).apply(RequestOptions.circleCropTransform())
                    .placeholder(R.drawable.ic_avatar_default).error(R.drawable.ic_avatar_default).into(ivAvatar);
        }
    }
}
