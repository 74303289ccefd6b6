/*
 * Binds a list of explore entries to a RecyclerView, choosing among four row kinds from each
 * entry's type string: a header with no content, a group title, a search box, and an item card
 * with title, badge and thumbnail. The codes returned by getItemViewType are the ones
 * onCreateViewHolder switches on, and onBindViewHolder repeats the same string tests to cast the
 * holder, so the three must change together. Item rows load thumbnails through Fresco, trying the
 * entry's image URLs in turn. The adapter keeps and mutates the list object it was constructed
 * with, and setItems dispatches a DiffUtil result before copying the new contents in.
 */
package app.ui.list;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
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
import app.feed.ui.ExploreScreen;
import app.feed.util.DimensionUtils;

import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;

import java.util.ArrayList;
import java.util.List;

public class ExploreListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public ApplicationContext context;
    /**
     * The same list object the caller passed in; setItems clears and refills it in place, so the
     * caller's list changes too.
     */
    public List<ExploreScreen.ExploreItem> items;
    public ExploreScreen dataSource;
    public int itemLayoutId;
    /**
     * One square decode size, built once from 150 dp, shared by every thumbnail request so images
     * are downscaled before display.
     */
    public ResizeOptions imageSize;
    /**
     * Title size in sp, applied on every item bind.
     */
    public int titleSize;

    public ExploreListAdapter(ApplicationContext context, ExploreScreen dataSource, List<ExploreScreen.ExploreItem> itemDataList, int itemLayoutId) {
        this.context = context;

        this.items = itemDataList;
        this.itemLayoutId = itemLayoutId;
        this.dataSource = dataSource;

        int tempSize = DimensionUtils.dpToPx(context, 150);
        this.imageSize = new ResizeOptions(tempSize, tempSize);

        this.titleSize = 13;
        boolean isTablet = context.getResources().getBoolean(R.bool.is_tablet);
        if (isTablet) {
            // On tablets the 13 sp base becomes (int)(13 * 1.2f) = (int)15.6 = 15 sp; the cast
            // truncates rather than rounds.
            titleSize = (int)(titleSize*1.2f);
        }
    }

    public ExploreScreen.ExploreItem getItem(int position) {
        return items.get(position);
    }

    public List<ExploreScreen.ExploreItem> getItems() {
        return items;
    }

    /**
     * Rebinds one row in place. The entry is found with indexOf, so matching relies on the entry's
     * equals, and an entry not in the list is ignored. The entry itself is passed as the change
     * payload.
     */
    public void updateItem(ExploreScreen.ExploreItem item) {
        if (this.items == null || item == null) return;
        int itemIndex = this.items.indexOf(item);
        if(itemIndex >= 0) {
            this.notifyItemChanged(itemIndex, item);
        }
    }

    public void setItems(List<ExploreScreen.ExploreItem> itemDataList) {
        // The differences between the incoming entries and the current contents are computed and
        // sent as notifications first. Then clear and addAll overwrite the adapter's existing list
        // object rather than swapping the reference.
        DiffUtil.calculateDiff(new ExploreItemDiffCallback(itemDataList, items)).dispatchUpdatesTo(ExploreListAdapter.this);

        items.clear();
        items.addAll(itemDataList);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty rather than throwing.
        if (this.items != null) {
            return this.items.size();
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // "_HEADER" maps to 0, "_GROUP" to 2, "_SEARCH" to 3, and any other type, including null,
        // to 1, the regular item card. onCreateViewHolder depends on this exact mapping.
        ExploreScreen.ExploreItem item = items.get(position);
        if (item.type != null && item.type.equals("_HEADER")) {
            return 0;
        } else if (item.type != null && item.type.equals("_GROUP")) {
            return 2;
        } else  if (item.type != null && item.type.equals("_SEARCH")) {
            return 3;
        } else {
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        ExploreScreen.ExploreItem item = items.get(position);

        // These branches repeat getItemViewType's string tests, so each cast below matches the
        // holder class that onCreateViewHolder built for the same code.
        if (item.type != null && item.type.equals("_HEADER")) {
            // header rows have nothing to bind
        } else if (item.type != null && item.type.equals("_GROUP")) {
            final GroupViewHolder holder = (GroupViewHolder) viewHolder;

            holder.titleView.setText(item.title);
        } else  if (item.type != null && item.type.equals("_SEARCH")) {
            final SearchViewHolder holder = (SearchViewHolder) viewHolder;

            // The clear icon goes on the side where the text ends: left for right-to-left layouts,
            // right otherwise.
            if (context.isRtl()) {
                holder.searchEditText.setClearIconLocation(ClearableEditText.Location.LEFT);
            } else {
                holder.searchEditText.setClearIconLocation(ClearableEditText.Location.RIGHT);
            }

            // Listeners are set on every bind, replacing whatever a recycled holder carried. Only
            // the search action is consumed: it hides the soft keyboard and returns true. Any
            // other action returns false, so the editor's default handling still runs.
            holder.searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(holder.searchEditText.getWindowToken(), 0);
                        handled = true;
                    }
                    return handled;
                }
            });
            holder.searchEditText.setListener(new ClearableEditText.Listener() {
                @Override
                public void didClearText() {
                }
            });

        } else {
            final ExploreItemViewHolder holder = (ExploreItemViewHolder) viewHolder;

            holder.titleView.setText(item.title);
            // Colour and size are reapplied on each bind because holders are recycled across rows.
            if (context.themeManager.isDarkTheme()) {
                holder.titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
            } else {
                holder.titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
            }
            holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSize);
            boolean isTablet = context.getResources().getBoolean(R.bool.is_tablet);
            if (isTablet) {
                // Only tablets get a bold title.
                holder.titleView.setTypeface(null, Typeface.BOLD);
            }
            // A null badge text hides the badge. The selection step right after sets the text in
            // both branches, so the text shown follows the selected flag: a selected entry shows a
            // check mark and an unselected one an empty string.
            if (item.badgeText == null) {
                holder.badge.hide(false);
            } else {
                holder.badge.setBadgeText(item.badgeText);
            }
            if (item.selected) {
                holder.badge.setBadgeText("√");
                // The row background also follows the selected flag, so a recycled holder loses
                // the previous row's highlight.
                holder.rootLayout.setBackgroundColor(context.getResources().getColor(R.color.home_item_background_selected));
            } else {
                holder.badge.setBadgeText("");
                holder.rootLayout.setBackgroundColor(context.getResources().getColor(R.color.home_item_background));
            }

            List<ImageRequest> requestList = new ArrayList<ImageRequest>();
            // Each URL becomes a request at the shared decode size. A URL that throws while being
            // parsed or built is logged and skipped, so the remaining URLs still produce requests.
            if (item.imageUrls != null && item.imageUrls.size() > 0) {
                for(String imageUrl : item.imageUrls) {
                    try {
                        Uri myUri = Uri.parse(imageUrl);
                        ImageRequest request = ImageRequestBuilder
                                .newBuilderWithSource(myUri)
                                .setLocalThumbnailPreviewsEnabled(false)
                                .setResizeOptions(imageSize)
                                .build();
                        requestList.add(request);
                    } catch(Exception ex) {
                        ErrorLogger.log(ex);
                    }
                }
            }
            ImageRequest[] requests = requestList.toArray(new ImageRequest[requestList.size()]);

            // The controller is replaced only when at least one request was built. Otherwise the
            // thumbnail is hidden, so a recycled holder does not show the previous row's image.
            if (requests.length  > 0) {
                // Fresco tries the requests in order and shows the first one that yields an image.
                // Handing over the holder's current controller lets it be reused for the recycled
                // view.
                AbstractDraweeController controller = Fresco
                        .newDraweeControllerBuilder()
                        .setFirstAvailableImageRequests(requests, false)
                        .setAutoPlayAnimations(false)
                        .setOldController(holder.thumbView.getController())
                        .build();
                holder.thumbView.setController(controller);
                holder.thumbView.setVisibility(View.VISIBLE);
            } else {
                holder.thumbView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // The layout choice follows getItemViewType's codes: 0 is the header, 2 the group, 3 the
        // search box, and anything else the item layout given to the constructor.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_list_header_footer, parent, false);

            holder = new ExploreHeaderViewHolder(view);
        } else if (viewType == 2) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.explore_home_list_group, parent, false);

            View tagView = itemView.findViewById(R.id.group_title_tag);
            // The accent colour is painted once, when the holder is created, not on bind. Rows
            // that already exist keep the colour that was current when they were created.
            tagView.setBackgroundColor(context.themeManager.getAccentColor());

            holder = new GroupViewHolder(itemView);
        } else  if (viewType == 3) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.explore_home_list_search, parent, false);

            holder = new SearchViewHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(itemLayoutId, parent, false);

            holder = new ExploreItemViewHolder(itemView);
            ExploreItemViewHolder itemHolder = (ExploreItemViewHolder)holder;
            // The theme's badge colours overwrite the resource colours the holder constructor
            // applied.
            itemHolder.badge.setBadgeBackgroundColor(context.themeManager.getBadgeBackgroundColor());
            itemHolder.badge.setBadgeTextColor(context.themeManager.getBadgeTextColor());
        }

        return holder;
    }

    public static class ExploreHeaderViewHolder extends RecyclerView.ViewHolder {
        public ExploreHeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class SearchViewHolder extends RecyclerView.ViewHolder {
        public ClearableEditText searchEditText;
        public SearchViewHolder(View itemView) {
            super(itemView);
            this.searchEditText = (ClearableEditText) itemView.findViewById(R.id.search_edittext);
        }
    }

    public static class GroupViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public GroupViewHolder(View itemView) {
            super(itemView);
            this.titleView = (TextView)itemView.findViewById(R.id.group_title);
        }
    }

    /**
     * Holds an item card's views and a badge anchored to the thumbnail wrapper.
     */
    public static class ExploreItemViewHolder extends RecyclerView.ViewHolder {
        public MaterialCardView cardView;
        public RelativeLayout rootLayout;
        public TextView titleView;
        public TextView subtitleView;
        public SimpleDraweeView thumbView;
        public LinearLayout thumbWrap;
        public Badge badge;

        public ExploreItemViewHolder(View itemView) {
            super(itemView);
            cardView = (MaterialCardView)itemView.findViewById(R.id.card_view);
            rootLayout = (RelativeLayout)itemView.findViewById(R.id.home_item_root);
            titleView = (TextView)itemView.findViewById(R.id.home_item_title);
            subtitleView = (TextView)itemView.findViewById(R.id.home_item_subtitle);
            thumbView = (SimpleDraweeView)itemView.findViewById(R.id.home_item_thumb);
            thumbWrap = (LinearLayout) itemView.findViewById(R.id.home_item_thumb_wrap);
            // The badge is created once per holder and bound to thumbWrap. Binds then only change
            // its text or hide it.
            badge = new QBadgeView(itemView.getContext())
                    .setBadgePadding(0, true)
                    .setBadgeTextSize(17, true)
                    .setBadgeTextColor(itemView.getContext().getResources().getColor(R.color.explore_badge_text_color))
                    .setBadgeBackgroundColor(itemView.getContext().getResources().getColor(R.color.explore_badge_bg_color))
                    .setShowShadow(false)
                    .setGravityOffset(0, 0, true)
                    .bindTarget(thumbWrap);
            badge.setBadgeTextColor(itemView.getContext().getResources().getColor(R.color.explore_badge_text_color));
            badge.setBadgeBackgroundColor(itemView.getContext().getResources().getColor(R.color.explore_badge_bg_color));
        }
    }
}
