package app.auth.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.cylenex.autosync.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * View binding for main_phone, the main screen with bottom navigation.
 */
public final class MainPhoneBinding {
    private final CoordinatorLayout rootView;

    public final AppBarLayout appBarLayout;

    public final Toolbar toolbar;

    public final ViewPager2 fragmentPager;

    public final FloatingActionButton syncNowButton;

    public final FloatingActionButton stopSyncButton;

    public final FloatingActionButton addFolderPairButton;

    public final BottomNavigationView bottomNavigation;

    public final CoordinatorLayout coordinatorLayout;

    private MainPhoneBinding(CoordinatorLayout rootView, AppBarLayout appBarLayout, Toolbar toolbar,
            ViewPager2 fragmentPager, FloatingActionButton syncNowButton,
            FloatingActionButton stopSyncButton, FloatingActionButton addFolderPairButton,
            BottomNavigationView bottomNavigation) {
        this.rootView = rootView;
        this.appBarLayout = appBarLayout;
        this.toolbar = toolbar;
        this.fragmentPager = fragmentPager;
        this.syncNowButton = syncNowButton;
        this.stopSyncButton = stopSyncButton;
        this.addFolderPairButton = addFolderPairButton;
        this.bottomNavigation = bottomNavigation;
        this.coordinatorLayout = rootView;
    }

    public static MainPhoneBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static MainPhoneBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.main_phone, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static MainPhoneBinding bind(View rootView) {
        int[] ids = {R.id.appBarLayout, R.id.toolbar, R.id.fragmentPager, R.id.syncNowButton,
                R.id.stopSyncButton, R.id.addFolderPairButton, R.id.bottomNavigation};
        View[] views = new View[ids.length];
        for (int i = 0; i < ids.length; i++) {
            views[i] = rootView.findViewById(ids[i]);
            if (views[i] == null) {
                String missingId = rootView.getResources().getResourceName(ids[i]);
                throw new NullPointerException("Missing required view with ID: ".concat(missingId));
            }
        }
        return new MainPhoneBinding((CoordinatorLayout) rootView, (AppBarLayout) views[0],
                (Toolbar) views[1], (ViewPager2) views[2], (FloatingActionButton) views[3],
                (FloatingActionButton) views[4], (FloatingActionButton) views[5],
                (BottomNavigationView) views[6]);
    }

    public CoordinatorLayout getRoot() {
        return rootView;
    }
}
