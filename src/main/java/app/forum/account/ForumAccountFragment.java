/*
 * Shows a forum module's account screen as two cards: one with account actions that depend on
 * sign-in state, and one with forum tools such as people and statistics. onActivityCreated reads
 * the module id, looks up the forum's ForumStatistics object, hides both card views and starts a
 * LoadTask. That task loads config and the current user in the background, then builds fresh
 * AccountCard and ToolsCard instances and shows them. Every card, row and task reads the shared
 * forumSession field, so its state when a card is built decides which rows appear. Row clicks,
 * search submits and sign-out start other forum activities, passing the module id as
 * ARG_MODULE_ID.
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
import com.effortlessenglishpodcast.androidapp.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.core.util.ErrorLogger;
import app.core.util.ThemeUtil;
import app.core.data.forum.ForumStatistics;
import app.core.common.AsyncTaskBase;
import app.core.common.MenuIconTinter;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

public class ForumAccountFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    public ApplicationContext appContext;
    /**
     * Read from the ARG_MODULE_ID argument in onActivityCreated, passed to each started activity
     * as ARG_MODULE_ID and used in forumManager calls such as loadConfig, loadCurrentUser and
     * signOut.
     */
    public long moduleId;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why onQueryTextSubmit checks it before
     * collapsing.
     */
    public MenuItem searchMenuItem = null;
    public SearchView searchView;
    /**
     * Fetched once from forumManager in onActivityCreated; the sign-out dialog sets its
     * currentUser to null, and LoadTask checks currentUser and config to decide what to load.
     */
    public ForumStatistics forumSession;
    /**
     * Holds the latest load task. The refresh menu item starts a new one only when this is null or
     * finished, while onActivityCreated and onActivityResult replace it without checking.
     */
    public LoadTask loadTask;

    /**
     * Both card views are looked up in the activity's view hierarchy and stay hidden until the
     * first LoadTask finishes and fills them.
     */
    public CardViewNative accountCard;
    public CardViewNative forumCard;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A Bundle returns 0 from getLong when the key is absent, so a missing argument would look
        // up module 0.
        moduleId = getArguments().getLong("ARG_MODULE_ID");
        forumSession = appContext.forumManager.getForum(moduleId);

        accountCard = (CardViewNative) getActivity().findViewById(R.id.card_account);
        accountCard.setVisibility(View.GONE);

        forumCard = (CardViewNative) getActivity().findViewById(R.id.card_forum);
        forumCard.setVisibility(View.GONE);
        loadTask = new LoadTask();
        loadTask.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with request code 111 reloads both cards whatever the resultCode is, so sign-in
        // state changes made elsewhere are picked up.
        if (requestCode == 111) {
            loadTask = new LoadTask();
            loadTask.execute();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected would not
        // be invoked.
        setHasOptionsMenu(true);
        // Set here because onCreateView, the menu code and every inner class reach the theme,
        // preferences and forumManager through appContext.
        appContext = (ApplicationContext) this.getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_browse_option_menu, menu);

        try {
            final MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            searchMenuItem = menu.findItem(R.id.menu_search);
            // Search is offered only when guests may search or the user is signed in, and only
            // inside MainActivity. After each load, LoadTask calls invalidateOptionsMenu, so this
            // rule is evaluated again against the new sign-in state.
            if ((forumSession.isGuestSearchEnabled() || forumSession.isSignedIn()) && getActivity() instanceof MainActivity) {
                searchMenuItem.setVisible(true);
                searchView = (SearchView) searchMenuItem.getActionView();
                setupSearch();
                // When white contrasts best with the action bar background, both icons are tinted
                // white. Otherwise they get grey600, so for example a light bar shows grey icons.
                if (ThemeUtil.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                    refreshItem.setIcon(R.drawable.refresh);
                    MenuIconTinter.tint(appContext, refreshItem, R.color.white);
                    searchMenuItem.setIcon(R.drawable.magnify);
                    MenuIconTinter.tint(appContext, searchMenuItem, R.color.white);
                } else {
                    refreshItem.setIcon(R.drawable.refresh);
                    MenuIconTinter.tint(appContext, refreshItem, R.color.grey600);
                    searchMenuItem.setIcon(R.drawable.magnify);
                    MenuIconTinter.tint(appContext, searchMenuItem, R.color.grey600);
                }
            } else {
                searchMenuItem.setVisible(false);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        if (appContext.themeManager.isDarkTheme()) {
            view = inflater.inflate(R.layout.forum_account_dark, null);
        } else {
            view = inflater.inflate(R.layout.forum_account_light, null);
        }

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_refresh) {
            // Keeps repeated refresh taps from starting overlapping loads: a pending or running
            // task is left alone. The item then falls through to the superclass result.
            if (loadTask == null || loadTask.getStatus() == AsyncTaskBase.TaskStatus.FINISHED) {
                loadTask = new LoadTask();
                loadTask.execute();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Makes sure the menu items are shown again each time the fragment resumes.
        setMenuVisibility(true);
    }

    @Override
    public boolean onClose() {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(intent);

        // Collapsing the action view closes the search box after the query has been handed off.
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded())
            searchMenuItem.collapseActionView();
        return true;
    }

    /**
     * Must be called after searchView has been taken from the menu item's action view, as
     * onCreateOptionsMenu does. The searchable info comes from the host activity's component, and
     * it is skipped if the system search service is unavailable.
     */
    public final void setupSearch() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);

            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));
            SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                SearchableInfo info = searchManager.getSearchableInfo(this.getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }

            // The fragment itself handles submits and closes through the listener methods above.
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Called from LoadTask.onPreExecute. If the fragment has no view yet, the lookup throws and
     * the exception is logged instead of stopping the load.
     */
    public final void showProgress() {
        try {
            ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Fades the progress bar out instead of hiding it at once. HideProgressListener then sets it
     * GONE when the fade ends, so it no longer takes up layout space.
     */
    public final void fadeOutProgress() {
        try {
            if (getView() != null) {
                final ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
                Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                animation.setAnimationListener(new HideProgressListener(progressBar));
                progressBar.startAnimation(animation);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Built anew on every load, so its rows reflect forumSession at that moment. For example,
     * signed out with sign-up enabled gives Sign in and Sign up; signed in with messages on and
     * conversations off gives Messages, Profile and Sign out.
     */
    public class AccountCard extends CardWithList {
        public List<ListObject> rows;

        public AccountCard(Context context) {
            super(context);
        }

        @Override
        public int getChildLayoutId() {
            // Dark and light themes use separate row layouts, and both must contain row_label,
            // row_value and icon for setupChildView.
            if (appContext.themeManager.isDarkTheme()) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        @Override
        public CardHeader initCardHeader() {
            AccountHeader header = new AccountHeader(this.getContext());
            // The username and avatar are shown only when signed in with a non-empty name.
            // Otherwise the header uses the generic account title, and avatarUrl stays null, so
            // the header draws the default avatar.
            if (forumSession.isSignedIn() && !TextUtils.isEmpty(forumSession.currentUser.userName)) {
                header.setTitle(forumSession.currentUser.userName);
                header.avatarUrl = forumSession.currentUser.avatarUrl;
            } else {
                header.setTitle(getString(R.string.account));
            }
            return header;
        }

        @Override
        public List<ListObject> initChildren() {

            // Rows are added in a fixed order, so the visible order is sign in, sign up, messages,
            // conversations, profile, sign out, minus those whose conditions fail.
            rows = new ArrayList<ListObject>();
            if (!forumSession.isSignedIn()) {
                AccountRow row = new AccountRow(this);
                row.label = ForumAccountFragment.this.getString(R.string.sign_in);
                row.action = "SIGNIN";
                row.iconResId = R.drawable.account_outline;
                rows.add(row);
            }
            // Sign up appears only alongside sign in, and only when the forum allows registration.
            if (!forumSession.isSignedIn() && forumSession.isSignUpEnabled()) {
                AccountRow row = new AccountRow(this);
                row.label = ForumAccountFragment.this.getString(R.string.sign_up);
                row.action = "SIGNUP";
                row.iconResId = R.drawable.account_outline;
                rows.add(row);
            }
            if (forumSession.isSignedIn() && forumSession.isMessageEnabled()) {
                AccountRow row = new AccountRow(this);
                row.label = ForumAccountFragment.this.getString(R.string.messages);
                row.action = "MESSAGE";
                row.iconResId = R.drawable.message_text_outline;
                rows.add(row);
            }
            if (forumSession.isSignedIn() && forumSession.isConversationEnabled()) {
                AccountRow row = new AccountRow(this);
                row.label = ForumAccountFragment.this.getString(R.string.conversations);
                row.action = "CONVERSATION";
                row.iconResId = R.drawable.message_text_outline;
                rows.add(row);
            }
            // Profile and sign out depend only on sign-in state, so every signed-in user gets at
            // least these two rows.
            if (forumSession.isSignedIn()) {
                AccountRow row = new AccountRow(this);
                row.label = ForumAccountFragment.this.getString(R.string.profile);
                row.action = "PROFILE";
                row.iconResId = R.drawable.account_outline;
                rows.add(row);
            }
            if (forumSession.isSignedIn()) {
                AccountRow row = new AccountRow(this);
                row.label = ForumAccountFragment.this.getString(R.string.sign_out);
                row.action = "SIGNOUT";
                row.iconResId = R.drawable.logout_variant;
                rows.add(row);
            }

            return rows;
        }

        @Override
        public View setupChildView(int position, ListObject object, View convertView, ViewGroup parent) {
            // The row view comes in as convertView and is filled in place. The value field is
            // never set by initChildren, so the value text is blank.
            TextView label = (TextView) convertView.findViewById(R.id.row_label);
            TextView value = (TextView) convertView.findViewById(R.id.row_value);
            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
            AccountRow row = (AccountRow) object;
            label.setText(row.label);
            value.setText(row.value);
            icon.setImageResource(row.iconResId);
            // Tints the icon with the value text's colour, so icons follow the theme's text colour
            // without separate dark and light drawables.
            icon.setColorFilter(value.getCurrentTextColor());
            return convertView;
        }

        @Override
        public void initCard() {
        }

        /**
         * Without avatarUrl, the header shows a theme-matched default avatar from resources;
         * otherwise the URL is parsed and loaded through Fresco. Passing the old controller lets
         * Fresco reuse it, and autoplay is off, so animated avatars stay still.
         */
        public class AccountHeader extends CardHeader {
            public String avatarUrl;

            public AccountHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public void setupInnerViewElements(ViewGroup view, View convertView) {
                if (convertView != null) {
                    SimpleDraweeView ico = (SimpleDraweeView) convertView.findViewById(R.id.card_header_ico);
                    if (ico != null) {
                        try {
                            if (TextUtils.isEmpty(avatarUrl)) {
                                if (appContext.themeManager.isDarkTheme()) {
                                    ico.setController(Fresco.newDraweeControllerBuilder()
                                            .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_dark).build())
                                            .setAutoPlayAnimations(false).setOldController(ico.getController()).build());
                                } else {
                                    ico.setController(Fresco.newDraweeControllerBuilder()
                                            .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_light).build())
                                            .setAutoPlayAnimations(false).setOldController(ico.getController()).build());
                                }
                            } else {
                                ico.setController(Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build())
                                        .setAutoPlayAnimations(false).setOldController(ico.getController()).build());
                            }
                        } catch (Exception ex) {
                            ErrorLogger.log(ex);
                        }
                    }


                    // mTitle comes from the setTitle call in initCardHeader. The title colour
                    // follows the current theme.
                    TextView title = (TextView) convertView.findViewById(R.id.card_header_title);
                    if (title != null) {
                        title.setText(mTitle);
                        if (appContext.themeManager.isDarkTheme()) {
                            title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }

        /**
         * The action string set in initChildren decides what a click does. The click handler is
         * installed in the constructor, so each row gets one as soon as it is created.
         */
        public class AccountRow extends DefaultListObject {
            public String label;
            public String value;
            public int iconResId;
            public String action;

            public AccountRow(Card card) {
                super(card);
                initClickHandler();
            }

            public final void initClickHandler() {
                this.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView listView, View view, int position, ListObject row) {
                        AccountRow accountRow = (AccountRow) row;
                        // Each creation path in initChildren sets action before the row is shown,
                        // so these equals calls have a non-null receiver.
                        if (accountRow.action.equals("MESSAGE")) {
                            Intent intent = new Intent(appContext, ForumMessageActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (accountRow.action.equals("CONVERSATION")) {
                            Intent intent = new Intent(appContext, ForumConversationActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (accountRow.action.equals("SETTINGS")) {
                            Intent intent = new Intent(appContext, ForumSettingsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (accountRow.action.equals("PEOPLE")) {
                            Intent intent = new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (accountRow.action.equals("PROFILE")) {
                            // Sign-in state is checked again here because it can change between
                            // building the card and the click. A stale Profile row then does
                            // nothing.
                            if (forumSession.isSignedIn()) {
                                Intent intent = new Intent(appContext, ForumProfileActivity.class);
                                intent.putExtra("ARG_MODULE_ID", moduleId);
                                intent.putExtra("ARG_USER_NAME", forumSession.currentUser.userName);
                                intent.putExtra("ARG_USER_ID", forumSession.currentUser.userId);
                                appContext.startActivity(intent);
                            }
                        } else if (accountRow.action.equals("SIGNIN")) {
                            // Sign-in and sign-up are started from the host activity with request
                            // codes 3 and 7, so their results go to the activity's
                            // onActivityResult.
                            Intent intent = new Intent(appContext, ForumSignInActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivityForResult(intent, 3);
                        } else if (accountRow.action.equals("SIGNUP")) {
                            Intent intent = new Intent(appContext, ForumSignUpActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivityForResult(intent, 7);
                        } else if (accountRow.action.equals("SIGNOUT")) {
                            // Sign-out first asks for confirmation. Choosing no just dismisses the
                            // dialog.
                            new MaterialAlertDialogBuilder(getActivity())
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setMessage(getString(R.string.sign_out_prompt))
                                    .setPositiveButton(getString(R.string.yes),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Clears the in-memory user and the stored
                                                    // credentials before anything else, so a later
                                                    // LoadTask reads null credentials instead of signing
                                                    // back in with the old ones.
                                                    forumSession.currentUser = null;
                                                    appContext.preferences.setForumUserName(forumSession, null);
                                                    appContext.preferences.setForumPassword(forumSession, null);
                                                    // The server-side sign-out runs in the background.
                                                    // The module is reopened at once, without waiting
                                                    // for that task to finish.
                                                    new RefreshTask().execute();
                                                    ((MainActivity) getActivity()).openModule(true, false, moduleId);
                                                }
                                            }).setNegativeButton(getString(R.string.no), null).show();
                        }
                    }
                });
            }
        }
    }

    /**
     * Holds the progress bar to hide. Only the end of the fade matters, so the other two callbacks
     * are empty.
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
     * Runs signOut and then resets forumManager off the UI thread. The result of signOut is stored
     * in changed.
     */
    public class RefreshTask extends AsyncTaskBase<Void, Void, Void> {
        public boolean changed;

        @Override
        public void onPreExecute() {
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public Void doInBackground(Void... params) {
            changed = appContext.forumManager.signOut(moduleId);
            appContext.forumManager.reset();
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            try {
                // Returns early when the fragment is no longer attached, because nothing may touch
                // its views then.
                if (!isAdded())
                    return;

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

    }

    /**
     * Loads missing forum data in the background and then rebuilds both cards. doInBackground
     * returns true on success and false after logging an error, but onPostExecute rebuilds the
     * cards either way.
     */
    public class LoadTask extends AsyncTaskBase<Void, Void, Boolean> {
        @Override
        public void onPreExecute() {
            showProgress();
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // The config is fetched only when it is missing, so later refreshes skip this
                // network step.
                if (forumSession.config == null) {
                    appContext.forumManager.loadConfig(moduleId);
                }
                // The user is loaded only when none is cached. The sign-out dialog sets
                // currentUser to null, so the next load goes through this branch again.
                if (forumSession.currentUser == null) {
                    // sign in again with the stored credentials before loading the user
                    if (!appContext.forumManager.isLoggedIn()) {
                        String userName = appContext.preferences.getForumUserName(forumSession);
                        String password = appContext.preferences.getForumPassword(forumSession);
                        appContext.forumManager.login(userName, password);
                    }

                    appContext.forumManager.loadCurrentUser(moduleId);
                }
                return true;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return false;
            }

        }

        @Override
        public void onPostExecute(Boolean changed) {
            // The fragment may have been detached while the background work ran. Without this
            // check, getActivity and the card views could fail.
            if (!isAdded())
                return;

            // init builds the header and the rows from the current forumSession, so the rows
            // reflect the sign-in state this load has just established.
            AccountCard accountList = new AccountCard(appContext);
            accountList.init();
            // On the first load the view has no card yet and gets one set. Later loads pass the
            // new card to replaceCard() on the existing view instead.
            if (accountCard.getCard() == null) {
                accountCard.setCard(accountList);
            } else {
                accountCard.replaceCard(accountList);
            }
            accountCard.setVisibility(View.VISIBLE);

            ToolsCard toolsList = new ToolsCard(appContext);
            toolsList.init();
            if (forumCard.getCard() == null) {
                forumCard.setCard(toolsList);
            } else {
                forumCard.replaceCard(toolsList);
            }
            forumCard.setVisibility(View.VISIBLE);
            // Rebuilds the options menu, so search visibility is recalculated for the new sign-in
            // state.
            getActivity().invalidateOptionsMenu();

            // The progress bar fades only after both cards have been made visible.
            fadeOutProgress();
        }
    }

    /**
     * Its rows depend only on the forum's feature flags, not on sign-in. With people and
     * statistics both enabled it lists People then Statistics; with neither, the card's list is
     * empty.
     */
    public class ToolsCard extends CardWithList {
        public List<ListObject> rows;

        public ToolsCard(Context context) {
            super(context);
        }

        @Override
        public int getChildLayoutId() {
            if (appContext.themeManager.isDarkTheme()) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        @Override
        public CardHeader initCardHeader() {
            ToolsHeader header = new ToolsHeader(this.getContext());
            // The tools header has a fixed title. Its avatarUrl is never assigned, so the header
            // icon is hidden.
            header.setTitle(getString(R.string.forum));
            return header;
        }

        @Override
        public List<ListObject> initChildren() {

            rows = new ArrayList<ListObject>();
            if (forumSession.isPeopleEnabled()) {
                ToolRow row = new ToolRow(this);
                row.label = ForumAccountFragment.this.getString(R.string.people);
                row.action = "PEOPLE";
                row.iconResId = R.drawable.account_outline;
                rows.add(row);
            }
            if (forumSession.isStatisticsEnabled()) {
                ToolRow row = new ToolRow(this);
                row.label = ForumAccountFragment.this.getString(R.string.statistics);
                row.action = "STATISTICS";
                row.iconResId = R.drawable.label_variant_outline;
                rows.add(row);
            }

            return rows;
        }

        @Override
        public View setupChildView(int position, ListObject object, View convertView, ViewGroup parent) {
            TextView label = (TextView) convertView.findViewById(R.id.row_label);
            TextView value = (TextView) convertView.findViewById(R.id.row_value);
            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
            ToolRow row = (ToolRow) object;
            label.setText(row.label);
            value.setText(row.value);
            icon.setImageResource(row.iconResId);
            icon.setColorFilter(value.getCurrentTextColor());
            return convertView;
        }

        @Override
        public void initCard() {
        }

        public class ToolsHeader extends CardHeader {
            public String avatarUrl;
            public ToolsHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public void setupInnerViewElements(ViewGroup view, View convertView) {
                if (convertView != null) {
                    SimpleDraweeView ico = (SimpleDraweeView) convertView.findViewById(R.id.card_header_ico);
                    if (ico != null) {
                        try {
                            // An empty avatarUrl hides the icon view instead of showing a default
                            // image, unlike the account header.
                            if (TextUtils.isEmpty(avatarUrl)) {
                                ico.setVisibility(View.GONE);
                            } else {
                                ico.setController(Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build())
                                        .setAutoPlayAnimations(false).setOldController(ico.getController()).build());
                            }
                        } catch (Exception ex) {
                            ErrorLogger.log(ex);
                        }
                    }


                    TextView title = (TextView) convertView.findViewById(R.id.card_header_title);
                    if (title != null) {
                        title.setText(mTitle);
                        if (appContext.themeManager.isDarkTheme()) {
                            title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }

        /**
         * Works like AccountRow but with its own click dispatch. The constructor installs the
         * handler, so every tool row responds to clicks.
         */
        public class ToolRow extends DefaultListObject {
            public String label;
            public String value;
            public int iconResId;
            public String action;

            public ToolRow(Card card) {
                super(card);
                initClickHandler();
            }

            public final void initClickHandler() {
                this.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView listView, View view, int position, ListObject row) {
                        ToolRow toolRow = (ToolRow) row;
                        // Each action opens its activity with just the module id. Any other action
                        // string does nothing.
                        if (toolRow.action.equals("STATISTICS")) {
                            Intent intent = new Intent(appContext, ForumStatisticsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (toolRow.action.equals("PEOPLE")) {
                            Intent intent = new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        }
                    }
                });
            }
        }
    }
}
