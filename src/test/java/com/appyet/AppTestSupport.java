/*
 * Test helpers that share one stub server across the JVM and reach the app as its
 * ApplicationContext. They drive Robolectric's main looper in 20 ms steps, either until a
 * condition holds or for a fixed 400 ms. startMain ties these together: server first, then
 * activity setup, then waiting for sync status 0 and settling. list and openModule build on the
 * same waiting.
 */
package com.appyet;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;


import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.time.Duration;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import app.feed.list.FeedArticleListFragment;
import stubserver.StubServer;

/** Starts the stub server once, and the app's screens as a user would, waiting for their work. */
public final class AppTestSupport {
    /**
     * Created lazily by server() and never closed here, so every test in the JVM reuses the same
     * one.
     */
    private static StubServer server;

    private AppTestSupport() {
    }

    /**
     * synchronized so that two callers cannot both create a server. An IOException while starting
     * it becomes an unchecked IllegalStateException.
     */
    public static synchronized StubServer server() {
        if (server == null) {
            try {
                server = new StubServer(Paths.get("").toAbsolutePath());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    public static ApplicationContext app() {
        return (ApplicationContext) RuntimeEnvironment.getApplication();
    }

    /** Idles the main looper until the condition holds; fails after 20 seconds. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is in real time. Each pass advances the looper by 20 ms and then sleeps 20
        // ms so background threads can progress, which gives roughly 1000 passes before fail.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // The main looper runs its posted work before the check, so the condition sees results
            // that were delivered to the main thread.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and polling continues; the deadline still bounds
                // the loop.
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out");
    }

    /** Lets queued background work end, idling the main looper. */
    public static void settle() {
        // Unlike waitFor there is no condition: it always runs the full 400 ms, about 20 passes.
        long end = System.currentTimeMillis() + 400;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Starts MainActivity with the intent and waits until the first sync is over and its list shows. */
    public static ActivityController<MainActivity> startMain(Intent intent) {
        server();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // After getSyncStatus reaches 0, settle lets work posted at the end of the sync finish
        // too.
        waitFor(() -> app().getSyncStatus() == 0);
        settle();
        return controller;
    }

    public static ActivityController<MainActivity> startMain() {
        return startMain(new Intent(app(), MainActivity.class));
    }

    /** The list MainActivity shows, once it has loaded. */
    public static FeedArticleListFragment list(MainActivity activity) {
        waitFor(() -> {
            Object f = activity.getSupportFragmentManager().findFragmentById(com.miui.updates.R.id.main_content_frame);
            // The list counts as loaded when the fragment in the content frame is a
            // FeedArticleListFragment, its refreshTask is null and its adapter exists. The lambda
            // only yields a boolean, so the fragment is looked up again below.
            return f instanceof FeedArticleListFragment && ((FeedArticleListFragment) f).refreshTask == null
                    && ((FeedArticleListFragment) f).adapter != null;
        });
        return (FeedArticleListFragment) activity.getSupportFragmentManager().findFragmentById(com.miui.updates.R.id.main_content_frame);
    }

    /** Opens a module by its drawer name, as the drawer does. */
    public static void openModule(MainActivity activity, String name) {
        for (com.appyet.data.Module module : app().databaseHelper.getModules()) {
            if (module.getName().equals(name)) {
                // The first module whose name matches exactly is opened; settle then lets its
                // screen load.
                activity.openModule(module.getType(), module.getModuleId(), module.getGuid(), true, true);
                settle();
                return;
            }
        }
        // Reached only when no module has that name.
        fail("no module " + name);
    }

    public static boolean shown(View view) {
        // Checks only this view's own visibility, not its parents', unlike View.isShown.
        return view != null && view.getVisibility() == View.VISIBLE;
    }
}
