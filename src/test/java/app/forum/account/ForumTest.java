/*
 * Exercises the forum screens end to end against the server started in setUp, whose Forum module
 * id is found once per test. Most tests open the module in MainActivity with openForum, find the
 * account screen by walking the fragment tags, and tap its card rows by label. Tapping a row makes
 * the app request an activity; the test builds that activity itself from the recorded intent,
 * because Robolectric does not start it. Form activities are driven through submit, and results
 * are fed back with receiveResult. Since loading is asynchronous, every step waits through await
 * on a task's FINISHED status or a visible change.
 */
package app.forum.account;

import static app.Fixtures.await;
import static app.Fixtures.startServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.*;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.effortlessenglishpodcast.androidapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.DecimalFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.common.AsyncTaskBase;
import app.core.data.forum.ForumStatistics;
import app.core.data.forum.ForumStatsResponse;
import app.core.main.ActiveFragmentInfo;
import it.gmariotti.cardslib.library.prototypes.LinearListView;

/** The forum screens against the stub server's forum. */
@RunWith(RobolectricTestRunner.class)
public class ForumTest {
    private ApplicationContext app;
    private long forumId;

    @Before
    public void setUp() {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        startServer(app);
        // If several modules have type "Forum" the last one wins; with none, forumId stays 0.
        for (Module module : app.dataStore.getModules()) {
            if ("Forum".equals(module.getType())) forumId = module.getModuleId();
        }
    }

    /**
     * Null-safe, because a screen's loadTask is not set until its first load starts, and await
     * polls before that.
     */
    private static boolean finished(AsyncTaskBase<?, ?, ?> task) {
        return task != null && task.getStatus() == AsyncTaskBase.TaskStatus.FINISHED;
    }

    /**
     * Only stores credentials; nothing signs in until the next load of the account screen reads
     * them, so call it before openForum or before a refresh.
     */
    private void signInLater(String user, String password) {
        ForumStatistics forum = app.forumManager.getForum(forumId);
        app.preferences.setForumUserName(forum, user);
        app.preferences.setForumPassword(forum, password);
    }

    /**
     * Follows ContentFrameFragment, then its child ForumBrowseFragment, then that one's
     * ForumAccountFragment; returns null while the browse fragment is absent, such as just after a
     * recreate.
     */
    private ForumAccountFragment account(MainActivity main) {
        Fragment root = main.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
        Fragment browse = root.getChildFragmentManager().findFragmentByTag("ForumBrowseFragment");
        return browse == null ? null
                : (ForumAccountFragment) browse.getChildFragmentManager().findFragmentByTag("ForumAccountFragment");
    }

    /** Opens the Forum module in MainActivity and waits for its account screen. */
    private MainActivity openForum(ActivityController<MainActivity> controller) {
        MainActivity main = controller.setup().get();
        // Waiting for both a present account screen and a finished load keeps tests from reading
        // its cards before they are filled.
        main.openModule(false, true, forumId);
        await(() -> account(main) != null && finished(account(main).loadTask));
        return main;
    }

    private MainActivity openForum() {
        return openForum(Robolectric.buildActivity(MainActivity.class));
    }

