/*
 * Shows a forum module's account screen as two cards: one with account actions that depend on
 * whether the user is signed in, and one with community links for people and statistics. On
 * activity creation the module id is read from the arguments, the module's session is loaded from
 * the forum database, both cards are hidden and LoadAccountTask starts. That task fetches missing
 * forum info and user data, signing in with stored credentials when needed, then rebuilds and
 * reveals both cards. The session object is shared state: the option menu, the card headers and
 * rows, and the click handlers all read its sign-in state and capability checks. Row clicks and
 * the search box launch other forum activities with the module id. Signing out clears the user and
 * stored credentials, runs SignOutTask to refresh the forum and clear its cache, and asks
 * MainActivity to reload the module.
 */
package app.forum.account;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumMessageActivity;
import com.appyet.activity.forum.ForumPeopleActivity;
import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSettingsActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.activity.forum.ForumSignUpActivity;
import com.appyet.activity.forum.ForumStatisticsActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.miui.updates.R;

import app.core.data.forum.ForumStatisticsEntry;
import app.feed.common.Logger;
import app.core.util.ThemeColors;
import app.core.helper.BackgroundTask;
import app.core.helper.MenuTinter;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

/**
 * Also acts as the search view's query and close listener, so setupSearchView wires both callbacks
 * to this instance.
 */
