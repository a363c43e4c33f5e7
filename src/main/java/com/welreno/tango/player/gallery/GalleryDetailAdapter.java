/*
 * Pages through a list of media file paths with one GalleryDetailItem per page, created when the
 * pager asks and removed when it destroys a page. Live items are kept in a set so pauseAll can
 * reach every attached page. The media listener set beforehand is handed to each new item.
 */
package com.welreno.tango.player.gallery;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashSet;
import java.util.List;

/* package */ class GalleryDetailAdapter extends PagerAdapter {

    private List<String> files;
    private int startPosition = 0;
    private Context context;
    private MediaItemEventListener mediaEventListener;
    /**
     * Holds only the items between instantiateItem and their destroyItem; pauseAll walks it.
     */
    private HashSet<GalleryDetailItem> activeItems = new HashSet<>();

    /* package */ GalleryDetailAdapter(@NonNull Context context, @NonNull List<String> files, int startPosition) {
        this.context = context;
        this.files = files;
        this.startPosition = startPosition;
    }

    @Override
    public GalleryDetailItem instantiateItem(ViewGroup container, int position) {
        String file = getItem(position);

        // The listener is read when the item is built, so setOnMediaEventListener must be called
        // before pages are created for them to receive it.
        GalleryDetailItem galleryItem = new GalleryDetailItem(context, file, mediaEventListener);
        container.addView(galleryItem.getView());
        activeItems.add(galleryItem);
        return galleryItem;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        GalleryDetailItem galleryItem = (GalleryDetailItem) object;
        galleryItem.setActive(false);
        activeItems.remove(galleryItem);
        container.removeView(galleryItem.getView());
    }

    public String getItem(int position) {
        // An empty list yields null rather than an exception, and the detail fragment's menu
        // handler checks for that. An index past the end of a non-empty list still throws from
        // List.get.
        return files.size() == 0 ? null : files.get(position);
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object item) {
        GalleryDetailItem galleryItem = (GalleryDetailItem) item;
        // The pager matches pages by identity, comparing against the item's own view.
        return view == galleryItem.getView();
    }

    public void setOnMediaEventListener(MediaItemEventListener listener) {
        this.mediaEventListener = listener;
    }

    public void setFiles(List<String> files) {
        this.files = files;
        // Only swaps the list and notifies. The detail fragment also sets the adapter on the pager
        // again so the pages are rebuilt.
        this.notifyDataSetChanged();
    }

    public void pauseAll() {
        for (GalleryDetailItem item : activeItems) {
            item.pause();
        }
    }
}
