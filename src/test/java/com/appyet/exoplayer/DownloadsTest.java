/*
 * Tests podcast downloads of enclosures served by the local stub server, working through the
 * article list's item menu, the Files and Download tabs, and the shared download tracker. The
 * setup starts the server, marks the simulated network as validated, runs one blocking sync and
 * only then starts the activity, so the lists already hold items. Some tests drive real downloads;
 * others put made-up Download records straight into the tracker's map to test how the menu and the
 * polled rows react to each state.
 */
package com.appyet.exoplayer;

import static app.Fixtures.await;
import static app.Fixtures.content;
import static app.Fixtures.menu;
import static app.Fixtures.titles;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.effortlessenglishpodcast.androidapp.R;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadProgress;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.time.Duration;
import java.util.List;

import app.Fixtures;
import app.feed.ui.FeedArticleListFragment;
import app.feed.ui.FileScreen;

/** Podcast downloads of the stub server's enclosures, from the article list. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
  private ApplicationContext app;
  private MainActivity activity;
  private DownloadTracker tracker;

  @Before
  public void setUp() throws Exception {
    app = (ApplicationContext) RuntimeEnvironment.getApplication();
    Fixtures.startServer(app);
    // The tracker comes from a singleton, so downloads and map entries are shared by the app and
    // the test.
    tracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
    // Robolectric's network lacks the validated capability downloads wait for.
    ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
    // Setting the capability is not enough on its own: the callbacks already registered are told
    // of the change too, so a requirement that is already waiting sees the network as validated.
    NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    shadowOf(cm).getNetworkCallbacks().forEach(callback -> callback.onCapabilitiesChanged(cm.getActiveNetwork(), caps));
    // get() blocks until the sync finishes, so the feeds exist before the activity loads its
    // lists.
    app.syncManager.startSync(true).get();
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  @Test
  public void downloadFromTheItemMenuFetchesTheEnclosureOnce() {
    FeedArticleListFragment list = media();
    FeedItem item = list.adapter.getFeedItem(1);
    // menu opens row 1's item menu and taps the entry with this label.
    menu(list, 1, app.getString(R.string.download));
    int snackbar = com.google.android.material.R.id.snackbar_text;
    await(() -> activity.findViewById(snackbar) != null);
    assertEquals(app.getString(R.string.downloading) + ": " + item.getTitle(), ((TextView) activity.findViewById(snackbar)).getText().toString());
    Download done = awaitDownload(item.getMediaUrl(), Download.STATE_COMPLETED);
    // Each download request is keyed by the feed item's id as a string.
    assertEquals(item.getFeedItemId().toString(), done.request.id);
    // The completed byte count must equal the size of the enclosure file the stub server sends.
    assertEquals(new File("stubs/feeds/episode1.mp3").length(), done.getBytesDownloaded());

    // The manager is awaited until idle first, so the isIdle check after the second request means
    // it was ignored and not merely still running.
    await(tracker.getDownloadManager()::isIdle);
    list.downloadItem(1);
    assertTrue("a second Download starts nothing", tracker.getDownloadManager().isIdle());

    // the finished download is kept as a file in the Files tab's folder
    File file = new File(FileScreen.getDownloadFolder(app), Uri.parse(item.getMediaUrl()).getLastPathSegment());
    // The copy into the Files folder can finish after the download does, so its length is awaited.
    await(() -> file.length() == done.getBytesDownloaded());
    ((TabLayout) activity.findViewById(R.id.main_bottom_tabs)).getTabAt(5).select();
    // Tab index 5 opens the Files screen, whose first row must be this file.
    assertEquals(file, ((FileScreen) content(activity)).adapter.getItem(0));
  }

  @Test
  public void pauseResumeAndDeleteFromTheItemMenu() {
    // A URL the server answers with 404, so the download never completes and its state can be
    // stepped by hand.
    String missing = app.getServerUrl() + "/feeds/missing.mp3"; // a 404 the download keeps retrying
    // Stores a new item in feed 3 with the missing URL as its media; the test expects it to appear
    // as row 1 of the Media list.
    Fixtures.store(app, 3, "new", false, false, missing);
    FeedArticleListFragment list = media();
    menu(list, 1, app.getString(R.string.download));
    awaitDownload(missing, Download.STATE_DOWNLOADING);
    menu(list, 1, app.getString(R.string.pause));
    awaitDownload(missing, Download.STATE_STOPPED);
    // With no retries left, the next resume fails at once instead of retrying the 404.
    tracker.getDownloadManager().setMinRetryCount(0);
    menu(list, 1, app.getString(R.string.resume));
    Download failed = awaitDownload(missing, Download.STATE_FAILED);
    menu(list, 1, app.getString(R.string.resume));
    // A second resume creates a new Download object that also fails; comparing by identity tells
    // it apart from the first failure.
    await(() -> tracker.getDownload(missing) != failed && tracker.getDownload(missing).state == Download.STATE_FAILED);
    menu(list, 1, app.getString(R.string.delete_download));
    await(() -> tracker.getDownload(missing) == null);
    // Once the download is deleted, the row's menu offers "download" again.
    assertTrue(actions(list).startsWith("download"));
  }

  @Test
  public void visibleRowsFollowTheDownloadAndThePlayingItemEverySecond() {
    FeedArticleListFragment list = media();
    FeedItem item = list.adapter.getFeedItem(1);
    start(item);
    // The row must show the completed state and 100 percent without any other action by the test.
    await(() -> list.adapter.getFeedItem(1).DownloadState == Download.STATE_COMPLETED);
    assertEquals(100f, list.adapter.getFeedItem(1).PercentDownloaded, 0f);
    // Setting the playing item and play state 3 on the app must reach the row's isPlaying and
    // playState fields.
    app.playingFeedItemId = item.getFeedItemId();
    app.playState = 3;
    await(() -> list.adapter.getFeedItem(1).isPlaying && list.adapter.getFeedItem(1).playState == 3);
  }

  @Test
  public void eachDownloadChangeReloadsTheVisibleList() {
    FeedItem item = media().adapter.getFeedItem(1);
    // Tab index 6 opens the Download view, which is expected to start empty.
    FeedArticleListFragment downloads = downloadsView();
    assertTrue(titles(downloads).isEmpty());
    start(item);
    // The view has to reload when the download starts and again when it is deleted, since the
    // titles change without any action by the test.
    await(() -> titles(downloads).contains(item.getTitle()));
    app.mediaController.deleteDownload(item);
    await(() -> titles(downloads).isEmpty());
  }

  @Test
  public void itemMenuOffersTheActionsThatFitTheDownloadState() {
    FeedArticleListFragment list = media();
    assertEquals("download", actions(list));
    // The table pairs each state with the expected actions: downloading gives "pause delete";
    // queued, stopped and failed give "resume delete"; completed gives only "delete". Turning off
    // IsAllowPodcastDownload removes every action.
    int[] states = {Download.STATE_DOWNLOADING, Download.STATE_QUEUED, Download.STATE_STOPPED, Download.STATE_FAILED,
            Download.STATE_COMPLETED};
    String[] shown = {"pause delete", "resume delete", "resume delete", "resume delete", "delete"};
    for (int i = 0; i < states.length; i++) {
      put(list.adapter.getFeedItem(1), states[i], 0f);
      assertEquals("state " + states[i], shown[i], actions(list));
    }
    app.metadata.MetadataSetting.IsAllowPodcastDownload = false;
    assertEquals("", actions(list));
  }

  @Test
  public void pollCopiesStateAndProgressAndResetsRowsWithoutADownload() {
    FeedArticleListFragment list = media();
    FeedItem item = list.adapter.getFeedItem(1);
    // Fake Download records in the tracker's map are copied onto the row by the poll, state and
    // percent alike, with no real transfer.
    put(item, Download.STATE_DOWNLOADING, 40f);
    await(() -> item.DownloadState == Download.STATE_DOWNLOADING && item.PercentDownloaded == 40f);
    put(item, Download.STATE_DOWNLOADING, 70f);
    await(() -> item.PercentDownloaded == 70f);
    tracker.getDownloads().clear();
    // After the map is cleared, the row is set to -1.
    await(() -> item.DownloadState == -1);
    // Any state other than -1 that is set after the reset survives two seconds of polling, so
    // later polls leave this row alone.
    item.DownloadState = -2;
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
    assertEquals(-2, item.DownloadState);
  }

  private void start(FeedItem item) {
    // The request id is the feed item's id, matching what the menu's download uses.
    tracker.download(null, item.getFeedItemId().toString(), item.getTitle(), item.getMediaUrl(), "mp4", null);
  }

  /**
   * The fake record is keyed by the media URI, so the menu and the poll both find it. The stop
   * reason is 1 only for STATE_STOPPED and the failure reason is 1 only for STATE_FAILED; the
   * content length of 8192 and the zero timestamps are fixed.
   */
  private void put(FeedItem item, int state, float percent) {
    Uri uri = Uri.parse(item.getMediaUrl());
    DownloadProgress progress = new DownloadProgress();
    progress.percentDownloaded = percent;
    tracker.getDownloads().put(uri, new Download(new DownloadRequest.Builder(item.getFeedItemId().toString(), uri).build(),
            state, 0, 0, 8192, state == Download.STATE_STOPPED ? 1 : 0, state == Download.STATE_FAILED ? 1 : 0, progress));
  }

  private FeedArticleListFragment media() {
    // Opens module 2 with the "Media" display type, then waits for it to finish loading.
    activity.openModule("Media", 2L, null, true, true);
    return shown("Media");
  }

  private FeedArticleListFragment downloadsView() {
    ((TabLayout) activity.findViewById(R.id.main_bottom_tabs)).getTabAt(6).select();
    return shown("Download");
  }

  /**
   * Waits until the shown fragment carries the requested DisplayType, has its adapter and has no
   * refresh running, so its rows are final before the test reads them.
   */
  private FeedArticleListFragment shown(String type) {
    await(() -> {
      Fragment f = content(activity);
      return f != null && f.getArguments() != null && type.equals(f.getArguments().getString("DisplayType"))
              && ((FeedArticleListFragment) f).adapter != null && ((FeedArticleListFragment) f).refreshTask == null;
    });
    return (FeedArticleListFragment) content(activity);
  }

  /** The download actions the first row's menu offers. */
  private String actions(FeedArticleListFragment list) {
    // A null label opens the menu and returns its row labels without tapping any, so the dialog
    // must be dismissed by hand.
    List<String> rows = menu(list, 1, null);
    ShadowDialog.getLatestDialog().dismiss();
    // The resource names are joined in the fixed order of the array, not the menu's order, and
    // "delete_download" is shortened to "delete". For example, pause and delete rows give "pause
    // delete".
    String shown = "";
    for (int id : new int[]{R.string.download, R.string.resume, R.string.pause, R.string.delete_download}) {
      if (rows.contains(app.getString(id))) shown += " " + app.getResources().getResourceEntryName(id);
    }
    return shown.replace("_download", "").trim();
  }

  /**
   * Returns the record that matched the awaited state, so callers can compare it by identity
   * later.
   */
  private Download awaitDownload(String url, int state) {
    await(() -> tracker.getDownload(url) != null && tracker.getDownload(url).state == state);
    return tracker.getDownload(url);
  }
}
