/*
 * Binds home entries to a RecyclerView with two row kinds, a header or footer row and an item
 * card, chosen by each entry's isHeader flag. Item cards get a themed title, an optional badge and
 * a Fresco thumbnail that tries the entry's image URLs in order. Thumbnail rounding is fixed per
 * holder when it is created, from the thumbnail style setting and the theme. removeItem and
 * setItems edit the list the adapter was given in place. getItemId derives ids from entry ids,
 * with placeholder values for an id-less first or last row.
 */
package app.ui.list;

import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DiffUtil;

import com.effortlessenglishpodcast.androidapp.R;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.card.MaterialCardView;

import app.core.util.ErrorLogger;
import app.feed.ui.HomeScreen;
import app.feed.util.DimensionUtils;
import app.feed.util.ImageUriCache;

import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;

import java.util.ArrayList;
import java.util.List;

public class HomeListAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public ApplicationContext context;
    public List<HomeScreen.HomeItem> items;
    public int itemLayoutId;
    public ResizeOptions imageSize;
    /**
     * Selects which header layout header rows inflate.
     */
    public boolean hasTabBar;
    public int titleSize;

    public HomeListAdapter2(ApplicationContext context, List<HomeScreen.HomeItem> itemDataList, int itemLayoutId, boolean hasTabBar) {
        this.context = context;
        this.items = itemDataList;
        this.itemLayoutId = itemLayoutId;
        this.hasTabBar = hasTabBar;
        int tempSize = DimensionUtils.dpToPx(context, 144);
        // Thumbnails are decoded at a square 144 dp size computed once here.
        this.imageSize = new ResizeOptions(tempSize, tempSize);

        titleSize = 13;
        boolean isTablet = context.getResources().getBoolean(R.bool.is_tablet);
        if (isTablet) {
            // On tablets, (int)(13 * 1.2f) truncates 15.6 to 15 sp.
            titleSize = (int)(titleSize*1.2f);
        }
    }

    public HomeScreen.HomeItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Removes one entry found by equals; a null or absent entry does nothing. After the removal
     * notice, rows from the removed index onward are rebound. The count passed is the new list
     * size: removing index 3 from 10 entries gives notifyItemRangeChanged(3, 9).
     */
    public void removeItem(HomeScreen.HomeItem article) {
        if (items == null || article == null) return;
        int itemIndex = items.indexOf(article);
        if(itemIndex >= 0) {
            items.remove(itemIndex);
            notifyItemRemoved(itemIndex);
            notifyItemRangeChanged(itemIndex, items.size());
        }
    }

    public void setItems(List<HomeScreen.HomeItem> itemDataList) {
        // The diff between the incoming and current entries is dispatched first. Then the
        // adapter's own list object is cleared and refilled, so the caller's original list changes
        // as well.
        DiffUtil.calculateDiff(new HomeItemDiffCallback(itemDataList, items)).dispatchUpdatesTo(HomeListAdapter2.this);

        items.clear();
        items.addAll(itemDataList);
    }

    @Override
    public int getItemCount() {
        if (this.items != null) {
            return this.items.size();
        }
        return 0;
    }

    @Override
    public long getItemId(int position) {
        // A first row with a null id gets -1, and a last row with a null id gets -2, keeping the
        // two id-less rows distinct. In a one-row list the first check wins and returns -1.
        if (position == 0) {
            if (items.get(position).id == null) {
                return -1;
            }
        }
        if (position == items.size() - 1) {
            if (items.get(position).id == null) {
                return -2;
            }
        }

        // Every other row must carry an id, because a null here fails when the boxed id is unboxed
        // to long.
        return items.get(position).id;
    }

    @Override
    public int getItemViewType(int position) {
        HomeScreen.HomeItem item = items.get(position);
        // Only two codes exist: 0 for header rows and 1 for item rows.
        if(item.isHeader) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        HomeScreen.HomeItem item = items.get(position);

        // Header rows bind nothing.
        if (!item.isHeader) {
            final HomeItemViewHolder holder = (HomeItemViewHolder) viewHolder;

            holder.titleView.setText(item.title);
            if (context.themeManager.isDarkTheme()) {
                holder.titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
            } else {
                holder.titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
            }
            holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSize);
            boolean isTablet = context.getResources().getBoolean(R.bool.is_tablet);
            if (isTablet) {
                holder.titleView.setTypeface(null, Typeface.BOLD);
            }
            // A null badge text hides the badge; otherwise the text is shown as given.
            if (item.badgeText == null) {
                holder.badge.hide(false);
            } else {
                holder.badge.setBadgeText(item.badgeText);
            }

            List<ImageRequest> myRequestList = new ArrayList<ImageRequest>();
            List<ImageRequest> requestList = new ArrayList<ImageRequest>();
            if (!item.isHeader && item.imageUrls != null && item.imageUrls.size() > 0) {
                // Every URL becomes a resized request, and a parse or build failure is logged and
                // that URL skipped. Requests whose URI is already in ImageUriCache are also
                // collected into myRequestList.
                for(String imageUrl : item.imageUrls) {
                    try {
                        Uri myUri = Uri.parse(imageUrl);
                        ImageRequest request = ImageRequestBuilder
                                .newBuilderWithSource(myUri)
                                .setLocalThumbnailPreviewsEnabled(false)
                                .setResizeOptions(imageSize)
                                .build();
                        requestList.add(request);

                        if (ImageUriCache.contains(myUri)) {
                            myRequestList.add(request);
                        }
                    } catch(Exception ex) {
                        ErrorLogger.log(ex);
                    }
                }
            }
            ImageRequest[] requests = requestList.toArray(new ImageRequest[requestList.size()]);

            if (requests.length > 0) {

                // Fresco tries the requests in order and displays the first that loads, reusing
                // the old controller. With no usable URL the thumbnail is hidden, so a recycled
                // holder does not keep another row's image.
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
        if (viewType == 0) {
            View view;
            // The header layout depends on whether the screen has a tab bar.
            if (hasTabBar) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_list_header_footer, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_list_header_footer_notabbar, parent, false);
            }

            holder = new HomeHeaderViewHolder(view);
        } else {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(itemLayoutId, parent, false);

            holder = new HomeItemViewHolder(itemView);
            HomeItemViewHolder itemHolder = (HomeItemViewHolder)holder;

            itemHolder.badge.setBadgeBackgroundColor(context.themeManager.getBadgeBackgroundColor());
            itemHolder.badge.setBadgeTextColor(context.themeManager.getBadgeTextColor());

            // Rounding is set once per holder. Thumbnail style 1 makes a circle, and any other
            // style rounds the corners by 10 dp. The overlay colour paints the corners in the
            // current theme's background colour, so holders keep the colours of the theme in force
            // when they were created.
            RoundingParams roundingParams = RoundingParams.fromCornersRadius(0.0F);
            if (context.settings.getThumbnailStyle() == 1) {
                roundingParams.setRoundAsCircle(true);
            } else {
                roundingParams.setCornersRadius(DimensionUtils.dpToPx(context, 10.0F));
            }
            if (context.themeManager.isDarkTheme()) {
                roundingParams.setOverlayColor(context.getResources().getColor(R.color.main_background_dark));
            } else {
                roundingParams.setOverlayColor(context.getResources().getColor(R.color.card_background_light));
            }
            itemHolder.thumbView.getHierarchy().setRoundingParams(roundingParams);
        }

        return holder;
    }

    public static class HomeHeaderViewHolder extends RecyclerView.ViewHolder {
        public HomeHeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class HomeItemViewHolder extends RecyclerView.ViewHolder {
        public MaterialCardView cardView;
        public TextView titleView;
        public TextView subtitleView;
        public SimpleDraweeView thumbView;
        public LinearLayout thumbWrap;
        public Badge badge;

        public HomeItemViewHolder(View itemView) {
            super(itemView);
            cardView = (MaterialCardView)itemView.findViewById(R.id.card_view);
            titleView = (TextView)itemView.findViewById(R.id.home_item_title);
            subtitleView = (TextView)itemView.findViewById(R.id.home_item_subtitle);
            thumbView = (SimpleDraweeView)itemView.findViewById(R.id.home_item_thumb);
            thumbWrap = (LinearLayout) itemView.findViewById(R.id.home_item_thumb_wrap);
            // The badge is attached to thumbWrap once per holder; onCreateViewHolder then sets its
            // colours from the theme.
            badge = new QBadgeView(itemView.getContext())
                    .setShowShadow(false)
                    .setGravityOffset(0, 0, true)
                    .bindTarget(thumbWrap);
        }
    }
}
