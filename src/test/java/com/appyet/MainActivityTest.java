/*
 * Starts the main activity, opens the navigation drawer without animation and checks that it holds
 * one entry per metadata module, with News first. It then waits for the all-articles list to load
 * items and checks that the list is shown.
 */
package com.appyet;

import static com.appyet.AppTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.appyet.activity.MainActivity;
import com.miui.updates.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.feed.core.Constants;
import app.feed.list.FeedArticleListFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithTheModulesInTheDrawerAndAllArticles() {
        MainActivity activity = AppTestSupport.startMain().get();
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        AppTestSupport.settle();
        ListView drawer = activity.findViewById(R.id.drawer_list);
        assertEquals(app().metadata.MetadataModules.size(), drawer.getCount());
        // The first drawer entry's text is the module name followed by " (".
        assertTrue(drawer.getItemAtPosition(0).toString().startsWith("News ("));

        FeedArticleListFragment list = AppTestSupport.list(activity);
        // The count is waited for, not read at once, because it may still be zero right after
        // start.
        AppTestSupport.waitFor(() -> list.itemCount > 0);
        assertEquals(Constants.DisplayType.All, list.displayType);
        assertTrue(AppTestSupport.shown(list.recyclerView));
    }
}
