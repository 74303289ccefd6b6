/*
 * Loads statistics for one forum module on a background task and shows them as a list card, or an
 * empty-state view when there is nothing to show. onActivityCreated reads the module id, hides
 * both result views and starts a LoadStatisticsTask. The task shows the progress bar, loads forum
 * details if they are missing, fetches the statistics, turns each present count into a labelled
 * row inside a StatisticsCard and fades the progress bar out. The refresh menu item and an
 * activity result with request code 111 start a new task. All of these share appContext, moduleId
 * and the current loadTask.
 */
package app.forum.account;

import android.content.Context;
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
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.effortlessenglishpodcast.androidapp.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import app.core.data.StatisticItem;
import app.core.data.forum.ForumStatistics;
import app.core.data.forum.ForumStatsResponse;
import app.core.service.forum.ServiceResult;
import app.core.common.AsyncTaskBase;
import app.core.common.MenuIconTinter;
import app.core.util.ErrorLogger;
import app.core.util.ThemeUtil;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class ForumStatisticsFragment extends Fragment {
    /**
     * Assigned in onCreate by casting the application context, so every later callback, the task
     * and the inner card classes depend on onCreate having run first.
     */
    public ApplicationContext appContext;
    public long moduleId;
    /**
     * Looked up once per onActivityCreated; the task reads its details field to decide whether
     * forum details must be loaded before the statistics.
     */
    public ForumStatistics forumSession;
    public CardViewNative statsCard;
    public TextView emptyView;
    /**
     * Most recently started task; the refresh handler checks its status so a tap does not start a
     * second load while one is running.
     */
    public LoadStatisticsTask loadTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected would not
        // be invoked, and the refresh item would not appear.
        setHasOptionsMenu(true);
        appContext = (ApplicationContext)getActivity().getApplicationContext();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout variant is chosen by theme; inflating with a null parent leaves attaching the
        // view to the fragment machinery.
        if (appContext.themeManager.isDarkTheme()) {
            return inflater.inflate(R.layout.forum_statistics_dark, null);
        } else {
            return inflater.inflate(R.layout.forum_statistics_light, null);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fragment's arguments must carry this long; with no arguments set, getArguments
        // returns null and this line throws.
        moduleId = getArguments().getLong("ARG_MODULE_ID");
        forumSession = appContext.forumManager.getForum(moduleId);
        // Both views are found through the activity rather than getView, so their ids must be
        // unique in the activity's whole hierarchy; both stay hidden until the task decides which
        // one to show.
        statsCard = (CardViewNative) getActivity().findViewById(R.id.card_statistics_stats);
        statsCard.setVisibility(View.GONE);
        emptyView = (TextView) getActivity().findViewById(R.id.empty);
        emptyView.setVisibility(View.GONE);

        loadTask = new LoadStatisticsTask();
        loadTask.execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-enables this fragment's menu items each time it resumes.
        setMenuVisibility(true);

    }

    public class LoadStatisticsTask extends AsyncTaskBase<Void, Void, ServiceResult<ForumStatsResponse>> {

        public LoadStatisticsTask() {
        }

        @Override
        public void onPreExecute() {
            makeProgressVisible();
        }

        @Override
        public ServiceResult<ForumStatsResponse> doInBackground(Void... arg0) {
            try {
                // Details are fetched only when missing and always before the statistics, both on
                // the worker thread.
                if (forumSession.details == null) {
                    appContext.forumManager.loadForumDetails(moduleId);
                }

                // get response
                ServiceResult<ForumStatsResponse> result = appContext.forumManager.fetchStatistics(moduleId);
                return result;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPostExecute(ServiceResult<ForumStatsResponse> result) {
            // The task can finish after the fragment is detached; getString and the view updates
            // below would then fail, so the result is dropped.
            if (!isAdded()) return;
            if (result != null && result.success && result.data != null) {
                // Uses the default locale's number pattern, so a count of 12345 shows as "12,345"
                // in an English locale.
                DecimalFormat formatter = new DecimalFormat();
                // Rows are added in a fixed order, one for each count the response contains; a
                // null count is skipped entirely rather than shown as zero.
                List<StatisticItem> items = new ArrayList<StatisticItem>();
                if (result.data.totalThreads != null) {
                    StatisticItem item = new StatisticItem();
                    item.label = getString(R.string.total_threads);
                    item.value = formatter.format(result.data.totalThreads);
                    items.add(item);
                }
                if (result.data.totalPosts != null) {
                    StatisticItem item = new StatisticItem();
                    item.label = getString(R.string.total_posts);
                    item.value = formatter.format(result.data.totalPosts);
                    items.add(item);
                }
                if (result.data.totalMembers != null) {
                    StatisticItem item = new StatisticItem();
                    item.label = getString(R.string.total_members);
                    item.value = formatter.format(result.data.totalMembers);
                    items.add(item);
                }
                if (result.data.activeMembers != null) {
                    StatisticItem item = new StatisticItem();
                    item.label = getString(R.string.active_members);
                    item.value = formatter.format(result.data.activeMembers);
                    items.add(item);
                }
                if (result.data.totalOnline != null) {
                    StatisticItem item = new StatisticItem();
                    item.label = getString(R.string.total_online);
                    item.value = formatter.format(result.data.totalOnline);
                    items.add(item);
                }
                if (result.data.guestOnline != null) {
                    StatisticItem item = new StatisticItem();
                    item.label = getString(R.string.guest_online);
                    item.value = formatter.format(result.data.guestOnline);
                    items.add(item);
                }
                // A successful response with every count null still ends in the empty view.
                if (items.size() > 0) {
                    // statistics card
                    StatisticsCard statisticsCard = new StatisticsCard(appContext);
                    statisticsCard.setItems(items);

                    // The first load attaches the card; later loads replace it in the same view,
                    // so a refresh swaps the contents instead of adding a card.
                    if (statsCard.getCard() == null) {
                        statsCard.setCard(statisticsCard);
                    } else {
                        statsCard.replaceCard(statisticsCard);
                    }
                    statsCard.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                } else {
                    statsCard.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            } else {
                statsCard.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                // The empty view is shown on every failure, but a toast appears only when the
                // service returned a non-empty message.
                if (result != null && result.message != null && result.message.length() > 0)
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
            }

            // Reached on both success and failure, so the progress bar is faded out whenever the
            // fragment is still added.
            fadeOutProgress();
        }
    }

    /**
     * List card holding one row per StatisticItem; the header and child rows are built from items
     * when setItems calls init().
     */
    public class StatisticsCard extends CardWithList {
        public List<ListObject> rows;
        public List<StatisticItem> items;

        public StatisticsCard(Context context) {
            super(context);
        }

        @Override
        public int getChildLayoutId() {
            if (appContext.themeManager.isDarkTheme()) {
                return R.layout.forum_statistics_cardwithlist_item_dark;
            } else {
                return R.layout.forum_statistics_cardwithlist_item_light;
            }
        }

        @Override
        public void initCard() {
        }

        @Override
        public CardHeader initCardHeader() {
            StatisticsHeaderCard header = new StatisticsHeaderCard(getContext());
            header.setTitle(getString(R.string.statistics));
            return header;
        }

        @Override
        public List<ListObject> initChildren() {
            // Rebuilt from items on each call, one row per item, all sharing the same icon; items
            // must already be set or the loop throws.
            rows = new ArrayList<ListObject>();
            for (StatisticItem item : items) {
                StatisticsRowCard row = new StatisticsRowCard(this);
                row.label = item.label;
                row.value = item.value;
                row.iconRes = R.drawable.label_variant_outline;

                rows.add(row);
            }
            return rows;
        }

        @Override
        public View setupChildView(int resourceid, ListObject objectBaseCard, View convertView, ViewGroup parent) {
            // These ids must exist in both themed child layouts chosen by getChildLayoutId.
            TextView rowLabelView = (TextView) convertView.findViewById(R.id.row_label);
            TextView rowValueView = (TextView) convertView.findViewById(R.id.row_value);
            ImageView iconView = (ImageView) convertView.findViewById(R.id.icon);

            StatisticsRowCard row = (StatisticsRowCard) objectBaseCard;

            rowLabelView.setText(row.label);
            // Values longer than 20 characters are cut to their first 19 plus "...", so a
            // 25-character value shows as 22 characters, while a value of exactly 20 is shown
            // whole.
            if (row.value.length() > 20) {
                rowValueView.setText(row.value.substring(0, 19) + "...");
            } else {
                rowValueView.setText(row.value);
            }

            iconView.setImageResource(row.iconRes);
            // Tinting the icon with the value's text colour keeps it matched to whichever themed
            // row layout was inflated.
            iconView.setColorFilter(rowValueView.getCurrentTextColor());
            return convertView;
        }

        public void setItems(List<StatisticItem> items) {
            // initChildren reads this list, so it has to be assigned before init() runs.
            this.items = items;
            init();
        }

        /**
         * One row of the card; tapping it toasts the full value, which is the only way to read a
         * value truncated by setupChildView.
         */
        public class StatisticsRowCard extends DefaultListObject {
            public String label;
            public String value;
            public int iconRes;

            public StatisticsRowCard(Card statisticsCard) {
                super(statisticsCard);

                // Set onClick listener
                initClickListener();
            }

            /**
             * Declared final because the constructor calls it, so a subclass cannot override it
             * and run before its own fields are set.
             */
            public final void initClickListener() {
                // Set a OnClickListener for listView
                setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView parent, View view, int position, ListObject card) {
                        StatisticsRowCard row = ((StatisticsRowCard) card);
                        // The toast uses the application context, so it does not depend on the
                        // row's view still being attached.
                        Toast.makeText(appContext, row.value, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

        public class StatisticsHeaderCard extends CardHeader {
            public String iconUrl;

            public StatisticsHeaderCard(Context context) {
                super(context, R.layout.forum_statistics_cardwithlist_header_info);
            }

            @Override
            public void setupInnerViewElements(ViewGroup parent, View view) {
                // Add icon
                if (view != null) {
                    SimpleDraweeView headerIco = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                    if (headerIco != null) {
                        // An empty or null URL hides the icon view instead of starting a load.
                        if (TextUtils.isEmpty(iconUrl)) {
                            headerIco.setVisibility(View.GONE);
                        } else {
                            try {
                                // Passing the old controller lets Fresco reuse it when the view is
                                // rebound; a failure to build the request is logged and leaves the
                                // icon as it was.
                                headerIco.setController(Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(iconUrl)).build()).setAutoPlayAnimations(false)
                                        .setOldController(headerIco.getController()).build());
                            } catch (Exception ex) {
                                ErrorLogger.log(ex);
                            }
                        }
                    }

                    TextView headerTitle = (TextView) view.findViewById(R.id.card_header_title);
                    if (headerTitle != null) {
                        // mTitle holds the text given to setTitle in initCardHeader.
                        headerTitle.setText(mTitle);
                        if (appContext.themeManager.isDarkTheme()) {
                            headerTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            headerTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }
    }

    public final void fadeOutProgress() {
        try {
            // The view can already be gone when the task ends, in which case nothing is animated.
            if (getView() != null) {
                ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progress);
                Animation anim = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.fade_out_fast);
                // The fade only animates the bar; the listener sets it to GONE when the animation
                // ends so that it stays hidden afterwards.
                anim.setAnimationListener(new HideProgressListener(progress));
                progress.startAnimation(anim);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Hides the given progress bar once the fade-out animation ends; the start and repeat
     * callbacks do nothing.
     */
    public class HideProgressListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public HideProgressListener(ProgressBar progress) {
            super();
            this.progressBar = progress;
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

    public final void makeProgressVisible() {
        try {
            // No null check on getView here; a missing view or bar throws and is only logged,
            // leaving the load to proceed without a visible spinner.
            ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progress);
            progress.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_statistics_option_menu, menu);

        // select icon color based on theme
         try {
                MenuItem mi = menu.findItem(R.id.menu_refresh);
                // A dark action bar, whose contrast colour is white, selects the white tint. A light
                // one gets grey600.
                if (ThemeUtil.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                    mi.setIcon(R.drawable.refresh);
                    MenuIconTinter.tint(appContext, mi, R.color.white);
                }
                else {
                    mi.setIcon(R.drawable.refresh);
                    MenuIconTinter.tint(appContext, mi, R.color.grey600);
                }

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.menu_refresh: {
                // A tap while the current task is still pending or running is ignored.
                if (loadTask == null || loadTask.getStatus() == AsyncTaskBase.TaskStatus.FINISHED) {
                    loadTask = new LoadStatisticsTask();
                    loadTask.execute();
                }
                break;
            }
        }
        // The superclass result is returned even after the refresh has been handled.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with request code 111 always starts a new load, without the running-task check
        // used by the refresh item.
        if (requestCode == 111) {
            loadTask = new LoadStatisticsTask();
            loadTask.execute();
        }
    }
}
