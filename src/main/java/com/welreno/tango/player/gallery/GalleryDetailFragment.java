/*
 * Shows gallery media files full screen in a swipeable pager, opened at a chosen index, with a
 * toolbar for back, delete, share and info. The file list is read once at creation, ordered by
 * modification date. It is refreshed by a directory watcher action registered only between
 * onResume and onPause, and an empty list closes the screen. A cover matte over the pager is
 * hidden only after the entering transition has ended and the selected file has reported it
 * finished loading. Deleting hides the file at once and removes it from disk when the undo
 * snackbar is dismissed without its action.
 */
package com.welreno.tango.player.gallery;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.transition.Fade;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.welreno.androidutils.files.DirectoryWatcher;
import com.welreno.androidutils.files.FileUtilities;
import com.welreno.holo.data.model.MediaFile;
import com.welreno.holo.util.DialogHelper;
import com.welreno.holo.util.SnackBarHelper;
import com.welreno.tango.player.Paths;
import com.welreno.tango.player.core.HoloFragment;
import com.welreno.tango.player.share.ShareFragment;
import com.welreno.tango.player.utilities.Action;
import com.welreno.tango.player.utilities.DisplayUtilities;
import com.welreno.tango.player.utilities.Event;
import com.welreno.tango.player.utilities.MediaFileUtilities;
import com.welreno.tango.player.utilities.UIAction;
import com.google.android.gms.R;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

public class GalleryDetailFragment extends HoloFragment {

    public static final String TAG = GalleryDetailFragment.class.getSimpleName();

    // Gallery
    private static final String SELECTED_GALLERY_ITEM = "selected_gallery_item";
    /**
     * Raised in onCreate; GALLERY_DETAIL_CLOSED is raised in onDestroy.
     */
    public static final Event<Void> GALLERY_DETAIL_OPENED = new Event<>();
    public static final Event<Void> GALLERY_DETAIL_CLOSED = new Event<>();

    private ImageView transitionView;
    private ViewGroup transitionMatte;
    private Toolbar toolbar;
    private String selectedFile;
    /**
     * Set by onTransitionEnd; together with positionLoaded it gates hiding the matte.
     */
    private boolean transitionFinished;
    /**
     * Set when the selected file reports that it has finished loading.
     */
    private boolean positionLoaded;
    private GalleryDetailAdapter galleryAdapter;
    private DirectoryWatcher directoryWatcher;
    private Action<List<String>> onFilesUpdatedAction;
    private ViewPager viewPager;

