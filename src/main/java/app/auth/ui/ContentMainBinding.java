/*
 * Binds the content_main layout. inflate creates the view tree, and bind finds each required child
 * by id and builds a holder of final fields, or throws when a child is missing. The root must
 * itself be a CoordinatorLayout, because bind casts it. Four fields are second names for views
 * already held, so either name reaches the same object.
 */
package app.auth.ui;

import com.cylenex.autosync.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

public final class ContentMainBinding {
    public final AppBarLayout appBar;

    public final FloatingActionButton fabPrimary;

    public final FloatingActionButton fabSecondary;

    public final FloatingActionButton fabTertiary;

    private final CoordinatorLayout rootView;

    public final ViewPager2 viewPager;

    public final CoordinatorLayout coordinator;

    public final TabLayout tabs;

    public final Toolbar toolbar;

    public final ViewPager2 fragmentPager;

    public final FloatingActionButton syncNowButton;

    public final FloatingActionButton stopSyncButton;

    public final FloatingActionButton addFolderPairButton;

    public final CoordinatorLayout coordinatorLayout;

    private ContentMainBinding(CoordinatorLayout rootView, AppBarLayout appBar,
            FloatingActionButton fabPrimary, FloatingActionButton fabSecondary,
            FloatingActionButton fabTertiary, ViewPager2 viewPager, CoordinatorLayout coordinator,
            TabLayout tabs, Toolbar toolbar) {
        this.rootView = rootView;
        this.appBar = appBar;
        this.fabPrimary = fabPrimary;
        this.fabSecondary = fabSecondary;
        this.fabTertiary = fabTertiary;
        this.viewPager = viewPager;
        this.coordinator = coordinator;
        this.tabs = tabs;
        this.toolbar = toolbar;
        // These four assignments alias earlier fields: fragmentPager is viewPager, and the three
        // button names are the primary, secondary and tertiary FABs, so two fields point at one
        // view.
        this.fragmentPager = viewPager;
        this.syncNowButton = fabPrimary;
        this.stopSyncButton = fabSecondary;
        this.addFolderPairButton = fabTertiary;
        this.coordinatorLayout = coordinator;
    }

    public static ContentMainBinding bind(View rootView) {

        int id;
        // Each lookup writes its id before searching, so when a check breaks out of this labeled
        // block, id still holds the id of the first missing view for the error below.
        missingId:
        {
            id = R.id.app_bar;
            AppBarLayout appBar = (AppBarLayout) rootView.findViewById(id);
            if (appBar == null) {
                break missingId;
            }

            id = R.id.fab_primary;
            FloatingActionButton fabPrimary = (FloatingActionButton) rootView.findViewById(id);
            if (fabPrimary == null) {
                break missingId;
            }

            id = R.id.fab_secondary;
            FloatingActionButton fabSecondary = (FloatingActionButton) rootView.findViewById(id);
            if (fabSecondary == null) {
                break missingId;
            }

            id = R.id.fab_tertiary;
            FloatingActionButton fabTertiary = (FloatingActionButton) rootView.findViewById(id);
            if (fabTertiary == null) {
                break missingId;
            }

            id = R.id.main_view_pager;
            ViewPager2 viewPager = (ViewPager2) rootView.findViewById(id);
            if (viewPager == null) {
                break missingId;
            }

            // The coordinator is the root itself, not a child found by id; a root of any other
            // type fails here with ClassCastException.
            CoordinatorLayout coordinator = (CoordinatorLayout) rootView;

            id = R.id.tabs;
            TabLayout tabs = (TabLayout) rootView.findViewById(id);
            if (tabs == null) {
                break missingId;
            }

            id = R.id.toolbar;
            Toolbar toolbar = (Toolbar) rootView.findViewById(id);
            if (toolbar == null) {
                break missingId;
            }

            return new ContentMainBinding((CoordinatorLayout) rootView, appBar, fabPrimary,
                    fabSecondary, fabTertiary, viewPager, coordinator, tabs, toolbar);
        }
        // getResourceName gives the full package:type/entry name, so the message names the missing
        // view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    public static ContentMainBinding inflate(LayoutInflater inflater) {
        // With a null parent, no container supplies layout parameters and the view is not
        // attached.
        return inflate(inflater, null, false);
    }

    public static ContentMainBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Inflation never attaches; addView below does that, and parent must be non-null whenever
        // attachToParent is true.
        View root = inflater.inflate(R.layout.content_main, parent, false);
        if (attachToParent) {
            parent.addView(root);

        }
        return bind(root);
    }

    /**
     * Returns the view given to bind, which is the same object as coordinator and
     * coordinatorLayout.
     */
    public CoordinatorLayout getRoot() {
        return rootView;
    }
}
