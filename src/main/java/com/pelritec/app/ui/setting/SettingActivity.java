/*
 * Shows two radio groups, one for profile privacy and one for visit scope, fills them from the
 * server's user info and sends each change the user makes back to the server. onCreate binds the
 * views, attaches the group listeners, then starts the user-info request. Its response goes to
 * bindUser, which checks the matching buttons while the initializing flag keeps the listeners
 * quiet. After that, each new check maps the button id to a value and starts its own update
 * request. Every request shows the shared progress bar and hides it in both callbacks; update
 * results and network failures are reported by toast.
 */
package com.pelritec.app.ui.setting;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.pelritec.app.R;
import com.pelritec.app.api.ApiClient;
import com.pelritec.app.api.ApiResponse;
import com.pelritec.app.api.TokenManager;
import com.pelritec.app.model.User;

import androidx.appcompat.app.AppCompatActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SettingActivity extends AppCompatActivity {

    private ProgressBar progressBar;

    private RadioGroup rgPrivacy;
    private RadioButton rbPublic, rbFriends, rbPrivate;

    private RadioGroup rgScope;
    private RadioButton rbScopeAll, rbScopeThreeDays, rbScopeHalfMonth, rbScopeOneYear;

    // Set while the radio buttons are filled from the server, so the listeners do not send updates
    private boolean initializing = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // This order is required: initListeners reads the group fields that initViews sets, and
        // the user-info response must find both views and listeners in place.
        initViews();
        initListeners();
        loadUserInfo();
    }

    private void initViews() {
        progressBar = findViewById(R.id.progress_bar);

        rgPrivacy = findViewById(R.id.rg_privacy);
        rbPublic = findViewById(R.id.rb_public);
        rbFriends = findViewById(R.id.rb_friends);
        rbPrivate = findViewById(R.id.rb_private);

        rgScope = findViewById(R.id.rg_scope);
        rbScopeAll = findViewById(R.id.rb_scope_all);
        rbScopeThreeDays = findViewById(R.id.rb_scope_three_days);
        rbScopeHalfMonth = findViewById(R.id.rb_scope_half_month);
        rbScopeOneYear = findViewById(R.id.rb_scope_one_year);
    }

    private void initListeners() {
        rgPrivacy.setOnCheckedChangeListener((group, checkedId) -> {
            // RadioGroup calls this listener during setChecked, so without the flag bindUser would
            // send an update for the very value it just loaded.
            if (initializing) return;
            String privacy = privacyFromCheckedId(checkedId);
            // The result is null for an id that matches none of the three buttons, such as -1 when
            // a group is cleared; no request is sent then.
            if (privacy != null) updatePrivacy(privacy);
        });

        rgScope.setOnCheckedChangeListener((group, checkedId) -> {
            if (initializing) return;
            Integer access = scopeFromCheckedId(checkedId);
            if (access != null) updateVisitScope(access);
        });
    }

    private void loadUserInfo() {
        // When not logged in, no request is made and the groups keep whatever state the layout
        // gives them.
        if (!TokenManager.isLogin()) {
            Toast.makeText(this, R.string.please_login, Toast.LENGTH_SHORT).show();
            return;
        }

        progressBar.setVisibility(View.VISIBLE);

        ApiClient.getService().getUserInfo().enqueue(new Callback<ApiResponse<User>>() {
            @Override
            public void onResponse(Call<ApiResponse<User>> call, Response<ApiResponse<User>> response) {
                progressBar.setVisibility(View.GONE);
                // An HTTP error or an empty body hides the spinner and returns without a toast;
                // only onFailure reports a problem.
                if (!response.isSuccessful() || response.body() == null) return;

                ApiResponse<User> res = response.body();
                // A successful body with null data that is not an unlogin reply leaves the buttons
                // untouched and shows nothing.
                if (res.isSuccess() && res.data != null) {
                    bindUser(res.data);
                } else if (res.isUnLogin()) {
                    Toast.makeText(SettingActivity.this, R.string.please_login, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<User>> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(SettingActivity.this, "网络错误: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void bindUser(User user) {
        // The flag is set before any setChecked call. The finally block clears it even if binding
        // throws, so later user changes are not silently ignored.
        initializing = true;
        try {
            // Privacy comes from the server as an int: 0 is private (self only), 1 is friends, and
            // any other value, 2 among them, shows as public. Updates are sent as the strings from
            // privacyFromCheckedId.
            int privacy = user.privacy;
            if (privacy == 0) {
                rbPrivate.setChecked(true);
            } else if (privacy == 1) {
                rbFriends.setChecked(true);
            } else {
                rbPublic.setChecked(true);
            }

            // access: all=0, three_days=1, half_month=2, one_year=3
            int access = user.visitScope;
            // Any value outside 1 to 3 falls through to rbScopeAll; for example, -1 or 7 shows as
            // all, the same as 0.
            if (access == 1) {
                rbScopeThreeDays.setChecked(true);
            } else if (access == 2) {
                rbScopeHalfMonth.setChecked(true);
            } else if (access == 3) {
                rbScopeOneYear.setChecked(true);
            } else {
                rbScopeAll.setChecked(true);
            }
        } finally {
            initializing = false;
        }
    }

    private String privacyFromCheckedId(int checkedId) {
        if (checkedId == R.id.rb_public) return "public";
        if (checkedId == R.id.rb_friends) return "friends";
        if (checkedId == R.id.rb_private) return "private";
        return null;
    }

    /**
     * The result is boxed so that null can mean no match, because 0 is a real value (all) and
     * cannot serve as the sentinel.
     */
    private Integer scopeFromCheckedId(int checkedId) {
        if (checkedId == R.id.rb_scope_all) return 0;
        if (checkedId == R.id.rb_scope_three_days) return 1;
        if (checkedId == R.id.rb_scope_half_month) return 2;
        if (checkedId == R.id.rb_scope_one_year) return 3;
        return null;
    }

    /**
     * Each check change sends one request. If it fails, the radio button still shows the user's
     * choice and only a toast reports the error.
     */
    private void updatePrivacy(String privacy) {
        progressBar.setVisibility(View.VISIBLE);
        ApiClient.getService().updatePrivacy(privacy).enqueue(new Callback<ApiResponse<Object>>() {
            @Override
            public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {
                progressBar.setVisibility(View.GONE);
                if (response.isSuccessful() && response.body() != null) {
                    ApiResponse<Object> res = response.body();
                    // This toast appears for any parsed body, whatever its success flag, so the
                    // server's msg is what tells outcomes apart. An empty or null msg shows the
                    // fixed saved text instead.
                    Toast.makeText(SettingActivity.this, TextUtils.isEmpty(res.msg) ? "已保存" : res.msg, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(SettingActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<Object>> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(SettingActivity.this, "网络错误: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Works like updatePrivacy but sends the int 0 to 3 from scopeFromCheckedId rather than a
     * string.
     */
    private void updateVisitScope(int access) {
        progressBar.setVisibility(View.VISIBLE);
        ApiClient.getService().updateVisitScope(access).enqueue(new Callback<ApiResponse<Object>>() {
            @Override
            public void onResponse(Call<ApiResponse<Object>> call, Response<ApiResponse<Object>> response) {
                progressBar.setVisibility(View.GONE);
                if (response.isSuccessful() && response.body() != null) {
                    ApiResponse<Object> res = response.body();
                    Toast.makeText(SettingActivity.this, TextUtils.isEmpty(res.msg) ? "已保存" : res.msg, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(SettingActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<Object>> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(SettingActivity.this, "网络错误: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