    /**
     * The index is stored raw in the arguments and is clamped to the file list only in onCreate.
     * Fades are used for the enter, exit and return transitions.
     */
    public static GalleryDetailFragment getInstance(int selected) {
        GalleryDetailFragment fragment = new GalleryDetailFragment();

        Fade enterTransition = new Fade(Fade.MODE_IN);
        fragment.setEnterTransition(enterTransition);
        fragment.setExitTransition(new Fade(Fade.MODE_OUT));
        fragment.setReturnTransition(new Fade(Fade.MODE_OUT));

        Bundle args = new Bundle();
        args.putInt(SELECTED_GALLERY_ITEM, selected);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GALLERY_DETAIL_OPENED.invoke();

        List<String> files = FileUtilities.getFilesOrderedByModDate(Paths.GALLERY_PATH);

        // Clamps the requested index into the list. With 5 files, 7 becomes min(7, 4) = 4. With no
        // files, min gives -1 and max lifts it to 0, and selectedFile is set to an empty string
        // below.
        int startPosition = Math.max(0, Math.min(getArguments().getInt(SELECTED_GALLERY_ITEM), files.size() - 1));

        selectedFile = files.isEmpty() ? "" : files.get(startPosition);

        galleryAdapter = new GalleryDetailAdapter(getActivity(), files, startPosition);
        galleryAdapter.setOnMediaEventListener(new GalleryMediaEventListener());

        directoryWatcher = DirectoryWatcher.getDirectoryWatcher(getActivity(), Paths.GALLERY_PATH);
        // UIAction delivers the updated list on the UI thread. An empty list pops this screen;
        // otherwise the list is replaced and the adapter set again so the pager rebuilds its
        // pages.
        onFilesUpdatedAction = new UIAction<List<String>>(getActivity()) {
            @Override
            public void invokeOnUi(List<String> strings) {
                if (strings.isEmpty()) {
                    getFragmentManager().popBackStack();
                } else {
                    // Read before setAdapter because setting the adapter resets the pager's
                    // current item; the saved index is restored afterwards.
                    int position = viewPager.getCurrentItem();
                    galleryAdapter.setFiles(strings);
                    viewPager.setAdapter(galleryAdapter);
                    viewPager.setCurrentItem(position);
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(com.welreno.holo.android.R.layout.fragment_gallery_detail, container, false);

        transitionMatte = view.findViewById(com.welreno.holo.android.R.id.gallery_transition_matte);
        transitionView = view.findViewById(com.welreno.holo.android.R.id.gallery_transition_frame);

        viewPager = view.findViewById(com.welreno.holo.android.R.id.gallery_pager);
        viewPager.setAdapter(galleryAdapter);

        // Page transforms are drawn in reverse order and use the depth effect defined below.
        viewPager.setPageTransformer(true, new DepthPageTransformer());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Any scroll-state change pauses media on every live page.
                galleryAdapter.pauseAll();
            }
        });

        // The transition frame shows a still of the selected file. For .mp4 files, Glide loads a
        // bitmap frame at 300 by 300 without transformation or animation; other files are decoded
        // straight from the path.
        if (selectedFile.endsWith(".mp4")) {
            Glide.with(getActivity())
                    .load(new File(selectedFile))
                    .asBitmap()
                    .dontTransform()
                    .dontAnimate()
                    .override(300, 300)
                    .into(transitionView);
        } else {
            Drawable image = Drawable.createFromPath(selectedFile);
            transitionView.setImageDrawable(image);
        }
        toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(com.welreno.holo.android.R.drawable.ic_icon_holo_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        toolbar.inflateMenu(com.welreno.holo.android.R.menu.gallery_detail_menu);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Toolbar menu clicks reuse onOptionsItemSelected, so both menus share one
                // handler.
                return onOptionsItemSelected(item);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        DisplayUtilities.hideKeyboard(getView().getContext(), getView().getWindowToken());
        // Applies the current system UI status immediately, since the registered action only fires
        // on later updates.
        onSystemUiStatusUpdate.invoke(DisplayUtilities.getCurrentSystemUiStatus());
        DisplayUtilities.SYSTEM_UI_UPDATED.register(onSystemUiStatusUpdate);
        // Both registrations are removed in onPause, so file and system UI updates reach this
        // fragment only while it is resumed.
        directoryWatcher.ON_FILES_UPDATED.register(onFilesUpdatedAction);
    }

    @Override
    public void onPause() {
        super.onPause();
        DisplayUtilities.SYSTEM_UI_UPDATED.deregister(onSystemUiStatusUpdate);
        directoryWatcher.ON_FILES_UPDATED.deregister(onFilesUpdatedAction);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Moves the pager to the index from the arguments once the activity exists.
        viewPager.setCurrentItem(getArguments().getInt(SELECTED_GALLERY_ITEM));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Calls the method CloseGalleryAndroidCallback on the Unity object "Gallery" with an empty
        // message.
        UnityPlayer.UnitySendMessage("Gallery", "CloseGalleryAndroidCallback", "");
        GALLERY_DETAIL_CLOSED.invoke();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every action works on the path of the page currently shown.
        String path = galleryAdapter.getItem(viewPager.getCurrentItem());
        if (path == null) {
            // A null path means the list is empty, so no action runs.
            return false;
        }

        int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                getFragmentManager().popBackStack();
                break;
            case com.welreno.holo.android.R.id.action_menu_delete:
                deleteItem(path);
                break;
            case com.welreno.holo.android.R.id.action_menu_share:
                startShareFragment(path);
                break;
            case com.welreno.holo.android.R.id.action_menu_info:
                showFileInfo(path);
                break;
        }

        // After the action, the result of the base implementation is returned.
        return super.onOptionsItemSelected(item);
    }

