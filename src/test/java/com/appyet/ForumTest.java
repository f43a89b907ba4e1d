/*
 * Robolectric tests of the forum module: the account card signed out and signed in, the sign-in
 * and sign-up forms, the list screens opened from card rows, the statistics screen, search, and
 * reloads. Credentials saved by storeAccount for module FORUM are used when the module's fragment
 * loads. forum() opens the module and waits until its load task has finished and the account card
 * is visible. Card taps return the intent they started, and screen() or statistics() build that
 * activity and wait for its task. Tests that change the support server's forum data undo the
 * change in finally, so later tests see the original users and info.
 */
package com.appyet;

import static com.appyet.AppTestSupport.app;
import static com.appyet.AppTestSupport.settle;
import static com.appyet.AppTestSupport.startMain;
import static com.appyet.AppTestSupport.waitFor;
import static com.appyet.ListRowsTest.clickText;
import static com.appyet.ListRowsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumListActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.activity.forum.ForumSignUpActivity;
import com.appyet.activity.forum.ForumStatisticsActivity;
import com.miui.updates.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.core.data.forum.ForumStatisticsEntry;
import app.core.helper.BackgroundTask;
import app.forum.account.ForumAccountFragment;
import app.forum.account.ForumStatisticsFragment;

@RunWith(RobolectricTestRunner.class)
public class ForumTest {
    /**
     * Module id of the forum; the key for stored credentials and the expected ARG_MODULE_ID extra.
     */
    static final long FORUM = 8;

    /**
     * Must run before the module loads; a wrong password stored here leaves the card signed out.
     */
    static void storeAccount(String name, String password) {
        app().accountManager.saveUserName(new ForumStatisticsEntry(FORUM), name);
        app().accountManager.savePassword(new ForumStatisticsEntry(FORUM), password);
    }

    static ForumAccountFragment forum(MainActivity activity) {
        AppTestSupport.openModule(activity, "Community");
        // The cast assumes the forum fragment is the one in main_content_frame after the module
        // opens.
        ForumAccountFragment fragment = (ForumAccountFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        waitFor(() -> loaded(fragment));
        return fragment;
    }

    /**
     * Both checks matter: the task can report FINISHED before the card has been made visible.
     */
    static boolean loaded(ForumAccountFragment fragment) {
        return fragment.loadTask.getStatus() == BackgroundTask.Status.FINISHED && fragment.accountCard.getVisibility() == View.VISIBLE;
    }

    /**
     * Blank texts are dropped so empty labels do not break list equality.
     */
    static List<String> card(Activity activity, int id) {
        List<String> texts = new ArrayList<>(texts(activity.findViewById(id)));
        texts.removeIf(String::isEmpty);
        return texts;
    }

    /**
     * A row can start its activity from the application or the activity, so both shadows are
     * asked, the application first; this may return null.
     */
    static Intent tap(Activity activity, int cardId, String row) {
        assertTrue(clickText(activity.findViewById(cardId), row));
        settle();
        Intent intent = shadowOf(app()).getNextStartedActivity();
        return intent != null ? intent : shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void signedOutAccountCardOffersSignInAndSignUp() {
        MainActivity activity = startMain().get();
        forum(activity);
        assertEquals(List.of("Account", "Sign in", "Sign up"), card(activity, R.id.card_account));

        assertTrue(clickText(activity.findViewById(R.id.card_account), "Sign in"));
        // Sign in is started for a result with request code 3 and carries the module id.
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ForumSignInActivity.class.getName(), signIn.intent.getComponent().getClassName());
        assertEquals(3, signIn.requestCode);
        assertEquals(FORUM, signIn.intent.getLongExtra("ARG_MODULE_ID", 0));
        assertTrue(clickText(activity.findViewById(R.id.card_account), "Sign up"));
        ShadowActivity.IntentForResult signUp = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ForumSignUpActivity.class.getName(), signUp.intent.getComponent().getClassName());
        // Sign up uses request code 7.
        assertEquals(7, signUp.requestCode);
    }

