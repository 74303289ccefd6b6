/*
 * Shows local files in a RecyclerView, one row per File, with its name, last-modified date, a
 * readable size and an icon picked from its MIME type. onCreateViewHolder inflates the layout
 * given to the constructor, and FileViewHolder looks up the row's views once. onBindViewHolder
 * then fills those views from the list entry at that position. The adapter works on the caller's
 * list directly, so removeFile changes that list and tells the view about the removal. A tap on a
 * row's menu button goes to the ItemClickListener set through setListener, along with the position
 * the row was bound at.
 */
package app.ui.list;

import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.effortlessenglishpodcast.androidapp.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import app.core.util.DateFormatter;
import app.core.util.ErrorLogger;
import app.feed.util.DimensionUtils;
import app.util.MimeUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

public class FileListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ApplicationContext context;
    /**
     * The caller's list is kept as is, not copied, and removeFile changes it. A null list reads as
     * empty: getItemCount returns 0 and getItem returns null.
     */
    private List<File> files;
    private ResizeOptions thumbSize;
    private int itemLayout;
    /**
     * May be null. The click handler reads this field when the click happens, not when the row is
     * bound, so setListener still takes effect for rows that are already on screen.
     */
    private ItemClickListener listener;

    public interface ItemClickListener {
        void onItemClick(int position, View view);
    }

    /**
     * Looks up every row view once when the holder is created, so binding a recycled row needs no
     * further findViewById calls.
     */
    public static class FileViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView modifiedView;
        public TextView sizeView;
        public SimpleDraweeView iconView;
        public ImageView menuButton;

        public FileViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title);
            modifiedView = (TextView) itemView.findViewById(R.id.modified);
            sizeView = (TextView) itemView.findViewById(R.id.size);
            iconView = (SimpleDraweeView) itemView.findViewById(R.id.icon);
            menuButton = (ImageView) itemView.findViewById(R.id.context);
        }
    }

    /**
     * The thumbnail size is a square 150 dp on each side, converted to pixels for the current
     * screen.
     */
    public FileListAdapter(ApplicationContext context, List<File> files, int itemLayout) {
        this.context = context;
        this.files = files;
        this.itemLayout = itemLayout;

        int size = DimensionUtils.dpToPx(context, 150.0F);
        thumbSize = new ResizeOptions(size, size);
    }

    public File getItem(int position) {
        return (this.files != null ? this.files.get(position) : null);
    }

    /**
     * indexOf finds the first element equal to file. A file that is not in the list, a null file
     * or a null list changes nothing.
     */
    public void removeFile(File file) {
        if (files != null && file != null) {
            int i = files.indexOf(file);
            if (i >= 0) {
                files.remove(i);
                notifyItemRemoved(i);
                // The rows after the removed one move up by one. Their menu click handlers hold
                // the position from their last bind, so they are rebound from i onward to pick up
                // their new positions.
                notifyItemRangeChanged(i, files.size());
            }
        }
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return (this.files != null ? this.files.size() : 0);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        // Every step runs inside one try block. Any exception is logged, and the row keeps
        // whatever views were set before the failure.
        final FileViewHolder holder = (FileViewHolder) viewHolder;

        try {
            // A new handler is attached on every bind and replaces the one left from the holder's
            // previous row. It reports the position passed to this bind.
            holder.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(position, v);
                    }
                }
            });

            File item = getItem(position);

            // The colours are set again on every bind because a recycled holder keeps the colours
            // of its last row.
            if (this.context.themeManager.isDarkTheme()) {
                holder.titleView.setTextColor(this.context.getResources().getColor(R.color.theme_dark_title));
                holder.modifiedView.setTextColor(this.context.getResources().getColor(R.color.theme_dark_footer));
                holder.sizeView.setTextColor(this.context.getResources().getColor(R.color.theme_dark_footer));
            } else {
                holder.titleView.setTextColor(this.context.getResources().getColor(R.color.theme_light_title));
                holder.modifiedView.setTextColor(this.context.getResources().getColor(R.color.theme_light_footer));
                holder.sizeView.setTextColor(this.context.getResources().getColor(R.color.theme_light_footer));
            }

            String title = "";
            if (item != null) {
                title = item.getName();
            }

            holder.titleView.setText(title);

            // lastModified returns milliseconds since the epoch, which is the unit Date expects.
            String modifiedString = DateFormatter.format(this.context, new Date(item.lastModified()), null);

            holder.modifiedView.setText(modifiedString);

            // The pattern "#.#" shows at most one decimal digit and drops a trailing zero. For
            // example, 1536 gives "1.5" and 2048 gives "2".
            DecimalFormat df = new DecimalFormat("#.#");

            // Both thresholds use a strict greater-than. For example, 1572864 bytes gives 1.5 MB,
            // exactly 1048576 bytes gives 1024 KB, and exactly 1024 bytes stays as 1024 bytes.
            String sizeString = item.length() > 1048576
                    ? String.format("%s", df.format(item.length() / 1048576.0)) + " " + this.context.getResources().getString(R.string.megabyte_short)
                    : (item.length() > 1024
                    ? String.format("%s", df.format(item.length() / 1024.0)) + " " + this.context.getResources().getString(R.string.kilobyte_short)
                    : String.format("%s", df.format(item.length())) + " " + this.context.getResources().getString(R.string.bytes));

            holder.sizeView.setText(sizeString);

            // contains() matches the substring anywhere in the MIME type, and "audio" is tested
            // before image or video. Only the generic file icon is tinted.
            holder.iconView.clearColorFilter();
            // The MIME type comes from the file path. If no type is found, the row falls through
            // to the tinted generic file icon.
            String mime = MimeUtils.getMimeType(item.getPath());
            if (mime != null) {
                if (mime.contains("audio")) {
                    holder.iconView.setImageResource(R.drawable.ic_audio);
                } else if (mime.contains("image") || mime.contains("video")) {

                    // Images and videos are drawn from the file itself. With progressive rendering
                    // and local thumbnail previews turned off, the icon appears only once the full
                    // decode is done.
                    final ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.fromFile(item))
                        .setProgressiveRenderingEnabled(false)
                        .setLocalThumbnailPreviewsEnabled(false)
                        .build();

                    AbstractDraweeControllerBuilder builder =
                        Fresco.newDraweeControllerBuilder();
                    // Handing over the recycled view's current controller lets the new load reuse
                    // it instead of building a fresh one.
                    builder.setOldController(holder.iconView.getController());
                    builder.setImageRequest(imageRequest);
                    builder.setAutoPlayAnimations(false);

                    builder.setControllerListener(new BaseControllerListener<ImageInfo>() {
                        @Override
                        public void onIntermediateImageSet(String id, ImageInfo imageInfo) {
                        }

                        @Override
                        public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable anim) {
                            super.onFinalImageSet(id, imageInfo, anim);
                        }

                        @Override
                        public void onFailure(String id, Throwable throwable) {

                        }
                    });

                    holder.iconView.setController(builder.build());
                } else {
                    holder.iconView.setImageResource(R.drawable.ic_insert_drive_file_grey600_24dp);
                    // Alpha 200 out of 255 keeps the tint slightly see-through over the grey icon.
                    holder.iconView.setColorFilter(Color.argb(200, 60, 178, 239));
                }
            } else {
                holder.iconView.setImageResource(R.drawable.ic_insert_drive_file_grey600_24dp);
                holder.iconView.setColorFilter(Color.argb(200, 60, 178, 239));
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(this.itemLayout, parent, false);
        return new FileViewHolder(itemView);
    }
}
