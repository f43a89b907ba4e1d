/*
 * Hosts a drawer of modules beside one content fragment in main_content_frame. onCreate wires the
 * toolbar and drawer and fills the drawer through refreshUnreadCounts. On a fresh start only, it
 * also shows the article list and starts a sync of all feeds. A drawer tap goes to openModule,
 * which records currentModuleId and swaps the content fragment; reloadModule and handleReselect
 * reopen that module from its stored row. The public setters and bar and mini-player methods let
 * other code adjust this screen, with ad-free and playing state read from ApplicationContext.
 */
package com.appyet.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.google.android.material.appbar.AppBarLayout;
import com.miui.updates.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.feed.core.Constants;
import app.feed.dialog.NavigationCallbacks;
import app.feed.list.FeedArticleListFragment;
import app.feed.list.adapter.FeedItemRecyclerViewAdapter;
import app.forum.account.ForumAccountFragment;

/**
 * The main screen: a drawer of the modules and the module shown. Started plain it shows all
 * articles; started with the article list's argument keys as extras, the list with those.
 */
public class MainActivity extends AppCompatActivity implements FeedArticleListFragment.OnArticleListener {
    /**
     * The application object, cast once in onCreate; it supplies the database, feed, media and
     * theme managers used throughout.
     */
    private ApplicationContext appContext;
    private DrawerLayout drawerLayout;
    private AppBarLayout appBarLayout;
    private View tabFrame;
    private View bottomBar;
    private TextView miniPlayer;
    /**
     * Kept in the same order as drawerAdapter's rows so a tapped position indexes the right
     * module; refreshUnreadCounts rebuilds both together.
     */
    private final List<Module> drawerModules = new ArrayList<>();
    private ArrayAdapter<String> drawerAdapter;
    /**
     * Set only through setCurrentFragment; while null, a drawer reselect reopens the module and
     * Back falls through to the default handling.
     */
    private Fragment currentFragment;
    /**
     * Id of the module last opened by openModule; null at start, so onActivityResult and
     * handleReselect do nothing until a module was opened.
     */
    private Long currentModuleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        // Counts are reread each time the drawer opens, so changes made in the content show up in
        // the drawer.
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                refreshUnreadCounts();
            }
        });
        toolbar.setNavigationIcon(R.drawable.menu);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(GravityCompat.START);
            }
        });
        appBarLayout = findViewById(R.id.appBarLayout);
        tabFrame = findViewById(R.id.home_tab_frame);
        bottomBar = findViewById(R.id.bottom_bar);
        miniPlayer = findViewById(R.id.mini_player);
        // The media manager is handed the mini player view; updateMiniPlayer also sets its text
        // and visibility.
        appContext.mediaManager.setPlayerView(miniPlayer);

        ListView drawerList = findViewById(R.id.drawer_list);
        drawerAdapter = new ArrayAdapter<>(this, R.layout.drawer_item);
        drawerList.setAdapter(drawerAdapter);
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Module module = drawerModules.get(position);
                // Tapping the module already shown lets a fragment implementing
                // NavigationCallbacks handle the reselect itself instead of being rebuilt.
                if (module.getModuleId().equals(currentModuleId) && currentFragment instanceof NavigationCallbacks) {
                    ((NavigationCallbacks) currentFragment).onReselect();
                    drawerLayout.closeDrawers();
                } else {
                    // Any other tap, or a reselect while the fragment lacks NavigationCallbacks,
                    // opens the module on the back stack and closes the drawer.
                    openModule(module.getType(), module.getModuleId(), module.getGuid(), true, true);
                }
            }
        });
        // drawerAdapter must exist before this first fill.
        refreshUnreadCounts();

        // Skipped after a recreate: the fragment manager restores the shown fragment, and the sync
        // is not started again.
        if (savedInstanceState == null) {
            FeedArticleListFragment fragment = new FeedArticleListFragment();
            Bundle extras = getIntent().getExtras();
            // Extras are passed on only when they carry DisplayType, the key openModule also sets.
            // They are copied into a new Bundle so the fragment does not hold the intent's own.
            if (extras != null && extras.containsKey("DisplayType")) {
                fragment.setArguments(new Bundle(extras));
            }
            // Not put on the back stack, so Back from this first screen leaves the activity.
            showFragment(fragment, false);
            appContext.feedManager.syncAll(false);
        }
    }

    /** The system search dialog sends its query here; the shown list opens it as its own search. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The query is handed on only when the content frame shows an article list; any other
        // fragment ignores it.
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        if (Intent.ACTION_SEARCH.equals(intent.getAction()) && shown instanceof FeedArticleListFragment) {
            ((FeedArticleListFragment) shown).onQueryTextSubmit(intent.getStringExtra(SearchManager.QUERY));
        }
    }

    /** A sign-in or sign-up of the account card (request codes 3 and 7) reopens the forum module. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK counts, so a cancelled form leaves the screen as it is; the module
        // reopens with the drawer closed and without a back stack entry.
        if ((requestCode == 3 || requestCode == 7) && resultCode == RESULT_OK && currentModuleId != null) {
            reloadModule(true, false, currentModuleId);
        }
    }

    private void showFragment(Fragment fragment, boolean addToBackStack) {
        // Every content fragment replaces the previous one under the same tag, so the frame holds
        // one at a time and onNewIntent finds it by container id.
        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_content_frame, fragment, "ContentFrameFragment");
        if (addToBackStack) {
            // With a back stack entry, Back returns to the previous module's fragment; without
            // one, the old fragment is dropped.
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    /** Shows a Forum module's account screen, any other module's articles. */
    public void openModule(String type, Long moduleId, String guid, boolean addToBackStack, boolean closeDrawer) {
        // Recorded first so onActivityResult and handleReselect reopen this module.
        currentModuleId = moduleId;
        Fragment fragment;
        Bundle args = new Bundle();
        // A Forum module gets its account screen keyed by ARG_MODULE_ID, and the title is read
        // from the stored module, so the id must exist in the Module table. Other types pass their
        // type string as DisplayType together with ModuleId.
        if ("Forum".equals(type)) {
            fragment = new ForumAccountFragment();
            args.putLong("ARG_MODULE_ID", moduleId);
            setToolbarTitle(appContext.databaseHelper.getModule(moduleId).getName());
        } else {
            fragment = new FeedArticleListFragment();
            args.putString("DisplayType", type);
            args.putLong("ModuleId", moduleId);
        }
        fragment.setArguments(args);
        showFragment(fragment, addToBackStack);
        if (closeDrawer) {
            drawerLayout.closeDrawers();
        }
    }

    /** Opens the module again, as it is stored now. */
    public void reloadModule(boolean closeDrawer, boolean addToBackStack, long moduleId) {
        // A module that no longer exists (null) leaves the screen unchanged.
        Module module = appContext.databaseHelper.getModule(moduleId);
        if (module != null) {
            openModule(module.getType(), module.getModuleId(), module.getGuid(), addToBackStack, closeDrawer);
        }
    }

    /** The drawer's entries: each module with its unread count. */
    public void refreshUnreadCounts() {
        // Counts are read first; drawerModules and drawerAdapter are then cleared and refilled in
        // the same loop so their positions stay aligned.
        Map<Long, Integer> counts = appContext.databaseHelper.getUnreadCounts();
        drawerModules.clear();
        drawerModules.addAll(appContext.databaseHelper.getModules());
        drawerAdapter.clear();
        for (Module module : drawerModules) {
            Integer count = counts.get(module.getModuleId());
            // A zero or missing count shows the bare name; e.g. a module named Tech with 5 unread
            // items shows Tech (5).
            drawerAdapter.add(module.getName() + (count != null && count > 0 ? " (" + count + ")" : ""));
        }
    }

    @Override
    public void onArticleSelected(List<FeedItem> feedItemList, Module module, Constants.DisplayType displayType,
                                  String searchTerm, int displayIndex, boolean allLoaded, int itemPos, Long moduleId) {
        // An out-of-range position gives no item, and an item without a link does nothing;
        // otherwise the link opens in whatever app handles ACTION_VIEW. The other arguments are
        // not used here.
        FeedItem item = itemPos >= 0 && itemPos < feedItemList.size() ? feedItemList.get(itemPos) : null;
        if (item != null && item.getLink() != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.getLink())));
        }
    }

    @Override
    public void onBackPressed() {
        // The fragment consumes Back by returning true; otherwise the activity's default (pop the
        // back stack or finish) runs.
        if (currentFragment instanceof NavigationCallbacks && ((NavigationCallbacks) currentFragment).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    /** A reselected module starts again from its top. */
    public void handleReselect() {
        // The app bar is expanded before the module is rebuilt in place, off the back stack, with
        // the drawer left as it is.
        resetAppBar();
        if (currentModuleId != null) {
            reloadModule(false, false, currentModuleId);
        }
    }

    public void setCurrentFragment(Fragment fragment) {
        currentFragment = fragment;
    }

    public void setToolbarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    public void setTabStripVisibility(int visibility) {
        tabFrame.setVisibility(visibility);
    }

    public void resetAppBar() {
        // false expands without animation.
        appBarLayout.setExpanded(true, false);
    }

    public FeedItemRecyclerViewAdapter.Config getAdapterConfig() {
        // A new Config on each call, carrying whether the dark theme is on.
        return new FeedItemRecyclerViewAdapter.Config(appContext.themeManager.isDarkTheme());
    }

    public boolean isBottomBarVisible() {
        return bottomBar.getVisibility() == View.VISIBLE;
    }

    /** Shows the ad banner, then runs onShown when given. */
    public void showBottomBar(Runnable onShown) {
        // When adFree is set the bar stays hidden despite the call, and onShown still runs.
        bottomBar.setVisibility(appContext.adFree ? View.GONE : View.VISIBLE);
        if (onShown != null) {
            onShown.run();
        }
    }

    public void hideBottomBar(Runnable onHidden) {
        bottomBar.setVisibility(View.GONE);
        if (onHidden != null) {
            onHidden.run();
        }
    }

    /** Brings the ad banner in line with the ad-free flag. */
    public void updateBottomBar() {
        showBottomBar(null);
    }

    public boolean isMiniPlayerActive() {
        // Active whenever the application holds the id of a playing item.
        return appContext.playingFeedItemId != null;
    }

    /** Shows the playing item's title in the mini player, unless hidden. */
    public void updateMiniPlayer(FeedItem item, boolean hidden) {
        if (item != null) {
            // A null item keeps the previous title and only updates visibility.
            miniPlayer.setText(item.getTitle());
        }
        miniPlayer.setVisibility(isMiniPlayerActive() && !hidden ? View.VISIBLE : View.GONE);
    }
}