    /** Fills in the form that the account card's row starts, taps its button and hands back its result. */
    static ForumSignInActivity form(MainActivity activity, String row, String name, String password) throws Exception {
        assertTrue(clickText(activity.findViewById(R.id.card_account), row));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // asSubclass throws unless the started activity is a ForumSignInActivity or a subclass of
        // it, so the sign-up activity must extend it.
        ForumSignInActivity form = Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName())
                .asSubclass(ForumSignInActivity.class), started.intent).setup().get();
        ((EditText) form.findViewById(R.id.forum_user_name)).setText(name);
        ((EditText) form.findViewById(R.id.forum_password)).setText(password);
        form.findViewById(R.id.forum_submit).performClick();
        // The submit runs in signInTask; the form's state is only read after it has finished.
        waitFor(() -> form.signInTask.getStatus() == BackgroundTask.Status.FINISHED);
        // Only a finishing form has a result; receiveResult hands it to the main activity as the
        // platform would, and settle lets the card reload. A refused form stays open and delivers
        // nothing.
        if (form.isFinishing()) {
            shadowOf(activity).receiveResult(started.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
            settle();
        }
        return form;
    }

    static List<String> reopenedAccountCard(MainActivity activity) {
        // Looked up again because delivering the result may have replaced the fragment.
        ForumAccountFragment fragment = (ForumAccountFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        waitFor(() -> loaded(fragment));
        return card(activity, R.id.card_account);
    }

    /**
     * A refusal keeps the form open and stores no user name; the message shown on the form is
     * returned for the caller to check.
     */
    static String refusal(ForumSignInActivity form) {
        assertFalse(form.isFinishing());
        assertNull(app().accountManager.getUserName(new ForumStatisticsEntry(FORUM)));
        return ((TextView) form.findViewById(R.id.forum_message)).getText().toString();
    }

    @Test
    public void signInWithTheRightPasswordReopensTheModuleSignedIn() throws Exception {
        MainActivity activity = startMain().get();
        forum(activity);
        assertEquals("Community", activity.getSupportActionBar().getTitle());
        ForumSignInActivity form = form(activity, "Sign in", "alice", "wonderland");
        // Success returns RESULT_OK, the card shows the user's rows, and the password is stored.
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertEquals(List.of("alice", "Messages", "Conversations", "Profile", "Sign out"), reopenedAccountCard(activity));
        assertEquals("wonderland", app().accountManager.getPassword(new ForumStatisticsEntry(FORUM)));
    }

    @Test
    public void wrongPasswordKeepsTheFormWithItsMessage() throws Exception {
        MainActivity activity = startMain().get();
        forum(activity);
        assertEquals("Wrong user name or password", refusal(form(activity, "Sign in", "alice", "rabbit")));
    }

    @Test
    public void signUpWithANewNameSignsInAsThatUser() throws Exception {
        MainActivity activity = startMain().get();
        forum(activity);
        // Sign-up adds "dave" to the server's users; finally removes him so the people list in
        // other tests still holds three names.
        try {
            form(activity, "Sign up", "dave", "diver");
            assertEquals(List.of("dave", "Messages", "Conversations", "Profile", "Sign out"), reopenedAccountCard(activity));
            assertEquals("dave", app().accountManager.getUserName(new ForumStatisticsEntry(FORUM)));
        } finally {
            AppTestSupport.server().forum.users.removeIf(user -> user.name.equals("dave"));
        }
    }

    @Test
    public void signUpWithATakenNameIsRefused() throws Exception {
        MainActivity activity = startMain().get();
        forum(activity);
        // "bob" already exists on the server, so sign-up is refused with that name in the message.
        assertEquals("The user name bob is taken", refusal(form(activity, "Sign up", "bob", "other")));
    }

    /** Starts the screen of the intent that a card started, once its rows are loaded. */
    static ForumListActivity<?> screen(Intent intent) throws Exception {
        ForumListActivity<?> screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(ForumListActivity.class), intent).setup().get();
        // Rows are read only after loadTask finishes, since the list fills from it.
        waitFor(() -> screen.loadTask.getStatus() == BackgroundTask.Status.FINISHED);
        return screen;
    }

    /**
     * Each row is a String; multi-line rows join two texts with a newline, as the assertions below
     * expect.
     */
    static List<String> rows(Activity screen) {
        ListView list = screen.findViewById(R.id.forum_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add((String) list.getItemAtPosition(i));
        }
        return rows;
    }

    /**
     * Asserts the empty line is visible before returning its text, so a hidden message cannot
     * pass.
     */
    static String emptyLine(Activity screen) {
        TextView empty = screen.findViewById(R.id.forum_empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        return empty.getText().toString();
    }

    @Test
    public void storedAccountSignsInAndTheProfileListsTheUsersPosts() throws Exception {
        storeAccount("alice", "wonderland");
        MainActivity activity = startMain().get();
        forum(activity);
        assertEquals(List.of("alice", "Messages", "Conversations", "Profile", "Sign out"), card(activity, R.id.card_account));
        // The profile screen is titled with the user name and lists that user's posts as title and
        // body.
        ForumListActivity<?> profile = screen(tap(activity, R.id.card_account, "Profile"));
        assertEquals("alice", profile.getTitle());
        assertEquals(List.of("Welcome\nHello all", "Which feeds do you read?\nThe science notes."), rows(profile));
    }

    @Test
    public void messagesListTheSignedInUsersMessages() throws Exception {
        storeAccount("alice", "wonderland");
        MainActivity activity = startMain().get();
        forum(activity);
        assertEquals(List.of("bob\nLunch on Friday?", "carol\nYour feed list"),
                rows(screen(tap(activity, R.id.card_account, "Messages"))));
    }

    @Test
    public void conversationsListTheOtherMembers() throws Exception {
        storeAccount("bob", "builder");
        MainActivity activity = startMain().get();
        forum(activity);
        // Signed in as bob, each conversation lists its other members, so bob never appears in
        // them.
        assertEquals(List.of("Meetup plans\nalice, carol", "Band practice\ncarol"),
                rows(screen(tap(activity, R.id.card_account, "Conversations"))));
    }

    @Test
    public void messagesWithoutASignInShowTheForumsRefusal() throws Exception {
        storeAccount("alice", "wonderland");
        MainActivity activity = startMain().get();
        forum(activity);
        // The intent is captured while signed in, then the forum cache is cleared before the
        // screen starts, so it loads without that sign-in and shows the forum's refusal.
        Intent messages = tap(activity, R.id.card_account, "Messages");
        app().forumDb.clearForumCache();
        ForumListActivity<?> screen = screen(messages);
        assertEquals(List.of(), rows(screen));
        assertEquals("Not signed in", emptyLine(screen));
    }

    @Test
    public void peopleListsTheMembersByName() throws Exception {
        MainActivity activity = startMain().get();
        forum(activity);
        // People is on the forum card, not the account card, and lists members sorted by name.
        assertEquals(List.of("alice", "bob", "carol"), rows(screen(tap(activity, R.id.card_forum, "People"))));
    }

    @Test
    public void wrongStoredPasswordLeavesTheCardSignedOut() {
        storeAccount("alice", "rabbit");
        MainActivity activity = startMain().get();
        forum(activity);
        assertEquals(List.of("Account", "Sign in", "Sign up"), card(activity, R.id.card_account));
    }

    @Test
    public void signOutClearsTheAccountAndReloadsSignedOut() {
        storeAccount("bob", "builder");
        MainActivity activity = startMain().get();
        ForumAccountFragment signedIn = forum(activity);
        assertTrue(clickText(activity.findViewById(R.id.card_account), "Sign out"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Signing out replaces the fragment, so the new instance is fetched and must differ from
        // the old one.
        ForumAccountFragment reloaded = (ForumAccountFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        assertTrue(reloaded != signedIn);
        waitFor(() -> loaded(reloaded));
        assertEquals(List.of("Account", "Sign in", "Sign up"), card(activity, R.id.card_account));
        // Both stored name and password are gone for the new fragment's session.
        assertNull(app().accountManager.getUserName(reloaded.userSession));
        assertNull(app().accountManager.getPassword(reloaded.userSession));
    }

    static ForumStatisticsFragment statistics(Intent intent) {
        Activity activity = Robolectric.buildActivity(ForumStatisticsActivity.class, intent).setup().get();
        // The activity hosts the statistics fragment in android.R.id.content.
        ForumStatisticsFragment fragment = (ForumStatisticsFragment) ((ForumStatisticsActivity) activity)
                .getSupportFragmentManager().findFragmentById(android.R.id.content);
        waitFor(() -> fragment.statisticsTask.getStatus() == BackgroundTask.Status.FINISHED);
        // Settling after the task lets its result reach the views before tests read them.
        settle();
        return fragment;
    }

    @Test
    public void communityCardOpensTheStatisticsOfWhatTheForumHolds() {
        MainActivity activity = startMain().get();
        forum(activity);
        assertEquals(List.of("Forum", "People", "Statistics"), card(activity, R.id.card_forum));
        Intent intent = tap(activity, R.id.card_forum, "Statistics");
        assertEquals(FORUM, intent.getLongExtra("ARG_MODULE_ID", 0));

        ForumStatisticsFragment stats = statistics(intent);
        // The first ten texts are the header and label/value pairs; only the total of eleven is
        // checked for the rest.
        List<String> rows = card(stats.getActivity(), R.id.card_statistics_stats);
        assertEquals(List.of("Statistics", "Threads", "2", "Posts", "3", "Members", "3", "Active members", "2", "Online"),
                rows.subList(0, 10));
        assertEquals(11, rows.size());
        // Tapping a statistics row shows its value in a toast.
        assertTrue(clickText(stats.statsCard, "Posts"));
        assertEquals("3", ShadowToast.getTextOfLatestToast());

        // A second refresh while the first is still running keeps the same task instead of
        // starting another.
        stats.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        BackgroundTask<?, ?, ?> running = stats.statisticsTask;
        stats.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        assertSame(running, stats.statisticsTask);
    }

    @Test
    public void refusedOrUnreachableStatisticsShowTheEmptyView() {
        // The main activity is started only for its side effects; its controller is not used.
        startMain();
        // With canViewStatistics false the forum refuses: empty view shown, card gone, and the
        // refusal toasted.
        AppTestSupport.server().forum.info.addProperty("canViewStatistics", false);
        try {
            ForumStatisticsFragment refused = statistics(new Intent(app(), ForumStatisticsActivity.class).putExtra("ARG_MODULE_ID", FORUM));
            assertEquals(View.VISIBLE, refused.emptyView.getVisibility());
            assertEquals(View.GONE, refused.statsCard.getVisibility());
            assertEquals("Statistics are not public", ShadowToast.getTextOfLatestToast());
        } finally {
            AppTestSupport.server().forum.info.addProperty("canViewStatistics", true);
        }
        // Points the module's link at a local address the test expects to be unreachable, so
        // loading fails and the empty view shows.
        app().databaseHelper.getWritableDatabase().execSQL("UPDATE Module SET JsonData = ? WHERE ModuleId = ?",
                new Object[]{"{\"Link\": \"http://localhost:9/forum/\"}", FORUM});
        ForumStatisticsFragment down = statistics(new Intent(app(), ForumStatisticsActivity.class).putExtra("ARG_MODULE_ID", FORUM));
        assertEquals(View.VISIBLE, down.emptyView.getVisibility());
    }

    @Test
    public void signedInSearchListsThePostsThatHoldTheQuery() throws Exception {
        storeAccount("alice", "wonderland");
        MainActivity activity = startMain().get();
        ForumAccountFragment fragment = forum(activity);
        assertTrue(ItemActionsTest.menu(activity).findItem(R.id.menu_search).isVisible());
        // The query matches "Hi alice" regardless of case, while the screen title keeps the query
        // as typed.
        fragment.onQueryTextSubmit("ALICE");
        ForumListActivity<?> search = screen(shadowOf(app()).getNextStartedActivity());
        assertEquals("ALICE", search.getTitle());
        assertEquals(List.of("Welcome\nHi alice"), rows(search));
        // With rows present, the empty line stays hidden.
        assertEquals(View.GONE, search.findViewById(R.id.forum_empty).getVisibility());

        fragment.onQueryTextSubmit("feeds");
        assertEquals(List.of("Which feeds do you read?\nThe science notes."), rows(screen(shadowOf(app()).getNextStartedActivity())));
        // A query with no match gives zero rows and the "Nothing found" line.
        fragment.onQueryTextSubmit("weather");
        ForumListActivity<?> none = screen(shadowOf(app()).getNextStartedActivity());
        assertEquals(List.of(), rows(none));
        assertEquals("Nothing found", emptyLine(none));
    }

    @Test
    public void refreshAndResult111ReloadTheCards() {
        MainActivity activity = startMain().get();
        ForumAccountFragment fragment = forum(activity);
        // Credentials are stored after the first load, so only a reload can show the signed-in
        // card.
        storeAccount("alice", "wonderland");
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        BackgroundTask<?, ?, ?> running = fragment.loadTask;
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        assertSame(running, fragment.loadTask);
        // Waits for the reloaded card to show "alice", proving the refresh read the newly stored
        // account.
        waitFor(() -> loaded(fragment) && card(activity, R.id.card_account).contains("alice"));

        // With the session user cleared, request code 5 starts no load (same task), while code 111
        // reloads and signs in again from the stored credentials.
        fragment.userSession.user = null;
        fragment.onActivityResult(5, Activity.RESULT_OK, null);
        assertSame(running, fragment.loadTask);
        fragment.onActivityResult(111, Activity.RESULT_OK, null);
        waitFor(() -> loaded(fragment) && card(activity, R.id.card_account).contains("alice"));
        assertFalse(card(activity, R.id.card_account).contains("Sign in"));
    }
}
