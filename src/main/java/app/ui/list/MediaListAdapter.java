/*
 * Shows local media entries in a RecyclerView, using each entry's own type value as the view type:
 * 0 is a section header with a title, and anything else is a media row with a name, a formatted
 * duration and an image. Fresco picks a media row's image from up to three sources, tried in
 * order: the media file itself, the entry's thumbnail URI when present, then a default image URL
 * derived from the name. When an image load is reported, the file URI is recorded in
 * ImageUriCache, the cache HomeListAdapter2 checks while binding.
 */
package app.ui.list;

import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.entity.mediastore.MediaStoreItem;
import com.effortlessenglishpodcast.androidapp.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.info.ImageOriginListener;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import app.core.util.DateFormatter;
import app.feed.util.ImageUriCache;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final ApplicationContext context;
    public List<MediaStoreItem> items;
    public final int itemLayoutId;
    public final ResizeOptions imageSize;

    public MediaListAdapter(ApplicationContext context, List<MediaStoreItem> itemDataList, int itemLayoutId) {
        this.context = context;
        this.items = itemDataList;
        this.itemLayoutId = itemLayoutId;

        // ResizeOptions takes pixels, so every image is decoded at 200 by 200 px whatever the
        // screen density.
        this.imageSize = new ResizeOptions(200, 200);
    }

    public MediaStoreItem getItem(int position) {
        // A null list gives null instead of throwing; a position outside the list still throws.
        if (this.items == null) {
            return null;
        } else {
            return this.items.get(position);
        }
    }

    @Override
    public int getItemCount() {
        if (this.items == null) return 0;
        return this.items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The entry's type field is returned unchanged. onCreateViewHolder and onBindViewHolder
        // treat 0 as a header and every other value as a media row.
        return this.items.get(position).type;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        if (getItemViewType(position) == 0) {
            final MediaHeaderViewHolder holder = (MediaHeaderViewHolder) viewHolder;
            holder.titleView.setText(items.get(position).name);
        } else {
            final MediaItemViewHolder holder = (MediaItemViewHolder) viewHolder;

            MediaStoreItem item = items.get(position);
            // A null entry hides the name and duration views, so a recycled holder shows no stale
            // text.
            if (item != null) {
                holder.nameView.setText(item.name);
                holder.nameView.setVisibility(View.VISIBLE);
                holder.durationView.setText(DateFormatter.formatDuration(item.duration));
                holder.durationView.setVisibility(View.VISIBLE);
            } else {
                holder.nameView.setVisibility(View.GONE);
                holder.durationView.setVisibility(View.GONE);
            }

            if (holder.nameView != null) {
                // Text colours follow the current theme and are reapplied on every bind.
                if (context.themeManager.isDarkTheme()) {
                    holder.nameView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                    holder.durationView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                } else {
                    holder.nameView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                    holder.durationView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                }
            }

            List<ImageRequest> requestList = new ArrayList<ImageRequest>();
            // The first request reads the entry's file itself.
            Uri uri = Uri.fromFile(new File(items.get(position).path));
            ImageRequest audioAlbumRequest = ImageRequestBuilder
                    .newBuilderWithSource(uri).setResizeOptions(this.imageSize)
                    .build();
            requestList.add(audioAlbumRequest);
            // The thumbnail request is added only for a non-empty thumbnailUri, so the array holds
            // two or three requests.
            if (!TextUtils.isEmpty(item.thumbnailUri)) {
                ImageRequest videoThumbnailRequest = ImageRequestBuilder
                        .newBuilderWithSource(Uri.parse(item.thumbnailUri)).setResizeOptions(this.imageSize)
                        .build();
                requestList.add(videoThumbnailRequest);
            }
            // The default image, built from the entry name, always goes last as the final
            // fallback.
            ImageRequest defaultAlbumRequest = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse(context.getDefaultImageUrl(item.name))).setResizeOptions(this.imageSize)
                    .build();
            requestList.add(defaultAlbumRequest);

            ImageRequest[] requests = requestList.toArray(new ImageRequest[requestList.size()]);

            AbstractDraweeController controller = Fresco
                    .newDraweeControllerBuilder()
                    .setFirstAvailableImageRequests(requests, false)
                    .setAutoPlayAnimations(false)
                    .setOldController(holder.imageView.getController())
                    .setImageOriginListener(new ImageOriginListener() {
                        @Override
                        public void onImageLoaded(String controllerId, int imageOrigin, boolean successful, String ultimateProducerName) {
                            // The callback records the file URI each time it fires, whatever the
                            // successful flag and whichever request supplied the image. The key
                            // comes from ImageUriCache.keyFor on the URI string, and the contains
                            // check skips repeat puts.
                            if (!ImageUriCache.contains(uri)) {
                                ImageUriCache.put(ImageUriCache.keyFor(uri.toString()), uri.toString());
                            }
                        }
                    })
                    .build();

            holder.imageView.setController(controller);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.media_local_header, parent, false);

            MediaHeaderViewHolder holder = new MediaHeaderViewHolder(view);
            View tagView = view.findViewById(R.id.group_bar_tag);
            // The accent colour is set when the header holder is created, not on bind.
            tagView.setBackgroundColor(context.themeManager.getAccentColor());

            return holder;
        }
        else {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(itemLayoutId, parent, false);

            return new MediaItemViewHolder(itemView);
        }
    }

    public static class MediaHeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public MediaHeaderViewHolder(View itemView) {
            super(itemView);
            this.titleView = (TextView)itemView.findViewById(R.id.group_ba_title);
        }
    }

    public static class MediaItemViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public SimpleDraweeView imageView;
        public TextView durationView;

        public MediaItemViewHolder(View itemView) {
            super(itemView);
            this.nameView = (TextView)itemView.findViewById(R.id.media_file_name);
            this.imageView = (SimpleDraweeView)itemView.findViewById(R.id.media_file_image);
            this.durationView = (TextView)itemView.findViewById(R.id.media_folder_duration);
        }
    }
}