    /**
     * Collects row views of a card: the children of a LinearListView are rows, other groups are
     * searched depth first, and plain views add nothing, so nested wrappers around the list do not
     * matter.
     */
    private static List<View> rows(View card) {
        List<View> rows = new ArrayList<>();
        if (card instanceof LinearListView) {
            for (int i = 0; i < ((ViewGroup) card).getChildCount(); i++) rows.add(((ViewGroup) card).getChildAt(i));
        } else if (card instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) card).getChildCount(); i++) rows.addAll(rows(((ViewGroup) card).getChildAt(i)));
        }
        return rows;
    }

    private static List<String> labels(View card) {
        List<String> labels = new ArrayList<>();
        for (View row : rows(card)) labels.add(((TextView) row.findViewById(R.id.row_label)).getText().toString());
        return labels;
    }

    /**
     * Clicks only the first row whose row_label text matches exactly, and fails the test if none
     * does.
     */
    private static void click(View card, String label) {
        for (View row : rows(card)) {
            if (((TextView) row.findViewById(R.id.row_label)).getText().toString().equals(label)) {
                row.performClick();
                return;
            }
        }
        fail("no row " + label);
    }

    private String header(View card) {
        return ((TextView) card.findViewById(R.id.card_header_title)).getText().toString();
    }

    /** Starts the activity the app asked for last, as Android would. */
    private <T extends Activity> T launch(Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so each launch consumes one
        // request and a second launch sees the next one.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private void submit(ForumFormActivity form, String first, String second) {
        form.firstField.setText(first);
        form.secondField.setText(second);
        // The wait for the button to be enabled again relies on it being disabled while the
        // submission runs; waiting for that instead of a fixed delay keeps the toast checks after
        // it in order.
        form.submitButton.performClick();
        await(() -> form.submitButton.isEnabled());
    }

    @Test
    public void forumModuleShowsItsAccountScreenOnceAndIsRecordedActive() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity main = openForum(controller);
        Fragment root = main.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
        assertTrue(root instanceof ForumBrowseRootFragment);
        assertEquals(forumId, account(main).getArguments().getLong("ARG_MODULE_ID"));
        // The activity's private activeFragment record must point at the same root fragment that
        // holds the forum.
        assertSame(root, ((ActiveFragmentInfo) ReflectionHelpers.getField(main, "activeFragment")).fragment);

        // Recreating the activity restores fragments from saved state; the single-child check
        // shows the account screen is not added a second time on top of the restored one.
        controller.recreate();
        MainActivity again = controller.get();
        await(() -> account(again) != null);
        Fragment newRoot = again.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
        assertEquals(1, newRoot.getChildFragmentManager().getFragments().size());
    }

    @Test
    public void accountSignsInWithStoredCredentialsAndRefreshReloads() {
        MainActivity main = openForum();
        ForumAccountFragment account = account(main);
        assertEquals(Arrays.asList("Sign in", "Sign up"), labels(account.accountCard));
        assertEquals(main.getString(R.string.account), header(account.accountCard));
        assertEquals(Arrays.asList("People", "Statistics"), labels(account.forumCard));
        // The config object is kept so the refresh can be checked to reuse it rather than build a
        // new one.
        Object config = account.forumSession.config;

        signInLater("anna", "anna-pass");
        account.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        await(() -> finished(account.loadTask));
        assertEquals("anna", header(account.accountCard));
        assertEquals(Arrays.asList("Messages", "Conversations", "Profile", "Sign out"), labels(account.accountCard));
        // The refresh reloads with the stored credentials yet keeps the same config instance,
        // which is why changes to config in the next test survive a refresh.
        assertSame(config, account.forumSession.config);
    }

    @Test
    public void rowsFollowTheConfiguration() {
        MainActivity main = openForum();
        ForumAccountFragment account = account(main);
        // Flags set on the live config take effect at the next load, hiding Sign up and People
        // signed out, then Conversations and Statistics once signed in.
        account.forumSession.config.signUp = false;
        account.forumSession.config.people = false;
        account.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        await(() -> finished(account.loadTask));
        assertEquals(Arrays.asList("Sign in"), labels(account.accountCard));
        assertEquals(Arrays.asList("Statistics"), labels(account.forumCard));

        signInLater("anna", "anna-pass");
        account.forumSession.config.conversation = false;
        account.forumSession.config.statistics = false;
        account.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        await(() -> finished(account.loadTask));
        assertEquals(Arrays.asList("Messages", "Profile", "Sign out"), labels(account.accountCard));
        assertTrue(labels(account.forumCard).isEmpty());
    }

    @Test
    public void signInIsCheckedByTheServerAndReopensTheForumSignedIn() {
        MainActivity main = openForum();
        click(account(main).accountCard, "Sign in");
        // The sign-in screen is requested for a result from MainActivity; its intent is kept so
        // the same request can be answered later.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        ForumSignInActivity signIn = Robolectric.buildActivity(ForumSignInActivity.class, intent).setup().get();

        // A wrong password is rejected by the server, whose message is the toast; an empty name is
        // rejected before sending with a local string, and the screen stays open after both.
        submit(signIn, "anna", "wrong");
        assertEquals("Wrong user name or password", ShadowToast.getTextOfLatestToast());
        submit(signIn, "", "anna-pass");
        assertEquals(main.getString(R.string.forum_no_user_name), ShadowToast.getTextOfLatestToast());
        assertFalse(signIn.isFinishing());

        submit(signIn, "anna", "anna-pass");
        await(signIn::isFinishing);
        // Result code 3 is what MainActivity is then handed through receiveResult; it must build a
        // new account screen, hence the wait for a different instance before reading the header.
        assertEquals(3, shadowOf(signIn).getResultCode());
        ForumStatistics forum = app.forumManager.getForum(forumId);
        assertEquals("anna-pass", app.preferences.getForumPassword(forum));

        ForumAccountFragment before = account(main);
        shadowOf(main).receiveResult(intent, 3, null);
        await(() -> account(main) != before && account(main) != null && finished(account(main).loadTask));
        assertEquals("anna", header(account(main).accountCard));
    }

    @Test
    public void signUpCreatesTheMemberAndSignsIn() {
        MainActivity main = openForum();
        click(account(main).accountCard, "Sign up");
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        ForumSignUpActivity signUp = Robolectric.buildActivity(ForumSignUpActivity.class, intent).setup().get();
        // A name made unique with nanoTime keeps repeated runs against the same server from
        // colliding; reusing it below must be refused as taken.
        String name = "member" + System.nanoTime();
        submit(signUp, name, "secret");
        await(signUp::isFinishing);
        // Success finishes with result code 7 and leaves the new member both as the forum's
        // current user and as the stored user name.
        assertEquals(7, shadowOf(signUp).getResultCode());
        ForumStatistics forum = app.forumManager.getForum(forumId);
        assertEquals(name, forum.currentUser.userName);
        assertEquals(name, app.preferences.getForumUserName(forum));

        submit(Robolectric.buildActivity(ForumSignUpActivity.class, intent).setup().get(), name, "other");
        assertEquals("The user name is taken", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signOutClearsCredentialsEndsTheSessionAndReopensSignedOut() throws Exception {
        signInLater("anna", "anna-pass");
        MainActivity main = openForum();
        ForumStatistics forum = app.forumManager.getForum(forumId);
        // The session token is captured before signing out so the server can be asked about it
        // afterwards.
        String token = forum.token;
        ForumAccountFragment before = account(main);
        click(before.accountCard, "Sign out");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> account(main) != before && account(main) != null && finished(account(main).loadTask));

        assertNull(app.preferences.getForumUserName(forum));
        assertNull(app.preferences.getForumPassword(forum));
        assertEquals(Arrays.asList("Sign in", "Sign up"), labels(account(main).accountCard));
        // The old token no longer yields a user, so signing out also ends the session on the
        // server, not only on the device.
        assertEquals(false, app.forumManager.execute(forum, "forum.getUser", token).get("result"));
    }

    @Test
    public void searchShowsTheServersResults() {
        MainActivity main = openForum();
        // Idling lets the options menu be created so the search item exists and can be checked for
        // visibility.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(account(main).searchMenuItem.isVisible());
        // Submitting the query makes the app request ForumSearchActivity, which launch then builds
        // and which shows the server's single match.
        account(main).searchView.setQuery("BUS", true);
        ForumSearchActivity search = launch(ForumSearchActivity.class);
        await(() -> search.listView.getAdapter() != null);
        assertEquals(1, search.listView.getAdapter().getCount());
        assertEquals("Welcome", search.listView.getAdapter().getItem(0));
    }

    @Test
    public void statisticsShowTheServersFiguresAndATappedRowsValue() {
        MainActivity main = openForum();
        click(account(main).forumCard, "Statistics");
        ForumStatisticsActivity activity = launch(ForumStatisticsActivity.class);
        ForumStatisticsFragment fragment = (ForumStatisticsFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.forum_host_frame);
        await(() -> finished(fragment.loadTask));

        ForumStatsResponse stats = app.forumManager.fetchStatistics(forumId).data;
        // The thread total is checked against an empty-query search so the figure shown is known
        // to match the server's own data.
        assertEquals(app.forumManager.search(forumId, "").data.items.size(), (int) stats.totalThreads);
        // A default DecimalFormat uses the current locale's grouping, so 1234 may read "1,234";
        // the screen must format the same way for the row texts to match.
        DecimalFormat format = new DecimalFormat();
        List<String> values = new ArrayList<>();
        for (View row : rows(fragment.statsCard)) values.add(((TextView) row.findViewById(R.id.row_value)).getText().toString());
        assertEquals(Arrays.asList(format.format(stats.totalThreads), format.format(stats.totalPosts),
                format.format(stats.totalMembers), format.format(stats.activeMembers),
                format.format(stats.totalOnline), format.format(stats.guestOnline)), values);
        assertEquals(View.VISIBLE, fragment.statsCard.getVisibility());

        // Row 2 is total members; tapping it shows its formatted value as a toast.
        rows(fragment.statsCard).get(2).performClick();
        assertEquals(values.get(2), ShadowToast.getTextOfLatestToast());
    }

    private ForumConversationBoxFragment openConversations(MainActivity main) {
        click(account(main).accountCard, "Conversations");
        ForumConversationActivity activity = launch(ForumConversationActivity.class);
        ForumConversationBoxFragment box = (ForumConversationBoxFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.forum_host_frame);
        await(() -> finished(box.loadTask));
        return box;
    }

    @Test
    public void conversationsReloadAfterANewOneWhichOpensOnTapWithItsPost() {
        signInLater("anna", "anna-pass");
        ForumConversationBoxFragment box = openConversations(openForum());
        ListView list = box.listView;
        // getView builds row 0 directly, so its text can be checked without waiting for layout.
        View row = box.adapter.getView(0, null, list);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertFalse(((TextView) row.findViewById(R.id.conversationauthor)).getText().toString().isEmpty());
        assertFalse(((TextView) row.findViewById(R.id.conversationtime)).getText().toString().isEmpty());

        box.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_conversation));
        Activity host = box.getActivity();
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        ForumNewConversationActivity form = Robolectric.buildActivity(ForumNewConversationActivity.class, intent).setup().get();
        String title = "Question " + System.nanoTime();
        submit(form, title, "Is anyone here?");
        // The new conversation form finishes with result code 1; feeding that back to the host
        // makes the box reload, putting the new conversation first with anna as author.
        assertEquals(1, shadowOf(form).getResultCode());
        shadowOf(host).receiveResult(intent, 1, null);
        await(() -> finished(box.loadTask));
        assertEquals(title, box.adapter.getItem(0).title);
        assertEquals("anna", ((TextView) box.adapter.getView(0, null, list).findViewById(R.id.conversationauthor)).getText());

        // ListView position 1 maps to adapter item 0, so one row precedes the items; the tap
        // stores that item as the current conversation before ForumPostsActivity opens.
        list.performItemClick(list, 1, 0);
        assertSame(box.adapter.getItem(0), app.forumState.currentConversation);
        ForumPostsActivity posts = launch(ForumPostsActivity.class);
        await(() -> posts.listView.getAdapter() != null);
        assertEquals(title, posts.getTitle());
        assertEquals(1, posts.listView.getAdapter().getCount());
        assertEquals("anna: Is anyone here?", posts.listView.getAdapter().getItem(0));
    }

    @Test
    public void pagingStopsAfterAShortPageAndStartsOverOnRefresh() {
        signInLater("anna", "anna-pass");
        MainActivity main = openForum();
        int threads = app.forumManager.fetchStatistics(forumId).data.totalThreads;
        // Adds conversations until the total is at least 21 and leaves remainder 5 when divided by
        // 20, so the last page is short; from 3 threads the loop stops at 25.
        for (; threads < 21 || threads % 20 != 5; threads++) {
            assertTrue(app.forumManager.newConversation(forumId, "Topic " + threads, "body").success);
        }
        ForumConversationBoxFragment box = openConversations(main);
        // The second round runs after a refresh and must see the same first page of 20 with the
        // footer back, so refresh resets the paging state.
        for (int round = 0; round < 2; round++) {
            assertEquals(20, box.adapter.getCount());
            assertTrue(box.hasMore);
            assertEquals(1, box.listView.getFooterViewsCount());

            // Scrolling to the last row asks for the next page; each wait needs both a higher page
            // number and a finished task. With 25 threads one more page of 5 arrives, page becomes
            // 1 (25 / 20) and the short page ends paging and removes the footer.
            while (box.hasMore) {
                int page = box.page;
                box.listView.setSelection(box.listView.getCount() - 1);
                await(() -> box.page > page && finished(box.loadTask));
            }
            assertEquals(threads, box.adapter.getCount());
            assertEquals(threads / 20, box.page);
            assertEquals(0, box.listView.getFooterViewsCount());
            shadowOf(box.getActivity()).clickMenuItem(R.id.menu_refresh);
            await(() -> finished(box.loadTask));
        }
    }

    @Test
    public void aFailedLaterPageKeepsTheListAndATappedFooterOpensNothing() {
        signInLater("anna", "anna-pass");
        MainActivity main = openForum();
        // At least 21 conversations guarantee a second page exists to fail on.
        for (int threads = app.forumManager.fetchStatistics(forumId).data.totalThreads; threads < 21; threads++) {
            assertTrue(app.forumManager.newConversation(forumId, "Topic " + threads, "body").success);
        }
        ForumConversationBoxFragment box = openConversations(main);
        ListView list = box.listView;
        // The server URL is switched to an address that refuses connections, so only the later
        // page fails, as the "refused" toast shows.
        app.metadata.MetadataSetting.ServerUrl = "http://localhost:9";
        AsyncTaskBase<?, ?, ?> first = box.loadTask;
        list.setSelection(list.getCount() - 1);
        await(() -> box.loadTask != first && finished(box.loadTask));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("refused"));
        // The failure must leave the 20 loaded rows visible and the empty view hidden.
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, box.emptyView.getVisibility());
        assertEquals(20, box.adapter.getCount());

        shadowOf(Looper.getMainLooper()).idle();
        // A real tap at the footer's vertical centre is dispatched after layout, and a second of
        // idling lets the click run; no activity may start from it.
        int y = box.footerView.getTop() + box.footerView.getHeight() / 2;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void failedResultsShowTheEmptyViewAndTheMessage() {
        // Opened with no stored credentials, the conversation box and the posts screen each show a
        // sign-in message instead of content.
        FragmentActivity host = Robolectric.buildActivity(ForumConversationActivity.class,
                new Intent().putExtra("ARG_MODULE_ID", forumId)).setup().get();
        ForumConversationBoxFragment box = (ForumConversationBoxFragment)
                host.getSupportFragmentManager().findFragmentById(R.id.forum_host_frame);
        await(() -> finished(box.loadTask));
        assertEquals(View.VISIBLE, box.emptyView.getVisibility());
        assertEquals(View.GONE, box.listView.getVisibility());
        assertEquals("Sign in to see the conversations", ShadowToast.getTextOfLatestToast());
        ForumPostsActivity posts = Robolectric.buildActivity(ForumPostsActivity.class,
                new Intent().putExtra("ARG_MODULE_ID", forumId).putExtra("ARG_CONVERSATION_ID", "1")).setup().get();
        await(() -> "Sign in to read the conversation".equals(posts.emptyView.getText().toString()));

        // The forum's details are replaced with an empty map and the server is made unreachable,
        // so loading statistics fails, shows the empty view, hides the card and toasts the refused
        // connection.
        app.forumManager.getForum(forumId).details = new java.util.HashMap<>();
        app.metadata.MetadataSetting.ServerUrl = "http://localhost:9";
        ForumStatisticsFragment stats = (ForumStatisticsFragment) Robolectric.buildActivity(ForumStatisticsActivity.class,
                new Intent().putExtra("ARG_MODULE_ID", forumId)).setup().get()
                .getSupportFragmentManager().findFragmentById(R.id.forum_host_frame);
        await(() -> finished(stats.loadTask));
        assertEquals(View.VISIBLE, stats.emptyView.getVisibility());
        assertEquals(View.GONE, stats.statsCard.getVisibility());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("refused"));
    }

    @Test
    public void profileMessagesAndPeopleOpenForTheModule() {
        signInLater("anna", "anna-pass");
        MainActivity main = openForum();
        click(account(main).accountCard, "Profile");
        // Each card row opens its own activity for this forum; profile shows the signed-in name
        // and id, messages at least three entries, and people lists anna first.
        ForumProfileActivity profile = launch(ForumProfileActivity.class);
        await(() -> profile.listView.getAdapter() != null);
        assertEquals("anna", profile.listView.getAdapter().getItem(0));
        assertEquals("User id: 1", profile.listView.getAdapter().getItem(1));

        click(account(main).accountCard, "Messages");
        ForumMessageActivity messages = launch(ForumMessageActivity.class);
        await(() -> messages.listView.getAdapter() != null);
        assertTrue(messages.listView.getAdapter().getCount() >= 3);

        click(account(main).forumCard, "People");
        ForumPeopleActivity people = launch(ForumPeopleActivity.class);
        await(() -> people.listView.getAdapter() != null);
        assertEquals("anna", people.listView.getAdapter().getItem(0));
    }
}
