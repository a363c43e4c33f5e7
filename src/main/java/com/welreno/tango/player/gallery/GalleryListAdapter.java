/*
 * Feeds a RecyclerView grid with header rows followed by one thumbnail cell for each file path
 * from a DirectoryWatcher. Positions below headerViews.size() are headers, whose layout resource
 * id serves as both view type and stable id; later positions map to files, offset by the header
 * count. While attached, the adapter listens for file-list updates, which replace the list, re-add
 * the empty-state header when no files remain and refresh every row. Each cell loads a 300x300
 * thumbnail with Glide and shows a play icon for .mp4 files once the frame arrives. Clicks report
 * the file index, login buttons raise EVENT_LOGIN with a string naming the choice, and the close
 * button collapses the login header and saves the dismissal in preferences.
 */
package com.welreno.tango.player.gallery;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.annotation.LayoutRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.FileDescriptorBitmapDecoder;
import com.bumptech.glide.load.resource.bitmap.VideoBitmapDecoder;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.welreno.androidutils.files.DirectoryWatcher;
import com.welreno.holo.android.R;
import com.welreno.tango.player.core.HoloActivity;
import com.welreno.tango.player.utilities.Action;
import com.welreno.tango.player.utilities.Event;
import com.welreno.tango.player.utilities.UIAction;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class GalleryListAdapter extends RecyclerView.Adapter
{
    /**
     * View type for file cells; header rows use their layout ids as view types instead.
     */
    private static final int ITEM_MEDIA = 100;

    /**
     * Raised with a fixed string naming which login button in the login header was pressed.
     */
    final Event<String> EVENT_LOGIN = new Event<>();

    private final DirectoryWatcher directoryWatcher;
    private List<String> files;
    /**
     * Maps each cell's ImageView to its latest Glide target, so that the previous request on a
     * recycled view can be cleared before a new one starts.
     */
    private Map<View, Target> glideLoaders;

    /**
     * Layout ids of the header rows in display order; they occupy positions 0 to size-1.
     */
    private List<Integer> headerViews;

    private Action<List<String>> onFilesUpdatedAction;
    private GalleryItemOnClickListener onClickListener;

    private HoloActivity context;

    /**
     * The initial file list is taken from the watcher, and the empty header is added when that
     * list is empty. Stable ids are turned on, so getItemId must stay distinct for each row.
     */
    GalleryListAdapter(HoloActivity activity, DirectoryWatcher directoryWatcher)
    {
        context = activity;
        this.directoryWatcher = directoryWatcher;
        files = directoryWatcher.getFiles();

        glideLoaders = new HashMap<>();
        headerViews = new ArrayList<>();

        // Replaces the list as a whole, then removes the empty header and re-adds it only if the
        // new list is empty. removeHeader may already refresh the list, and a second full refresh
        // always follows.
        onFilesUpdatedAction = new UIAction<List<String>>(context)
        {
            @Override
            public void invokeOnUi(List<String> strings)
            {
                files = strings;

                removeHeader(R.layout.profile_empty_header);

                if (files.isEmpty())
                {
                    headerViews.add(R.layout.profile_empty_header);
                }

                notifyDataSetChanged();
            }
        };

        if (files.isEmpty())
        {
            headerViews.add(R.layout.profile_empty_header);
        }

        setHasStableIds(true);
    }

    /**
     * Updates are received only while the adapter is attached to a RecyclerView; detaching
     * deregisters the same action.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView)
    {
        super.onAttachedToRecyclerView(recyclerView);

        directoryWatcher.ON_FILES_UPDATED.register(onFilesUpdatedAction);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView)
    {
        super.onDetachedFromRecyclerView(recyclerView);

        directoryWatcher.ON_FILES_UPDATED.deregister(onFilesUpdatedAction);
    }

    public void setOnClickListener(GalleryItemOnClickListener onClickListener)
    {
        this.onClickListener = onClickListener;
    }

    @Override
    public int getItemCount()
    {
        // Example: 2 headers and 10 files give 12 rows.
        return files.size() + headerViews.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Header layout ids double as view types; any other type throws.
        switch (viewType)
        {
            case R.layout.profile_empty_header:
                return new HeaderViewHolder(View.inflate(context, R.layout.profile_empty_header, null));
            case R.layout.profile_login_header:
                return new LoginHeaderViewHolder(View.inflate(context,
                                                              R.layout.profile_login_header, null));
            case ITEM_MEDIA:
                return new GalleryViewHolder(View.inflate(context, R.layout.gallery_list_item, null));
            default:
                throw new UnsupportedOperationException("GalleryListAdapter does not know how to handle view type "
                                                        + viewType);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {

        // Both header holder types pass the HeaderViewHolder check, and binding them does nothing.
        if (holder instanceof GalleryViewHolder)
        {
            bindGalleryView((GalleryViewHolder) holder, position);
        }
        else if (holder instanceof HeaderViewHolder)
        {
            bindLoginHeaderView((HeaderViewHolder) holder, position);
        }
    }

    private void bindGalleryView(final GalleryViewHolder holder, final int position)
    {
        String selectedFile = getItem(position);

        holder.imageView.setTransitionName("test" + position);
        holder.playButton.setVisibility(View.GONE);
        holder.imageView.setImageBitmap(null);

        // The handler gets the file index, not the adapter position: position 5 with one header
        // gives index 4. The value is fixed at bind time and renewed on each rebind.
        holder.overlayButton.setOnClickListener(new ItemOnClickHandler(position - headerViews.size(), holder));

        // Cancels the load still pending for this recycled view, so an old thumbnail cannot land
        // in the new cell.
        Target oldTarget = glideLoaders.get(holder.imageView);
        if (oldTarget != null)
        {
            Glide.clear(oldTarget);
        }

        BitmapImageViewTarget target = new BitmapImageViewTarget(holder.imageView);
        DiskCacheStrategy videoCacheStrategy = DiskCacheStrategy.RESULT;
        glideLoaders.put(holder.imageView, target);

        // Only .mp4 paths get the play icon, which was hidden above and is shown only when the
        // thumbnail loads.
        boolean video = selectedFile.endsWith(".mp4");

        // Video thumbnails are taken from a sync frame chosen with OPTION_NEXT_SYNC, and decoded
        // through Glide's shared bitmap pool as ARGB_8888.
        VideoBitmapDecoder videoDecoder = new VideoBitmapDecoder(MediaMetadataRetriever.
                                                                         OPTION_NEXT_SYNC);
        BitmapPool bitmapPool = Glide.get(context).getBitmapPool();

        FileDescriptorBitmapDecoder decoder = new FileDescriptorBitmapDecoder(videoDecoder,
                                                                              bitmapPool,
                                                                              DecodeFormat.PREFER_ARGB_8888);

        // The placeholder drawable is used both while loading and on error. The result is sized
        // 300x300, not transformed, and its result is cached on disk.
        Glide.with(context).load(Uri.fromFile(new File(selectedFile))).asBitmap()
             .dontTransform()
             .placeholder(ContextCompat.getDrawable(context,
                                                    R.drawable.ic_gallery_image_placeholder))
             .diskCacheStrategy(videoCacheStrategy)
             .error(ContextCompat.getDrawable(context,
                                              R.drawable.ic_gallery_image_placeholder))
             .listener(video ? new DisplayVideoButtonRequestListener(holder.playButton) : null)
             .override(300, 300)
             .videoDecoder(decoder)
             .into(target);
    }

    private void bindLoginHeaderView(HeaderViewHolder holder, int position)
    {
    }

    @Override
    public long getItemId(int position)
    {
        // Headers return their layout id and files the hashCode of their path, so a file keeps its
        // id when headers are added or removed.
        return position < headerViews.size() ? headerViews.get(position) : getItem(position).hashCode();
    }

    @Override
    public int getItemViewType(int position)
    {
        return position < headerViews.size() ? headerViews.get(position) : ITEM_MEDIA;
    }

    int getSpanSize(int position, int columnCount)
    {
        // Headers span every column; each file takes one column.
        return position < headerViews.size() ? columnCount : 1;
    }

    boolean removeHeader(@LayoutRes int header)
    {
        // Integer.valueOf makes this remove(Object), removing by value and not by index. The list
        // is refreshed only when something was removed.
        boolean isHeaderRemoved = headerViews.remove(Integer.valueOf(header));
        if (isHeaderRemoved)
        {
            notifyDataSetChanged();
        }
        return isHeaderRemoved;
    }

    /**
     * Adds the header at the top only if it is missing. Example: headers [empty] become [login,
     * empty].
     */
    boolean addHeader(@LayoutRes int header)
    {
        boolean added = false;
        if (!headerViews.contains(header))
        {
            headerViews.add(0, header);
            notifyDataSetChanged();
            added = true;
        }
        return added;
    }

    private String getItem(int position)
    {
        // Example: with 1 header, position 3 reads files.get(2).
        return files.get(position - headerViews.size());
    }

    interface GalleryItemOnClickListener
    {
        void onClick(int itemIndex, GalleryViewHolder viewHolder);
    }

    /**
     * Holds the play icon weakly so a pending request does not keep the view alive. Both callbacks
     * return false, so Glide still sets the image or the error drawable itself.
     */
    private class DisplayVideoButtonRequestListener implements RequestListener<Uri, Bitmap>
    {
        private WeakReference<ImageView> imageViewWeakReference;

        DisplayVideoButtonRequestListener(ImageView imageView)
        {
            this.imageViewWeakReference = new WeakReference<>(imageView);
        }

        /**
         * On failure the icon stays hidden, so a broken video shows the placeholder with no play
         * icon.
         */
        @Override
        public boolean onException(Exception e, Uri model, Target<Bitmap> target, boolean isFirstResource)
        {
            if (imageViewWeakReference.get() != null)
            {
                imageViewWeakReference.get().setVisibility(View.GONE);
            }
            return false;
        }

        @Override
        public boolean onResourceReady(Bitmap resource, Uri model, Target<Bitmap> target,
                                       boolean isFromMemoryCache, boolean isFirstResource)
        {
            if (imageViewWeakReference.get() != null)
            {
                imageViewWeakReference.get().setVisibility(View.VISIBLE);
            }
            return false;
        }
    }

    private class ItemOnClickHandler implements View.OnClickListener
    {
        private int position;
        private GalleryViewHolder viewHolder;

        ItemOnClickHandler(int position, GalleryViewHolder viewHolder)
        {
            this.position = position;
            this.viewHolder = viewHolder;
        }

        @Override
        public void onClick(View v)
        {
            if (onClickListener != null)
            {
                onClickListener.onClick(position, viewHolder);
            }
        }
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder
    {
        HeaderViewHolder(View itemView)
        {
            super(itemView);
        }
    }

    class GalleryViewHolder extends RecyclerView.ViewHolder
    {
        ViewGroup layout;
        ImageView imageView;
        ImageView playButton;
        Button overlayButton;

        GalleryViewHolder(View itemView)
        {
            super(itemView);
            layout = itemView.findViewById(R.id.gallery_list_item_root);
            imageView = itemView.findViewById(R.id.gallery_list_item_image);
            playButton = itemView.findViewById(R.id.gallery_list_item_video_icon);
            overlayButton = itemView.findViewById(R.id.gallery_overlay_button);
        }
    }

    private class LoginHeaderViewHolder extends HeaderViewHolder
    {
        LoginHeaderView headerView;

        LoginHeaderViewHolder(View itemView)
        {
            super(itemView);
            // The cast requires the root of the login header layout to be a LoginHeaderView.
            headerView = (LoginHeaderView) itemView;
            headerView.setFacebookOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    EVENT_LOGIN.invoke("facebook");
                }
            });
            headerView.setCloseOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // When the collapse finishes, the header row is removed and the dismissal flag
                    // is written to the activity's private preferences with apply(), which does
                    // not block the caller.
                    collapse(headerView, new Animation.AnimationListener()
                    {
                        @Override
                        public void onAnimationStart(Animation animation)
                        {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation)
                        {
                            removeHeader(R.layout.profile_login_header);
                            SharedPreferences prefs = context.getPreferences(Context.MODE_PRIVATE);
                            prefs.edit().putBoolean(GalleryListFragment.PREFS_LOGIN_DISMISSED, true)
                                 .apply();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation)
                        {
                        }
                    });
                }
            });

            headerView.setEmailOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    EVENT_LOGIN.invoke("email");
                }
            });

            headerView.setEmailLoginOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    EVENT_LOGIN.invoke("login");
                }
            });
        }

        private void collapse(final View v, Animation.AnimationListener listener)
        {
            // Shrinks the view linearly from its measured height towards zero. Duration is the
            // height in pixels divided by density, about 1 dp per ms: 300 px at density 2.0 gives
            // 150 ms.
            final int initialHeight = v.getMeasuredHeight();

            Animation anim = new Animation()
            {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t)
                {
                    // On the last frame the view is set to GONE instead of being given a height of
                    // zero.
                    if (interpolatedTime == 1)
                    {
                        v.setVisibility(View.GONE);
                    }
                    else
                    {
                        v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                        v.requestLayout();
                    }
                }

                @Override
                public boolean willChangeBounds()
                {
                    return true;
                }
            };

            // 1dp/ms
            anim.setDuration((int) (initialHeight / v.getContext().getResources()
                                                     .getDisplayMetrics().density));
            anim.setAnimationListener(listener);
            v.startAnimation(anim);
        }
    }
}