public class ForumAccountFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    /**
     * Application object cast from the activity in onCreate; later callbacks and every inner class
     * reach the forum database, account manager and theme through it, so it cannot be used before
     * onCreate has run.
     */
    public ApplicationContext appContext;

    /**
     * Most recently started load; the refresh menu item checks its status so it does not start a
     * second load while one is still running.
     */
    public LoadAccountTask loadTask;
    /**
     * Forum module id read from the fragment arguments in onActivityCreated and passed as
     * ARG_MODULE_ID to every activity this screen launches.
     */
    public long moduleId;
    /**
     * Session for moduleId, shared by the menu, both cards and the click handlers. They read its
     * sign-in state and capability checks each time they build or act, so a rebuilt card reflects
     * the session as it is at that moment.
     */
    public ForumStatisticsEntry userSession;

    /**
     * Card views found in the activity's view tree; hidden until the first load finishes, then
     * given a freshly built card on every load.
     */
    public CardViewNative accountCard;
    public CardViewNative communityCard;

    public SearchView searchView;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why onQueryTextSubmit checks it before
     * collapsing.
     */
    public MenuItem searchMenuItem = null;

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Hands the query and module id to ForumSearchActivity, then collapses the expanded search
        // field so the action bar returns to its icon. Returning true tells the SearchView that
        // the submit was handled here.
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(intent);
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded())
            searchMenuItem.collapseActionView();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves typing to the SearchView's own handling; nothing here reacts to
        // partial queries.
        return false;
    }

    @Override
    public boolean onClose() {
        // Returning false lets the SearchView carry out its normal close behaviour.
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getArguments() must be non-null. If ARG_MODULE_ID is absent, getLong returns 0 and that
        // becomes the module id.
        moduleId = getArguments().getLong("ARG_MODULE_ID");

        userSession = appContext.forumDb.loadUserSession(moduleId);

        // Looked up through the activity rather than getView(), so these ids must be present in
        // the activity's hierarchy once the fragment view is attached. Both cards start hidden so
        // nothing appears until LoadAccountTask's onPostExecute fills and shows them.
        accountCard = getActivity().findViewById(R.id.card_account);
        accountCard.setVisibility(View.GONE);

        communityCard = getActivity().findViewById(R.id.card_forum);
        communityCard.setVisibility(View.GONE);

        // Starts the first load. Its onPreExecute shows the progress bar, and its onPostExecute
        // builds and reveals both cards.
        loadTask = new LoadAccountTask();
        loadTask.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 111 triggers a reload with a new LoadAccountTask; every other code
        // returns at once.
        switch (requestCode) {
            default:
                return;
            case 111:
                loadTask = new LoadAccountTask();
                loadTask.execute();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu to be called, so this fragment can add its search and
        // refresh items.
        setHasOptionsMenu(true);
        // The activity's application object must be the app's ApplicationContext, or this cast
        // throws ClassCastException.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {

        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.forum_browse_option_menu, menu);

        try {
            MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);

            searchMenuItem = menu.findItem(R.id.menu_search);

            // Search is hidden when the session allows neither searching nor is signed in, or when
            // the host is not MainActivity. For example, signed out with canSearch() true shows
            // it, while signed out with canSearch() false hides it.
            if ((!userSession.canSearch() && !userSession.isSignedIn()) || !(getActivity() instanceof MainActivity)) {
                searchMenuItem.setVisible(false);
            } else {
                searchMenuItem.setVisible(true);
                searchView = (SearchView) searchMenuItem.getActionView();

                setupSearchView();

                // Icon colour follows the contrast with the theme's action bar colour: when the
                // contrasting colour is white, both icons are tinted white, otherwise grey600. The
                // refresh icon is re-tinted only on this branch, so when search is hidden it keeps
                // its inflated look.
                int iconColor = ThemeColors.contrastOf(this.appContext.themeManager.getTheme().ActionBarBgColor);
                if (iconColor == Color.WHITE) {

                    refreshMenuItem.setIcon(R.drawable.refresh);
                    MenuTinter.tint(this.appContext, refreshMenuItem, R.color.white);

                    searchMenuItem.setIcon(R.drawable.magnify);
                    MenuTinter.tint(appContext, searchMenuItem, R.color.white);

                } else {
                    refreshMenuItem.setIcon(R.drawable.refresh);
                    MenuTinter.tint(this.appContext, refreshMenuItem, R.color.grey600);

                    searchMenuItem.setIcon(R.drawable.magnify);
                    MenuTinter.tint(appContext, searchMenuItem, R.color.grey600);
                }
            }
        } catch (Exception e) {
            // Any failure while configuring the items is logged, and the menu keeps whatever state
            // it had reached.
            Logger.error(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {

        // Layout chosen by theme; both variants must contain the progress bar with id progress
        // that showProgress and fadeOutProgress look up.
        if (appContext.themeManager.isDarkTheme())
            return layoutInflater.inflate(R.layout.forum_account_dark, null);
        else
            return layoutInflater.inflate(R.layout.forum_account_light, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menu_refresh:
                // A new load starts only when none has been created yet or the last one has
                // FINISHED, so tapping refresh during a load does nothing.
                if (loadTask == null || loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                    loadTask = new LoadAccountTask();
                    loadTask.execute();
                }
                return super.onOptionsItemSelected(menuItem);
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onResume() {

        super.onResume();
        // Makes sure this fragment's menu items are shown each time it resumes.
        setMenuVisibility(true);
    }

    public final void fadeOutProgress() {

        try {
            // Returns quietly when the fragment has no view, for example when the load ends after
            // the view is gone.
            if (getView() == null)
                return;
            ProgressBar progressBar = this.getView().findViewById(R.id.progress);
            Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
            // The fade only animates the bar's appearance; the listener sets it to GONE when the
            // animation ends so it no longer takes up space.
            fadeOut.setAnimationListener(new HideProgressListener(progressBar));
            progressBar.startAnimation(fadeOut);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);

            // Starts collapsed to an icon until the user expands it.
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));
            SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            if (null != searchManager) {
                // Searchable configuration comes from the host activity's component. If the search
                // service is unavailable, this step is skipped and the view is set up without it.
                SearchableInfo searchableInfo = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(searchableInfo);
            }

            // This fragment receives the submit, text-change and close callbacks.
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    public final void showProgress() {
        try {
            // There is no check on getView() here. If it is null, the NullPointerException is
            // caught and logged, and no progress bar is shown.
            ProgressBar progressBar = this.getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Fetches what the account screen needs, then replaces both cards. onPreExecute shows the
     * progress bar, and onPostExecute builds new cards from the session and fades the bar out.
     */
    public class LoadAccountTask extends BackgroundTask<Void, Void, Boolean> {

        @Override
        public void onPostExecute(Boolean res) {
            // Skips all UI work if the fragment was removed while loading. The Boolean result is
            // not checked, so cards are rebuilt from whatever the session holds even when
            // doInBackground returned FALSE.
            if (!isAdded())
                return;

            // init() builds the card from its initCardHeader and initChildren overrides, which
            // read userSession at this moment.
            CardWithList accountListCard = new ForumAccountCard(appContext);
            accountListCard.init();

            // setCard is used on the first load and replaceCard afterwards, so a refresh swaps the
            // content of the existing card view.
            if (accountCard.getCard() == null) {
                accountCard.setCard(accountListCard);
            } else {
                accountCard.replaceCard(accountListCard);
            }
            accountCard.setVisibility(View.VISIBLE);

            CardWithList communityListCard = new ForumCommunityCard(appContext);
            communityListCard.init();

            if (communityCard.getCard() == null) {
                communityCard.setCard(communityListCard);
            } else {
                communityCard.replaceCard(communityListCard);
            }
            communityCard.setVisibility(View.VISIBLE);

            fadeOutProgress();
        }

        @Override
        public void onPreExecute() {
            showProgress();
        }

        @Override
        public void onProgressUpdate(Void... progress) {
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // Forum info and the user are fetched only when missing, so a refresh after a
                // complete load does no network work. Any exception is logged and turns into
                // FALSE.
                if (userSession.forumInfo == null)
                    appContext.forumDb.loadForumInfo(moduleId);

                // With no user loaded, a sign-in happens only when the forum database reports no
                // active login, using the user name and password stored for this session. The user
                // is then loaded in either case.
                if (userSession.user == null) {
                    if (!appContext.forumDb.isLoggedIn()) {
                        String userName = appContext.accountManager.getUserName(userSession);
                        String password = appContext.accountManager.getPassword(userSession);
                        appContext.forumDb.signIn(userName, password);
                    }

                    appContext.forumDb.loadUser(moduleId);
                }

                return Boolean.TRUE;

            } catch (Exception ex) {
                Logger.error(ex);
            }
            return Boolean.FALSE;
        }
    }

    /**
     * Hides the given bar when a fade ends; the other two callbacks do nothing.
     */
    public class HideProgressListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public HideProgressListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Account card: a header with the user's name and avatar, and rows for sign-in, sign-up,
     * messages, conversations, profile and sign-out as the session allows.
     */
    public class ForumAccountCard extends CardWithList {

        public List<CardWithList.ListObject> items;

        public ForumAccountCard(Context context) {
            super(context);
        }

        @Override
        public int getChildLayoutId() {
            // The row layout follows the theme, matching the screen layout chosen in onCreateView.
            if (appContext.themeManager.isDarkTheme()) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        @Override
        public View setupChildView(int index, CardWithList.ListObject object, View view, ViewGroup parent) {

            TextView labelView = view.findViewById(R.id.row_label);
            TextView valueView = view.findViewById(R.id.row_value);
            ImageView iconView = view.findViewById(R.id.icon);
            AccountItem accountItem = (AccountItem) object;

            labelView.setText(accountItem.title);
            valueView.setText(accountItem.value);
            iconView.setImageResource(accountItem.iconRes);
            // Tints the icon with the value text's current colour, so the icon and the text share
            // the theme's colour.
            iconView.setColorFilter(valueView.getCurrentTextColor());

            return view;
        }

        @Override
        public void initCard() {

        }

        @Override
        public CardHeader initCardHeader() {
            final AccountHeader header = new AccountHeader(getContext());

            // The name and avatar appear only when signed in with a non-empty user name. Otherwise
            // the title is the generic account string and avatarUrl stays null, which makes the
            // header load the default avatar.
            if (userSession.isSignedIn() && !TextUtils.isEmpty(userSession.user.name)) {
                header.setTitle(userSession.user.name);
                header.avatarUrl = userSession.user.avatarUrl;
            } else {
                header.setTitle(getString(R.string.account));
            }
            return header;
        }

        @Override
        public List<CardWithList.ListObject> initChildren() {
            // Rows are added in this order, which is also their display order. Signed out with
            // sign-up allowed gives Sign in, Sign up. Signed in with messages allowed but
            // conversations not gives Messages, Profile, Sign out.
            this.items = new ArrayList<CardWithList.ListObject>();

            if (!userSession.isSignedIn()) {
                AccountItem signInItem = new AccountItem(this);
                signInItem.title = getString(R.string.sign_in);
                signInItem.actionKey = "SIGNIN";
                signInItem.iconRes = R.drawable.account_outline;

                items.add(signInItem);
            }

            if (!userSession.isSignedIn() && userSession.canSignUp()) {
                AccountItem signUpItem = new AccountItem(this);
                signUpItem.title = getString(R.string.sign_up);
                signUpItem.actionKey = "SIGNUP";
                signUpItem.iconRes = R.drawable.account_outline;

                items.add(signUpItem);
            }

            if (userSession.isSignedIn() && userSession.canViewMessages()) {
                AccountItem messageItem = new AccountItem(this);
                messageItem.title = getString(R.string.messages);
                messageItem.actionKey = "MESSAGE";
                messageItem.iconRes = R.drawable.message_text_outline;

                items.add(messageItem);
            }

            if (userSession.isSignedIn() && userSession.canViewConversations()) {
                AccountItem conversationItem = new AccountItem(this);
                conversationItem.title = getString(R.string.conversations);
                conversationItem.actionKey = "CONVERSATION";
                conversationItem.iconRes = R.drawable.message_text_outline;

                items.add(conversationItem);
            }

            if (userSession.isSignedIn()) {
                AccountItem profileItem = new AccountItem(this);
                profileItem.title = getString(R.string.profile);
                profileItem.actionKey = "PROFILE";
                profileItem.iconRes = R.drawable.account_outline;

                items.add(profileItem);
            }

            if (userSession.isSignedIn()) {
                AccountItem signOutItem = new AccountItem(this);
                signOutItem.title = getString(R.string.sign_out);
                signOutItem.actionKey = "SIGNOUT";
                signOutItem.iconRes = R.drawable.logout_variant;

                items.add(signOutItem);
            }

            return items;
        }

        /**
         * Header layout holding an avatar drawee and a title; avatarUrl is filled in by
         * initCardHeader.
         */
        public class AccountHeader extends CardHeader {

            public String avatarUrl;

            public AccountHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public void setupInnerViewElements(ViewGroup parent, View view) {
                if (view != null) {
                    // Each part is filled only if the inflated layout contains its view.
                    SimpleDraweeView iconView = view.findViewById(R.id.card_header_ico);
                    if (iconView != null) {
                        try {
                            // Without a URL, the bundled default avatar for the current theme is
                            // loaded; otherwise the URL is parsed and fetched. Passing the old
                            // controller lets Fresco reuse it when the header is rebound, and
                            // tap-to-retry is turned off.
                            if (TextUtils.isEmpty(avatarUrl)) {
                                if (appContext.themeManager.isDarkTheme()) {
                                    iconView.setController(Fresco.newDraweeControllerBuilder()
                                            .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_dark).build())
                                            .setTapToRetryEnabled(false)
                                            .setOldController(iconView.getController()).build());
                                } else {
                                    iconView.setController(Fresco.newDraweeControllerBuilder()
                                            .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_light).build())
                                            .setTapToRetryEnabled(false)
                                            .setOldController(iconView.getController()).build());
                                }
                            } else {
                                iconView.setController(Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build())
                                        .setTapToRetryEnabled(false)
                                        .setOldController(iconView.getController()).build());
                            }
                        } catch (Exception e) {
                            // An image setup error is logged and does not stop the title from
                            // being set below.
                            Logger.error(e);
                        }
                    }

                    TextView titleView = view.findViewById(R.id.card_header_title);

                    if (titleView != null) {
                        // mTitle holds the value given to setTitle in initCardHeader; the text
                        // then gets the theme's title colour.
                        titleView.setText(mTitle);

                        if (appContext.themeManager.isDarkTheme()) {
                            titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }


                }
            }
        }

        /**
         * One account row. initChildren sets its title, icon and actionKey, and setupChildView
         * shows value in the row's value column.
         */
        public class AccountItem extends CardWithList.DefaultListObject {
            public String title;
            public String value;
            public int iconRes;
            public String actionKey;

            public AccountItem(Card parentCard) {
                super(parentCard);

                // The click handler is registered at construction, so every row built by
                // initChildren is clickable.
                setupListener();
            }

            public final void setupListener() {
                setOnItemClickListener(new CardWithList.OnItemClickListener() {

                    @Override
                    public void onItemClick(LinearListView listView, View view, int index, CardWithList.ListObject object) {
                        // Dispatches on actionKey; a key with no matching branch does nothing.
                        AccountItem item = (AccountItem) object;

                        if (item.actionKey.equals("MESSAGE")) {
                            Intent intent = new Intent(appContext, ForumMessageActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (item.actionKey.equals("CONVERSATION")) {
                            Intent intent = new Intent(appContext, ForumConversationActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (item.actionKey.equals("SETTINGS")) {
                            Intent intent = new Intent(appContext, ForumSettingsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (item.actionKey.equals("PEOPLE")) {
                            Intent intent = new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (item.actionKey.equals("PROFILE")) {
                            // Sign-in state is checked again at click time. The user's name and id
                            // are passed so the profile screen knows which user to show.
                            if (userSession.isSignedIn()) {
                                Intent intent = new Intent(appContext, ForumProfileActivity.class);
                                intent.putExtra("ARG_MODULE_ID", moduleId);
                                intent.putExtra("ARG_USER_NAME", userSession.user.name);
                                intent.putExtra("ARG_USER_ID", userSession.user.id);
                                appContext.startActivity(intent);
                            }
                        } else if (item.actionKey.equals("SIGNIN")) {
                            Intent intent = new Intent(appContext, ForumSignInActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            // Sign-in and sign-up are started through the host activity, with
                            // request codes 3 and 7, so their results are delivered to the
                            // activity's onActivityResult.
                            getActivity().startActivityForResult(intent, 3);
                        } else if (item.actionKey.equals("SIGNUP")) {
                            Intent intent = new Intent(appContext, ForumSignUpActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivityForResult(intent, 7);
                        } else if (item.actionKey.equals("SIGNOUT")) {
                            // Sign-out asks for confirmation first; choosing no only dismisses the
                            // dialog.
                            new MaterialAlertDialogBuilder(getActivity())
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setMessage(getString(R.string.sign_out_prompt))
                                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Clears the cached user and stored credentials, then
                                            // starts SignOutTask. reloadModule is called as soon
                                            // as execute() returns, without waiting for that task
                                            // to finish.
                                            userSession.user = null;

                                            appContext.accountManager.saveUserName(userSession, null);
                                            appContext.accountManager.savePassword(userSession, null);

                                            new SignOutTask().execute();

                                            // Refresh the module
                                            ((MainActivity) getActivity()).reloadModule(true, false, moduleId);
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.no), null).show();
                        }
                    }
                });
            }
        }
    }

    /**
     * Community card: a fixed forum header, plus rows for people and statistics, each present only
     * when the session allows it.
     */
    public class ForumCommunityCard extends CardWithList {

        public List<CardWithList.ListObject> items;

        public ForumCommunityCard(Context context) {
            super(context);
        }

        @Override
        public int getChildLayoutId() {
            // Uses the same theme-dependent row layout as the account card.
            if (appContext.themeManager.isDarkTheme()) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        @Override
        public View setupChildView(int index, CardWithList.ListObject object, View view, ViewGroup parent) {

            TextView labelView = view.findViewById(R.id.row_label);
            TextView valueView = view.findViewById(R.id.row_value);
            ImageView iconView = view.findViewById(R.id.icon);
            CommunityItem infoItem = (CommunityItem) object;

            labelView.setText(infoItem.title);
            valueView.setText(infoItem.value);
            iconView.setImageResource(infoItem.iconRes);
            // Same tinting as the account rows: the icon takes the value text's colour.
            iconView.setColorFilter(valueView.getCurrentTextColor());

            return view;
        }

        @Override
        public void initCard() {

        }

        @Override
        public CardHeader initCardHeader() {
            final CommunityHeader header = new CommunityHeader(getContext());
            // The title is always the forum string, and avatarUrl is left unset.
            header.setTitle(getString(R.string.forum));
            return header;
        }

        @Override
        public List<CardWithList.ListObject> initChildren() {
            // If neither capability is granted, the list is empty; otherwise People comes before
            // Statistics.
            this.items = new ArrayList<CardWithList.ListObject>();

            if (userSession.canViewPeople()) {
                CommunityItem peopleItem = new CommunityItem(this);
                peopleItem.title = getString(R.string.people);
                peopleItem.actionKey = "PEOPLE";
                peopleItem.iconRes = R.drawable.account_outline;

                items.add(peopleItem);
            }

            if (userSession.canViewStatistics()) {
                CommunityItem statisticsItem = new CommunityItem(this);
                statisticsItem.title = getString(R.string.statistics);
                statisticsItem.actionKey = "STATISTICS";
                statisticsItem.iconRes = R.drawable.label_variant_outline;

                items.add(statisticsItem);
            }

            return items;
        }

        public class CommunityHeader extends CardHeader {

            public String avatarUrl;

            public CommunityHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public void setupInnerViewElements(ViewGroup parent, View view) {
                if (view != null) {
                    SimpleDraweeView iconView = view.findViewById(R.id.card_header_ico);
                    if (iconView != null) {
                        // initCardHeader() never sets avatarUrl, so on this card the icon is hidden
                        // rather than showing a default.
                        if (TextUtils.isEmpty(avatarUrl)) {
                            iconView.setVisibility(View.GONE);
                        } else {
                            try {
                                iconView.setController(Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build())
                                        .setTapToRetryEnabled(false)
                                        .setOldController(iconView.getController()).build());
                            } catch (Exception e) {
                                Logger.error(e);
                            }
                        }
                    }

                    // Title handling matches AccountHeader: the text comes from setTitle and its
                    // colour from the theme.
                    TextView titleView = view.findViewById(R.id.card_header_title);

                    if (titleView != null) {
                        titleView.setText(mTitle);

                        if (appContext.themeManager.isDarkTheme()) {
                            titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }


                }
            }
        }

        /**
         * Community row with the same fields as AccountItem; initChildren sets only its title,
         * icon and actionKey.
         */
        public class CommunityItem extends CardWithList.DefaultListObject {
            public String title;
            public String value;
            public int iconRes;
            public String actionKey;

            public CommunityItem(Card parentCard) {
                super(parentCard);

                setupListener();
            }

            public final void setupListener() {
                setOnItemClickListener(new CardWithList.OnItemClickListener() {

                    @Override
                    public void onItemClick(LinearListView listView, View view, int index, CardWithList.ListObject object) {
                        // Only STATISTICS and PEOPLE are handled, and each opens its activity for
                        // this module.
                        CommunityItem item = (CommunityItem) object;

                        if (item.actionKey.equals("STATISTICS")) {
                            Intent intent = new Intent(appContext, ForumStatisticsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (item.actionKey.equals("PEOPLE")) {
                            Intent intent = new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        }
                    }
                });
            }
        }
    }

    /**
     * Runs after the sign-out confirmation. It refreshes this module's forum in the background and
     * then clears the forum cache.
     */
    public class SignOutTask extends BackgroundTask<Void, Void, Void> {
        public boolean loaded;

        @Override
        public void onPostExecute(Void res) {

            try {
                // Only checks that the fragment is still added; no UI is updated here after
                // sign-out.
                if (!isAdded())
                    return;
            } catch (Exception e) {
                Logger.error(e);
            }
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public void onProgressUpdate(Void... progress) {
        }

        @Override
        public Void doInBackground(Void... params) {
            // The result of refreshForum is kept in loaded. clearForumCache runs after it whatever
            // that result is.
            loaded = appContext.forumDb.refreshForum(moduleId);
            appContext.forumDb.clearForumCache();
            return null;
        }
    }


}