    private void showFileInfo(@NonNull String filePath) {
        MediaFileUtilities.MediaFileInfo info = MediaFileUtilities.getMediaFileInfo(getActivity(), filePath);
        if (info != null) {
            // Each entry is a bold label, then the value on the next line after a tab, with a
            // blank line between entries. A null info shows no dialog.
            CharSequence message = TextUtils.concat(
                    bold(com.welreno.holo.android.R.string.info_name),
                    "\n\t",
                    info.getName(),
                    "\n\n",
                    bold(com.welreno.holo.android.R.string.info_date),
                    "\n\t",
                    info.getModifiedDate(),
                    "\n\n",
                    bold(com.welreno.holo.android.R.string.info_size),
                    "\n\t",
                    info.getFileSize(),
                    "\n\n",
                    bold(com.welreno.holo.android.R.string.info_path),
                    "\n\t",
                    info.getPath(),
                    "\n\n",
                    bold(com.welreno.holo.android.R.string.info_resolution),
                    "\n\t",
                    info.getResolution());

            DialogHelper.showInfoDialog(getActivity(), com.welreno.holo.android.R.drawable.ic_info,
                    com.welreno.holo.android.R.string.info_title, message);
        }
    }

    private void deleteItem(String path) {
        // The file is only hidden from the watcher here. The snackbar's dismissal callback later
        // restores or deletes it, which is why the action's click listener is empty.
        directoryWatcher.setFileHidden(path, true);
        SnackBarHelper.showSnackbar(viewPager, com.welreno.holo.android.R.string.snackbar_gallery_item_deleted_message,
                com.welreno.holo.android.R.string.snackbar_gallery_item_deleted_action_label, v -> {
        }, new SnackbarFileDeletedCallback(getActivity(), path));
    }

