/*
 * Backs a home list that mixes four kinds of row, chosen per entry by its type string: a header
 * spacer, a group title, a search box and ordinary entries with a title, subtitle, badge and
 * thumbnail. getItemViewType maps each entry to a view type, and onCreateViewHolder inflates the
 * matching layout and holder. onBindViewHolder repeats the same type tests, so the cast to the
 * holder class always matches the row kind. Text entered or cleared in the search row is passed on
 * to the ListDataProvider given to the constructor. replaceItems diffs a new list against the
 * current one, sends the changes to the view and refills the same list object; updateItem rebinds
 * a single entry.
 */
package app.ui.list;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DiffUtil;

import app.feed.ui.ListDataProvider;

import com.effortlessenglishpodcast.androidapp.R;

import com.appyet.context.ApplicationContext;
import com.appyet.view.ClearableEditText;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.card.MaterialCardView;

import app.core.util.ErrorLogger;
import app.feed.util.DimensionUtils;

import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;

import java.util.ArrayList;
import java.util.List;

public class HomeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * getItemViewType returns these values and onCreateViewHolder branches on them. Any value
     * other than header, group or search gets the ordinary item layout.
     */
    final private static int VIEW_TYPE_HEADER = 0;
    final private static int VIEW_TYPE_ITEM = 1;
    final private static int VIEW_TYPE_GROUP = 2;
    final private static int VIEW_TYPE_SEARCH = 3;

    private ApplicationContext context;
    private List<ListDataProvider.ListItem> items;
    /**
     * Set only in the constructor, so every bind uses the theme chosen when the adapter was built.
     */
    private boolean darkTheme;
    /**
     * Each thumbnail request is decoded down to this size, 150 dp square in pixels.
     */
    private ResizeOptions thumbSize;
    private int itemLayout;
    private ListDataProvider searchHandler;
    private boolean hasTabBar;
    /**
     * The title size in dp applied to every ordinary row on each bind.
     */
    private int titleTextSize;

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout rootLayout;
        public MaterialCardView cardView;
        public TextView titleView;
        public TextView subtitleView;
        public SimpleDraweeView thumbView;
        public LinearLayout thumbWrap;
        /**
         * The badge attaches to thumbWrap, so it is placed relative to the thumbnail area rather
         * than the whole row.
         */
        public Badge badge;

        public ItemViewHolder(View itemView) {
            super(itemView);
            rootLayout = (RelativeLayout) itemView.findViewById(R.id.home_item_root);
            cardView = (MaterialCardView) itemView.findViewById(R.id.card_view);
            titleView = (TextView) itemView.findViewById(R.id.home_item_title);
            subtitleView = (TextView) itemView.findViewById(R.id.home_item_subtitle);
            thumbView = (SimpleDraweeView) itemView.findViewById(R.id.home_item_thumb);
            thumbWrap = (LinearLayout) itemView.findViewById(R.id.home_item_thumb_wrap);

            // thumbWrap is looked up above because the last call of this chain receives it. The
            // colours set here from resources are overwritten in onCreateViewHolder with the
            // theme colours.
            badge = new QBadgeView(itemView.getContext())
                    .setBadgePadding(0.0F, true)
                    .setBadgeTextSize(17.0F, true)
                    .setBadgeTextColor(itemView.getContext().getResources().getColor(R.color.explore_badge_text_color))
                    .setBadgeBackgroundColor(itemView.getContext().getResources().getColor(R.color.explore_badge_bg_color))
                    .setShowShadow(false)
                    .setGravityOffset(0.0F, 0.0F, true)
                    .bindTarget(thumbWrap);
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class GroupViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public GroupViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.group_title);
        }
    }

    public static class SearchViewHolder extends RecyclerView.ViewHolder {
        public ClearableEditText searchEditText;

        public SearchViewHolder(View itemView) {
            super(itemView);
            searchEditText = (ClearableEditText) itemView.findViewById(R.id.search_edittext);
        }
    }

    /**
     * items is kept by reference and replaceItems clears and refills it in place, so the list must
     * be mutable.
     */
    public HomeListAdapter(ApplicationContext context, ListDataProvider searchHandler, List<ListDataProvider.ListItem> items, int itemLayout, boolean hasTabBar, boolean darkTheme) {
        this.context = context;
        this.items = items;
        this.itemLayout = itemLayout;
        this.darkTheme = darkTheme;
        this.searchHandler = searchHandler;
        this.hasTabBar = hasTabBar;

        int size = DimensionUtils.dpToPx(context, 150.0F);
        this.thumbSize = new ResizeOptions(size, size);

        this.titleTextSize = 13;

        if (context.getResources().getBoolean(R.bool.is_tablet)) {
            // On tablets the size is 13 × 1.2 = 15.6, and the int cast truncates it to 15.
            this.titleTextSize = (int)(this.titleTextSize * 1.2f);
        }
    }

    public ListDataProvider.ListItem getItem(int position) {
        // Unlike getItemCount, this has no null check, so it needs a non-null list and a valid
        // position.
        return this.items.get(position);
    }

    public void updateItem(ListDataProvider.ListItem item) {
        if (items != null && item != null) {
            // indexOf matches by equals, so the argument only needs to be equal to an entry, not
            // the same object.
            int i = items.indexOf(item);
            if (i >= 0) {
                // The entry is passed as a payload. The two-argument onBindViewHolder below
                // ignores payloads, so the whole row is bound again.
                notifyItemChanged(i, item);
            }
        }
    }

    public void replaceItems(List<ListDataProvider.ListItem> newItems) {
        // The diff is computed and sent to the view while items still holds the old contents, and
        // only then is the list refilled. newItems must be a different list object from items,
        // because clear() would otherwise empty both.
        DiffUtil.calculateDiff(new HomeListDiffCallback(newItems, this.items))
            .dispatchUpdatesTo(this);

        // The list is refilled rather than reassigned, so the object passed to the constructor
        // stays the adapter's data.
        this.items.clear();
        this.items.addAll(newItems);
    }

    @Override
    public int getItemCount() {
        return (this.items != null ? this.items.size() : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // An entry whose type is null or any string other than the three markers becomes an
        // ordinary item row.
        ListDataProvider.ListItem item = items.get(position);
        if (item.type != null && item.type.equals("_HEADER")) {
            return VIEW_TYPE_HEADER;
        }
        else if (item.type != null && item.type.equals("_GROUP")) {
            return VIEW_TYPE_GROUP;
        }
        else if (item.type != null && item.type.equals("_SEARCH")) {
            return VIEW_TYPE_SEARCH;
        }

        return VIEW_TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ListDataProvider.ListItem item = items.get(position);
        // The header row is a fixed spacer, so nothing is bound into it.
        if (item.type != null && item.type.equals("_HEADER")) {
        }
        else if (item.type != null && item.type.equals("_GROUP")) {
            final GroupViewHolder holder = (GroupViewHolder) viewHolder;
            holder.titleView.setText(item.title);
            if (darkTheme) {
                holder.titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
            } else {
                holder.titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
            }
        }
        else if (item.type != null && item.type.equals("_SEARCH")) {
            final SearchViewHolder holder = (SearchViewHolder) viewHolder;
            // The clear icon goes on the left for right-to-left layouts and on the right
            // otherwise, which keeps it at the end of the text.
            if (this.context.isRtl())
                holder.searchEditText.setClearIconLocation(ClearableEditText.Location.LEFT);
            else
                holder.searchEditText.setClearIconLocation(ClearableEditText.Location.RIGHT);

            // The editor and clear handlers are attached again on each bind, replacing those left
            // from the holder's previous use.
            holder.searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the keyboard's search action is handled here and consumed by returning
                    // true. Any other action returns false, so default handling still runs.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        searchHandler.search(v.getText().toString().trim());
                        // The keyboard is hidden after the search is sent, so the results are not
                        // covered by it.
                        InputMethodManager in = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        in.hideSoftInputFromWindow(holder.searchEditText.getWindowToken(), 0);
                        return true;
                    }

                    return false;
                }
            });

            holder.searchEditText.setListener(new ClearableEditText.Listener() {
                @Override
                public void didClearText() {
                    // Clearing the field sends null, not an empty string.
                    searchHandler.search(null);
                }
            });

            if (darkTheme) {
                holder.searchEditText.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
            } else {
                holder.searchEditText.setTextColor(context.getResources().getColor(R.color.theme_light_title));
            }
        }
        else {
            final ItemViewHolder holder = (ItemViewHolder) viewHolder;
            holder.titleView.setText(item.title);

            if (darkTheme) {
                holder.titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                holder.subtitleView.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
            } else {
                holder.titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                holder.subtitleView.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
            }

            // Tablet optimization
            holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleTextSize);
            // Tablets also get a bold title on top of the larger size set in the constructor.
            if (context.getResources().getBoolean(R.bool.is_tablet)) {
                holder.titleView.setTypeface(null, Typeface.BOLD);
            }

            // isEmpty treats both null and "" as having no subtitle. The row then hides the
            // subtitle view entirely rather than showing blank text.
            if (TextUtils.isEmpty(item.subtitle)) {
                holder.subtitleView.setVisibility(View.GONE);
            } else {
                holder.subtitleView.setVisibility(View.VISIBLE);
                holder.subtitleView.setText(item.subtitle);
            }

            if (item.badgeText == null) {
                holder.badge.hide(false);
            } else {
                holder.badge.setBadgeText(item.badgeText);
            }

            // Selected items show a check mark badge
            if (item.selected) {
                // This block runs after the badgeText block, so it decides the badge's final
                // state: a selected row shows the check mark, and any other row ends with the
                // badge hidden.
                holder.badge.setBadgeText("\u221a");
                // The background is set in both branches because a recycled holder would otherwise
                // keep the previous row's selection colour.
                holder.rootLayout.setBackgroundColor(this.context.getResources().getColor(R.color.home_item_background_selected));
            } else {
                holder.badge.hide(false);
                holder.rootLayout.setBackgroundColor(this.context.getResources().getColor(R.color.home_item_background));
            }

            List<ImageRequest> imageRequests = new ArrayList<ImageRequest>();

            if (item.imageUrls != null && item.imageUrls.size() > 0) {
                for (String uri : item.imageUrls) {
                    try {
                        // Each URL becomes its own request resized to thumbSize. If one URL fails
                        // to parse, the error is logged and only that URL is skipped; the
                        // remaining ones are still tried.
                        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(uri)).setLocalThumbnailPreviewsEnabled(false).setResizeOptions(thumbSize).build();
                        imageRequests.add(request);
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }
                }
            }

            ImageRequest [] imageRequestArray = imageRequests.toArray(new ImageRequest[imageRequests.size()]);

            // When no request was built, the thumbnail is hidden, so a recycled holder does not
            // show the previous row's image.
            if (imageRequestArray.length > 0) {
                // The controller goes through the requests in list order and shows the first one
                // that produces an image. Passing the view's old controller lets the recycled view
                // reuse it.
                AbstractDraweeController ctrl =
                        Fresco.newDraweeControllerBuilder()
                                .setFirstAvailableImageRequests(imageRequestArray, false)
                                .setAutoPlayAnimations(false)
                                .setOldController(holder.thumbView.getController())
                                .build();

                holder.thumbView.setController(ctrl);
                holder.thumbView.setVisibility(View.VISIBLE);
            } else {
                holder.thumbView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;

        if (viewType == VIEW_TYPE_HEADER) {
            // The header layout depends on whether the screen has a tab bar. The choice is made
            // only at creation, since binding leaves header rows untouched.
            int layout = this.hasTabBar ? R.layout.home_list_header_footer : R.layout.home_list_header_footer_notabbar;
            itemView = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
            return new HeaderViewHolder(itemView);
        }
        else if (viewType == VIEW_TYPE_GROUP) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.explore_home_list_group, parent, false);
            // The accent colour is applied once here, because binding never touches the group tag
            // view.
            itemView.findViewById(R.id.group_title_tag).setBackgroundColor(this.context.themeManager.getAccentColor());
            return new GroupViewHolder(itemView);
        }
        else if (viewType == VIEW_TYPE_SEARCH) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.explore_home_list_search, parent, false);
            return new SearchViewHolder(itemView);
        }

        // Every type not matched above, including VIEW_TYPE_ITEM, uses the item layout given to
        // the constructor.
        itemView = LayoutInflater.from(parent.getContext()).inflate(this.itemLayout, parent, false);
        ItemViewHolder holder = new ItemViewHolder(itemView);
        // This runs after the ItemViewHolder constructor, so these theme colours replace
        // the resource colours set there.
        holder.badge.setBadgeBackgroundColor(this.context.themeManager.getBadgeBackgroundColor());
        holder.badge.setBadgeTextColor(this.context.themeManager.getBadgeTextColor());
        return holder;
    }
}
