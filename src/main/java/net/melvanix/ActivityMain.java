/*
 * Hosts three tab screens, swapping a token, notifications or status fragment into one container
 * driven by the bottom navigation, and keeps the toolbar in step. The static fragmentTag names the
 * tab fragment last committed, so tapping the current tab does not rebuild it; StatusFragment
 * clears it when it pushes a detail screen. The static toolbar lets fragments retitle it through
 * setToolbarTitle once onCreate has assigned it. An optional "fragment" intent extra picks the
 * first tab.
 */
package net.melvanix;

import android.annotation.SuppressLint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.Objects;

public class ActivityMain extends AppCompatActivity {

    /**
     * Starts empty and holds "FRAGMENT_TOKEN", "FRAGMENT_NOTIFICATIONS" or "FRAGMENT_STATUS" after
     * showFragment, or "null" after clearFragmentTag.
     */
    public static String fragmentTag = "";

    /**
     * Null until onCreate assigns it, so setToolbarTitle throws a NullPointerException if called
     * earlier.
     */
    @SuppressLint("StaticFieldLeak")
    private static Toolbar toolbar;

    /**
     * Each tap resets the navigation icon and logo, then commits a new fragment only when the
     * tab's tag differs from fragmentTag. Returning true shows the item as selected; an unknown id
     * returns false.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener navigationListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {

            toolbar.setNavigationIcon(null);
            toolbar.setLogo(R.drawable.ic_ongame_margin_right);

            Fragment fragment;

            switch (item.getItemId()) {
                case R.id.navigation_token:
                    if (!fragmentTag.equals("FRAGMENT_TOKEN")) {
                        Log.e("------", "navigation_token");
                        fragment = new TokenFragment();
                        toolbar.setTitle("Token");
                        showFragment(fragment, "FRAGMENT_TOKEN");
                    }
                    return true;
                case R.id.navigation_status_1:
                    if (!fragmentTag.equals("FRAGMENT_NOTIFICATIONS")) {
                        Log.e("------", "navigation_notifications");
                        fragment = new NotificationsFragment();
                        toolbar.setTitle(R.string.notifications);
                        showFragment(fragment, "FRAGMENT_NOTIFICATIONS");
                        // mutate gives this drawable its own state, so the colorLogo filter does
                        // not spread to other drawables loaded from the same resource.
                        final Drawable mDrawable = item.getIcon();
                        if (mDrawable != null) {
                            mDrawable.mutate();
                            mDrawable.setColorFilter(ActivityMain.this.getResources().getColor(R.color.colorLogo), PorterDuff.Mode.SRC_ATOP);
                        }
                    }
                    return true;
                case R.id.navigation_status:
                    if (!fragmentTag.equals("FRAGMENT_STATUS")) {
                        Log.e("------", "navigation_status");
                        fragment = new StatusFragment();
                        toolbar.setTitle(R.string.status);
                        showFragment(fragment, "FRAGMENT_STATUS");
                    }
                    return true;
            }
            return false;
        }
    };

    /**
     * The tag is stored at once although commit runs later. Without a back stack entry, back from
     * a tab leaves the activity rather than returning to the previous tab.
     */
    private void showFragment(Fragment fragment, String tag) {
        fragmentTag = tag;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.nav_host_fragment, fragment, tag);
        transaction.commit();
    }

    public static void setToolbarTitle(String title) {
        toolbar.setTitle(title);
    }

    /**
     * The string "null" matches no tab tag, so the next tap on any tab, the current one included,
     * commits a fresh fragment.
     */
    public static void clearFragmentTag() {
        fragmentTag = "null";
    }

    @Override
    public void onBackPressed() {
        // A positive count means a detail screen was pushed, so the status toolbar is restored
        // before super pops it; at zero, super leaves the activity.
        int count = getSupportFragmentManager().getBackStackEntryCount();
        if (count > 0) {
            Log.e("back", String.valueOf(count));
            Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(false);
            toolbar.setLogo(R.drawable.ic_ongame_margin_right);
            toolbar.setTitle(R.string.status);
        } else {
            Log.e("back", String.valueOf(count));
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        String fragment = getIntent().getStringExtra("fragment");

        setContentView(R.layout.activity_main);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        BottomNavigationView navigation = findViewById(R.id.nav_view);
        navigation.setOnNavigationItemSelectedListener(navigationListener);

        // Any extra other than the two handled values matches no case, so no fragment is
        // committed.
        if (fragment == null) {
            TokenFragment tokenFragment = new TokenFragment();
            showFragment(tokenFragment, "FRAGMENT_TOKEN");
        } else {
            switch (fragment) {
                case "FRAGMENT_NOTIFICATIONS": {
                    NotificationsFragment notificationsFragment = new NotificationsFragment();
                    showFragment(notificationsFragment, fragment);
                    // Index 1 relies on notifications being the second menu item, as index 2 does
                    // on status being third.
                    navigation.getMenu().getItem(1).setChecked(true);
                    break;
                }
                case "FRAGMENT_STATUS": {
                    StatusFragment statusFragment = new StatusFragment();
                    showFragment(statusFragment, fragment);
                    navigation.getMenu().getItem(2).setChecked(true);
                    break;
                }
            }
        }
    }

    @Override
    @SuppressWarnings("NullableProblems")
    public boolean onOptionsItemSelected(MenuItem item) {

        Log.e("item", String.valueOf(item.getItemId()));
        Log.e("case", String.valueOf(android.R.id.home));

        switch (item.getItemId()) {
            case android.R.id.icon:
                break;
            // Home replaces the detail screen with a new, untagged StatusFragment and restores the
            // status toolbar, leaving fragmentTag unchanged.
            case android.R.id.home:
                StatusFragment statusFragment = new StatusFragment();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_right_2, R.anim.slide_right_1);
                transaction.replace(R.id.nav_host_fragment, statusFragment);
                transaction.commit();
                toolbar.setTitle(R.string.status);
                Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(false);
                toolbar.setLogo(R.drawable.ic_ongame_margin_right);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause() {
        Log.e(">>>>>>", "Main onPause <<<<<<");
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.e(">>>>>>", "Main onResume <<<<<<");
        super.onResume();
    }
}