    private Spannable bold(@StringRes int text) {
        CharSequence stringText = getString(text);
        SpannableString spannableString = new SpannableString(stringText);
        StyleSpan bss = new StyleSpan(Typeface.BOLD);
        // The bold span covers the whole string.
        spannableString.setSpan(bss, 0, stringText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        return spannableString;
    }

    private void startShareFragment(String path) {
        ShareFragment.nativeShare(this, new MediaFile(path));
    }

    /**
     * Called from outside when the enter transition ends; the matte is hidden only once this and
     * the selected file's load have both happened.
     */
    public void onTransitionEnd() {
        transitionFinished = true;
        checkFinishedLoading();
    }

    private void checkFinishedLoading() {

        // Whichever flag is set second triggers the check, and the matte is hidden 250 ms later.
        if (transitionFinished && positionLoaded) {
            new Handler().postDelayed(() -> {
                transitionMatte.setVisibility(View.GONE);
            }, 250);
        }
    }

    /**
     * Pads the toolbar's top by the status bar height so the toolbar sits below the status bar. It
     * reads getView(), so it is registered only while the fragment is resumed.
     */
    private Action<DisplayUtilities.SystemUiStatus> onSystemUiStatusUpdate = new Action<DisplayUtilities.SystemUiStatus>() {
        @Override
        public void invoke(DisplayUtilities.SystemUiStatus systemUiStatus) {
            View toolbarView = getView().findViewById(R.id.toolbar);
            toolbarView.setPadding(0, systemUiStatus.statusHeight, 0, 0);
        }
    };


    /**
     * Transformer for gallery page transitions
     */
    private static class DepthPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.65f;

        @Override
        public void transformPage(View view, float position) {
            int pageWidth = ((View) view.getParent()).getWidth();

            // Pages outside the -1 to 1 range are fully transparent and GONE.
            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);
                view.setVisibility(View.GONE);
            } else if (position <= 0) { // [-1,0]
                // Use the default slide transition when moving to the left page
                view.setAlpha(1);
                view.setTranslationX(0);
                view.setScaleX(1);
                view.setScaleY(1);
                view.setVisibility(View.VISIBLE);
            } else if (position <= 1) { // (0,1]
                // Fade the page out.
                view.setAlpha(1 - position);

                // With position 0.5 and page width 1000: alpha is 0.5, translationX is -500, which
                // cancels the slide so the page stays in place, and scale is 0.65 + 0.35 * 0.5 =
                // 0.825.
                view.setTranslationX(pageWidth * -position);

                // Scale the page down (between MIN_SCALE and 1)
                float scaleFactor = MIN_SCALE
                        + (1 - MIN_SCALE) * (1 - Math.abs(position));
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);
                view.setVisibility(View.VISIBLE);
            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
                view.setVisibility(View.GONE);
            }
        }
    }

    private class GalleryMediaEventListener implements MediaItemEventListener {
        @Override
        public void onMediaFinishedLoading(String file) {
            // Only the selected file's load counts toward hiding the matte.
            if (file.equals(selectedFile)) {
                positionLoaded = true;
                checkFinishedLoading();
            }
        }

        @Override
        public void onMediaLoadError(String file, Exception error) {
            Log.e(GalleryDetailFragment.TAG, "Error loading media \"" + file + "\": " + error.getMessage());
        }

        @Override
        public void onMediaClick(String file, View view) {
            toggleToolbar();
        }

        @Override
        public void onMediaVideoStateChange(String file, int state) {
            // State 2 hides the toolbar, and any other state shows it.
            showToolbar(state != 2);
        }

        private void showToolbar(boolean show) {
            if (toolbar != null) {
                // Showing acts only when the toolbar is shifted up (negative translation). Hiding
                // always slides it up by its full height.
                if (toolbar.getTranslationY() < 0 && show) {
                    moveViewY(toolbar, 0);
                } else if (!show) {
                    moveViewY(toolbar, -toolbar.getHeight());
                }
            }
        }

        private void toggleToolbar() {
            if (toolbar != null) {
                // A negative translation means the toolbar is hidden, so toggling shows it;
                // otherwise it hides it.
                showToolbar(toolbar.getTranslationY() < 0);
            }
        }

        private void moveViewY(View view, float y) {
            view.clearAnimation();
            // Animates translationY from its current value to y over 200 ms, applying each frame
            // through the update listener.
            ValueAnimator animator = ValueAnimator.ofFloat(view.getTranslationY(), y).setDuration(200);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float translationY = (float) animation.getAnimatedValue();
                    view.setTranslationY(translationY);
                }
            });
            animator.start();
        }
    }

    private static class SnackbarFileDeletedCallback extends Snackbar.Callback {
        private String currentFile;
        /**
         * A weak reference, so the snackbar callback does not keep the activity reachable.
         */
        private WeakReference<Activity> activityWeakReference;

        /* package */
        SnackbarFileDeletedCallback(Activity activity, String currentFile) {
            this.currentFile = currentFile;
            activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void onDismissed(Snackbar snackbar, int event) {
            super.onDismissed(snackbar, event);
            Activity activity = activityWeakReference.get();
            if (activity != null) {
                // Dismissal through the undo action makes the file visible again. Any other
                // dismissal deletes it from disk and notifies the media gallery of its path.
                if (event == DISMISS_EVENT_ACTION) {
                    DirectoryWatcher directoryWatcher = DirectoryWatcher.getDirectoryWatcher(activity, Paths.GALLERY_PATH);
                    directoryWatcher.setFileHidden(currentFile, false);
                } else {
                    File fileDeleted = new File(currentFile);
                    fileDeleted.delete();
                    FileUtilities.notifyGalleryAboutFile(activity, fileDeleted.getAbsolutePath());
                }
            } else {
                // With the activity gone, the file stays hidden and is neither restored nor
                // deleted.
                Log.e("SnackbarFileDeleted", "Failed to delete file " + currentFile + " due to null Activity");
            }
        }
    }
}
