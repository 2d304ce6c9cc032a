/*
 * Hosts five tab fragments in one container and switches among them from a bottom navigation bar.
 * onCreate reuses fragments that the fragment manager restored, or creates new ones, and records
 * which restored one is visible. Selections arrive through MixedCallbackAdapter and
 * handleNavItemSelected, and switchFragment then hides the current fragment and adds or shows the
 * target. Back asks for confirmation before finishing.
 */
package com.pelritec.app.ui.main;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelritec.app.R;
import com.pelritec.app.ui.article.ArticleFragment;
import com.pelritec.app.ui.diary.HomeFragment;
import com.pelritec.app.ui.diary.PublicDiaryFragment;
import com.pelritec.app.ui.mine.MineFragment;
import com.pelritec.app.ui.user.MixedCallbackAdapter;
import com.pelritec.app.ui.moment.MomentFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public class MainActivity extends AppCompatActivity {

    private BottomNavigationView bottomNav;

    private HomeFragment homeFragment;
    private MomentFragment momentFragment;
    private PublicDiaryFragment diaryFragment;
    private ArticleFragment articleFragment;
    private MineFragment mineFragment;
    /**
     * The fragment now shown. switchFragment reads it to know what to hide and to skip re-showing
     * the same fragment. It stays null until restored finds a visible fragment or the first switch
     * runs.
     */
    private Fragment currentFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        bottomNav = findViewById(R.id.bottom_nav);

        // 初始化 Fragment; a recreated activity takes back the ones its fragment manager restored
        homeFragment = restored(HomeFragment.class, new HomeFragment());
        momentFragment = restored(MomentFragment.class, new MomentFragment());
        diaryFragment = restored(PublicDiaryFragment.class, new PublicDiaryFragment());
        articleFragment = restored(ArticleFragment.class, new ArticleFragment());
        mineFragment = restored(MineFragment.class, new MineFragment());

        // 默认显示「首页」, unless a restored tab is shown
        if (currentFragment == null) switchFragment(homeFragment);

        // Given this activity, MixedCallbackAdapter is the route by which bar selections reach
        // handleNavItemSelected.
        bottomNav.setOnItemSelectedListener(new MixedCallbackAdapter(this, 1));
    }

    /** The restored fragment of the given class, else the new one; a shown one is current. */
    private <T extends Fragment> T restored(Class<T> type, T created) {
        // The first fragment of the matching class wins. A hidden restored fragment is reused but
        // does not become current.
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (!type.isInstance(f)) continue;
            if (!f.isHidden()) currentFragment = f;
            return type.cast(f);
        }
        // The new instance is not added here; switchFragment adds it the first time it is shown.
        return created;
    }

    /**
     * Static entry point used by MixedCallbackAdapter.
     */
    public static boolean handleNavItemSelected(MainActivity activity, MenuItem item) {
        return activity.onNavItemSelected(item);
    }

    private boolean onNavItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.nav_home) {
            switchFragment(homeFragment);
        } else if (id == R.id.nav_moment) {
            switchFragment(momentFragment);
        } else if (id == R.id.nav_diary) {
            switchFragment(diaryFragment);
        } else if (id == R.id.nav_article) {
            switchFragment(articleFragment);
        } else if (id == R.id.nav_mine) {
            switchFragment(mineFragment);
        }
        // This returns true even for an unrecognised id, so the bar marks the tapped item selected
        // while the shown fragment stays unchanged.
        return true;
    }

    private void switchFragment(Fragment target) {
        if (currentFragment == target) return;
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction tx = fm.beginTransaction();

        if (currentFragment != null) {
            tx.hide(currentFragment);
        }
        // A fragment is added only on its first display and afterwards hidden, not removed, so
        // each tab keeps its views and state across switches.
        if (!target.isAdded()) {
            tx.add(R.id.fragment_container, target);
        } else {
            tx.show(target);
        }
        // The commit runs later, but currentFragment is updated at once, so a second quick switch
        // hides the right fragment. Allowing state loss keeps a switch after state saving from
        // throwing, though that change may not survive recreation.
        tx.commitAllowingStateLoss();
        currentFragment = target;
    }

    @Override
    public void onBackPressed() {
        // Back never walks the tabs. It only offers to finish the activity, and the null Cancel
        // listener just dismisses the dialog.
        new AlertDialog.Builder(this)
                .setTitle("退出应用")
                .setMessage("确认退出初心日志？")
                .setPositiveButton("退出", (dialog, which) -> finish())
                .setNegativeButton("取消", null)
                .show();
    }

    public void switchTab(int itemId) {
        // Setting the selected item fires the bar's selection listener, so the fragment switch
        // takes the same path as a tap.
        bottomNav.setSelectedItemId(itemId);
    }
}
