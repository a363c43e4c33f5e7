/*
 * Hosts the store as a stack of child fragments inside a draggable drawer, with the browse
 * fragment as root. Adding or popping children keeps the menu bar title, close/back button
 * rotation and title alpha in step with the visible child. Drawer position events start and stop
 * the visible child. Pose and transient store data are refreshed on a throttle, and background
 * gradients reach the activity through storeBackgroundUpdated. Set-up order matters: onAttach
 * fetches the drawer controller and onCreate builds the position listener before onCreateView
 * registers them. handleDeepLink defers its navigation until the root fragment resumes.
 */
package com.welreno.holo.ui.store;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welreno.holo.android.R;
import com.welreno.holo.context.Preferences;
import com.welreno.holo.data.model.Pose;
import com.welreno.holo.ui.store.fragments.StoreBrowseFragment;
import com.welreno.holo.ui.store.fragments.StoreCharacterFragment;
import com.welreno.holo.ui.store.fragments.StorePromotionFragment;
import com.welreno.holo.util.DialogHelper;
import com.welreno.tango.player.core.ChildFragment;
import com.welreno.tango.player.core.MasterFragment;
import com.welreno.tango.player.drawer.controller.DrawerDragController;
import com.welreno.tango.player.drawer.controller.HoloDrawerDragController;
import com.welreno.tango.player.model.browse.managers.CollectionManager;
import com.welreno.tango.player.model.browse.managers.FilterManager;
import com.welreno.tango.player.model.browse.managers.PoseDownloadManager;
import com.welreno.tango.player.model.browse.managers.PoseManager;
import com.welreno.tango.player.model.browse.managers.PostEffectManager;
import com.welreno.tango.player.model.browse.managers.PromotionManager;
import com.welreno.tango.player.model.browse.managers.TagManager;
import com.welreno.tango.player.utilities.Action;
import com.welreno.tango.player.utilities.BackButtonProvider;
import com.welreno.tango.player.utilities.DisplayUtilities;
import com.welreno.tango.player.utilities.Event;
import com.welreno.tango.player.utilities.StringUtilities;
import com.welreno.tango.player.utilities.UIAction;
import com.welreno.tango.player.views.KeyboardAutoCompleteEditText;

/**
 * getX and getY report where the close/back button sits, for use as the drawer's fullscreen handle
 * position.
 */
public class HoloStoreFragment extends MasterFragment implements DrawerDragController.FullscreenHandlePositionProvider {
    public static final String TAG = HoloStoreFragment.class.getSimpleName();
    /**
     * Compared case-insensitively with the first half of the parsed deep link data.
     */
    private static final String LINK_TARGET_CHARACTER = "CHARACTER";

    private static final long POSE_UPDATE_MINIMUM_TIME = 1000 * 30; // Only allow updating the poses every 30 seconds
    /**
     * The cached transient refresh is skipped if the last transient refresh ran less than 180000 ms
     * ago.
     */
    private static final long TRANSIENT_UPDATE_MINIMUM_TIME = 1000 * 60 * 3; // Only allow updating transient data every 3 minutes

    public static final Event<Void> BROWSE_SELECTED = new Event<>();

    /**
     * Last gradient passed to setBackgroundDrawable; it is the start of the next transition and is
     * re-emitted when the back stack empties.
     */
    private GradientDrawable mPromotionDrawable;

    private DrawerDragController drawerDragController;
    private View menuBar;
    private View closeBackButton;
    private TextView menuTitle;
    private Action<Float> drawerDragControllerPositionChangeEvent;
    /**
     * Listeners receive the drawable to draw behind this fragment; onDestroy clears them.
     */
    public final Event<Drawable> storeBackgroundUpdated = new Event<>();
    private StoreBrowseFragment browseFragment;
    private Action<Pose> mDownloadPermissionAction;
    private OnNewPosesAction mOnNewPosesAction;
    private OnNoNewPosesAction mOnNoNewPosesAction;

    /**
     * Both timestamps start at 0, so the first refresh in onCreate always passes its time check.
     */
    private long mLastPoseUpdate;
    private long mLastTransientUpdate;
    /**
     * Status bar height from the latest system UI update; used as the view's top padding and added
     * to getY.
     */
    private int mStatusPadding;
    private boolean mStoreOpen = false;
    /**
     * While false, the next setBackgroundDrawable emits its drawable directly instead of a
     * transition.
     */
    private boolean mInitialBackgroundSet = false;

    @Override
    protected ChildFragment getRootFragment() {
        // The browse fragment is built lazily once, and its alpha listener is registered at
        // creation so the root can drive the title alpha.
        if (browseFragment == null) {
            browseFragment = new StoreBrowseFragment();
            browseFragment.getAlphaUpdatedEvent().register(mOnAlphaUpdatedAction);
        }
        return browseFragment;
    }

    @Override
    protected int getLayoutDomain() {
        return R.id.store_fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Without this provider the controller stays null, and the drawer registration in
        // onCreateView and deregistration in onDestroyView are skipped.
        if (context instanceof HoloDrawerDragController.Provider)
            drawerDragController = ((HoloDrawerDragController.Provider) context).getDrawerDragController();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Update pose data
        mDownloadPermissionAction = new PoseDownloadPermissionAction(getActivity());
        // Throttled to once per 30 seconds by updatePoseData.
        updatePoseData();
        // Update the transient data (but allow caching if the lists don't change)
        updateTransientData(true);
        // Setup pose updates handlers
        mOnNewPosesAction = new OnNewPosesAction(getActivity());
        mOnNoNewPosesAction = new OnNoNewPosesAction(getActivity());
        // Registered here and removed in onDestroy, so pose results still reach these actions
        // while the view is gone or the fragment is paused.
        PoseManager.POSES_UPDATED.register(mOnNewPosesAction);
        PoseManager.POSES_NOT_UPDATED.register(mOnNoNewPosesAction);

        // Only the full-screen position counts as the open drawer; any other position closes the store.
        // mStoreOpen makes each start and stop run once per change, on the top child or on the
        // browse fragment when the stack is empty.
        drawerDragControllerPositionChangeEvent = position -> {
            if (position == DrawerDragController.STATE_FULLSCREEN_OPEN) {
                if (!mStoreOpen) {
                    mStoreOpen = true;
                    if (getBackstackCount() == 0)
                        browseFragment.onStart();
                    else
                        peekTopFragment().onStart();
                }
            } else if (mStoreOpen) {
                mStoreOpen = false;
                if (getBackstackCount() == 0)
                    browseFragment.onStop();
                else
                    peekTopFragment().onStop();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment machinery attaches the returned
        // view itself.
        View view = inflater.inflate(R.layout.fragment_store_main, container, false);

        menuBar = view.findViewById(R.id.store_menu_bar);
        menuTitle = view.findViewById(R.id.store_menu_title);
        closeBackButton = view.findViewById(R.id.store_menu_close_back);
        closeBackButton.setOnClickListener(v -> {
            // When the override reports nothing popped, the close action set through
            // setNoBackStackAction runs instead.
            if (!popBackStack()) {
                noBackStackAction.invoke(null);
            }
        });


        // Relies on onAttach having fetched the controller and onCreate having built the position
        // lambda.
        if (drawerDragController != null) {
            drawerDragController.registerChildView(menuBar);
            drawerDragController.registerForPositionEvent(drawerDragControllerPositionChangeEvent);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // Mirrors the registration in onCreateView so the controller stops calling into a fragment
        // with no view.
        if (drawerDragController != null)
            drawerDragController.deregisterForPositionEvent(drawerDragControllerPositionChangeEvent);
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here rather than in onCreateView because both helpers look views up through
        // getView().
        setMenuBarButtons();
        updateMenuTitleAlpha();

        // Setup Search bar button
        View searchButton = getView().findViewById(R.id.store_menu_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Find the search edittext and update it
                KeyboardAutoCompleteEditText searchBar = getView().findViewById(R.id.store_search_bar);
                if (searchBar != null) {
                    // Reset text and put focus on it (bringing the keyboard up)
                    searchBar.setText("");
                    searchBar.requestFocusAndKeyboard();
                }
            }
        });

        // The default store background, a linear gradient running from bottom-right to top-left.
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        gradientDrawable.setOrientation(GradientDrawable.Orientation.BR_TL);

        // Context.getColor exists from API 23; older devices use the deprecated Resources call.
        // OR-ing with 0xff000000 forces each color fully opaque.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            gradientDrawable.setColors(new int[]{0xff000000 | getActivity().getColor(R.color.holo_main_gradientStart),
                    0xff000000 | getActivity().getColor(R.color.holo_main_gradientEnd)});
        else
            // noinspection deprecation
            gradientDrawable.setColors(new int[]{0xff000000 | getActivity().getResources().getColor(R.color.holo_main_gradientStart),
                    0xff000000 | getActivity().getResources().getColor(R.color.holo_main_gradientEnd)});
        setBackgroundDrawable(gradientDrawable);
        // Resetting after the call means both this gradient and the next drawable set skip the
        // transition. For example, the next promotion gradient is emitted as is, not faded in from
        // the default.
        mInitialBackgroundSet = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        setMenuTitle();
        // Applied once right away so the top padding is correct before any SYSTEM_UI_UPDATED event
        // arrives.
        onSystemUiStatusUpdate.invoke(DisplayUtilities.getCurrentSystemUiStatus());
        // Register the advanced actions
        PoseDownloadManager.POSE_DOWNLOAD_PERMISSION.register(HoloStoreFragment.this.mDownloadPermissionAction);

        DisplayUtilities.SYSTEM_UI_UPDATED.register(onSystemUiStatusUpdate);

        Activity activity = getActivity();
        // The back listener is only held between onResume and onPause, so back presses reach this
        // fragment only while it is resumed.
        if (activity instanceof BackButtonProvider) {
            ((BackButtonProvider) activity).registerBackButtonListener(mBackButtonListener);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Deregister advanced actions
        PoseDownloadManager.POSE_DOWNLOAD_PERMISSION.deregister(HoloStoreFragment.this.mDownloadPermissionAction);

        DisplayUtilities.SYSTEM_UI_UPDATED.deregister(onSystemUiStatusUpdate);

        Activity activity = getActivity();
        if (activity instanceof BackButtonProvider) {
            ((BackButtonProvider) activity).deregisterBackButtonListener(mBackButtonListener);
        }
    }

    @Override
    public boolean popBackStack() {
        // Captured before the pop so its alpha listener can be removed once it is gone.
        Fragment currentTop = peekTopFragment();
        boolean popped = super.popBackStack();

        // When the last child is popped, the stored gradient is emitted again and passes the
        // empty-stack check. Since start and end are the same drawable, the transition shows no
        // visible change.
        if (getBackstackCount() == 0) {
            setBackgroundDrawable(mPromotionDrawable);
        }

        setMenuBarButtons();
        setMenuTitle();
        updateMenuTitleAlpha(currentTop);

        return popped;
    }

    @Override
    public void addFragment(ChildFragment fragment) {
        // Includes the root so that, when the first child covers the browse fragment, the root's
        // alpha listener is removed.
        Fragment currentTop = this.peekTopFragmentInclRoot();
        super.addFragment(fragment);
        setMenuBarButtons();
        setMenuTitle();
        updateMenuTitleAlpha(currentTop);
    }

    @Override
    protected void hideRootFragment() {
        super.hideRootFragment();
        // The browse fragment's start and stop are also called directly whenever the root is
        // hidden or shown.
        browseFragment.onStop();
    }

    @Override
    protected void showRootFragment() {
        super.showRootFragment();
        browseFragment.onStart();
        setMenuTitle();
    }

    protected void setMenuTitle() {
        // With no child on the stack the title comes from the root browse fragment.
        ChildFragment childFragment = peekTopFragment();
        if (childFragment == null)
            childFragment = getRootFragment();

        // menuTitle is null until onCreateView has run.
        if (menuTitle != null)
            menuTitle.setText((childFragment).getFragmentName());
    }

    private void updateMenuTitleAlpha() {
        updateMenuTitleAlpha(null);
    }

    /**
     * Detaches the title from the removed fragment, then attaches it to the active provider: the
     * top child if it provides alpha, otherwise the root only when the stack is empty. If there is
     * none, the title is fully opaque. menuTitle must already exist.
     */
    private void updateMenuTitleAlpha(Fragment removedFragment) {
        if (removedFragment != null && removedFragment instanceof TitleAlphaProvider) {
            TitleAlphaProvider removedProvider = (TitleAlphaProvider) removedFragment;
            removedProvider.getAlphaUpdatedEvent().deregister(mOnAlphaUpdatedAction);
        }
        // Figure out the active provider (or null if none)
        TitleAlphaProvider alphaProvider = null;
        if (peekTopFragmentInclRoot() != null) {
            if (peekTopFragment() instanceof TitleAlphaProvider)
                alphaProvider = (TitleAlphaProvider) peekTopFragment();
            else if (peekTopFragment() == null && mRootFragment instanceof TitleAlphaProvider)
                alphaProvider = (TitleAlphaProvider) mRootFragment;
        }
        if (alphaProvider == null)
            menuTitle.setAlpha(1.0f);
        else {
            alphaProvider.getAlphaUpdatedEvent().register(mOnAlphaUpdatedAction);
            menuTitle.setAlpha(alphaProvider.getAlpha());
        }
    }

    public void setMenuBarButtons() {
        setMenuBarButtons(false);
    }

    /**
     * The button rotates 90 degrees whenever a child is stacked or forceBackButton is set. For
     * example, a back stack count of 1 gives rotation 90, and 0 without force gives 0.
     */
    public void setMenuBarButtons(boolean forceBackButton) {
        // Close Back Button
        if (getBackstackCount() > 0 || forceBackButton) {
            getView().findViewById(R.id.store_menu_search).setVisibility(View.GONE);
            closeBackButton.setRotation(90f);
        } else {
            getView().findViewById(R.id.store_menu_search).setVisibility(View.VISIBLE);
            closeBackButton.setRotation(0f);
        }

        getView().findViewById(R.id.store_menu_search).setVisibility(View.GONE);
    }

    public void setBackgroundDrawable(GradientDrawable drawable) {
        HoloStoreFragment.this.setBackgroundDrawable(drawable, false);

    }
    public void setBackgroundDrawable(GradientDrawable drawable, boolean overrideBackstack) {
        // On the first call mPromotionDrawable is null, so the transition would start and end on
        // the new drawable.
        Drawable startDrawable = mPromotionDrawable == null ? drawable : mPromotionDrawable;
        Drawable endDrawable = drawable;
        // Stored before the branch, so a gradient set while children are stacked is kept and shown
        // later when popBackStack empties the stack.
        mPromotionDrawable = drawable;

        // Handle first setting the background
        if (!mInitialBackgroundSet) {
            // Set initial background state as the background drawable for the app
            mInitialBackgroundSet = true;
            // Clearing the fragment's own background lets the activity's background, set by
            // listeners, show through.
            this.getView().setBackground(null);
            this.storeBackgroundUpdated.invoke(endDrawable);
        } else {
            // Create a transition drawable
            TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[]{startDrawable, endDrawable});
            // Transition between the Drawables
            transitionDrawable.startTransition(350);

            // only set the background if the backstack is zero and "overrideBackstack" is false
            // or if overrideBackstack is true (overrideBackstack will override the backstack
            // regardless of size and will set the background)
            if (getBackstackCount() <= 0 || overrideBackstack) {
                // Make the fragment have no background so we can see the background of the activity
                this.getView().setBackground(null);
                // Set the background of the activity
                this.storeBackgroundUpdated.invoke(transitionDrawable);
            }
        }
    }

    public void onDrawerMoreClicked() {
        browseFragment.selectFeaturedFilter();
    }

    /**
     * Reflects the last drawer position event: true only after a fullscreen-open position and
     * until any other position arrives.
     */
    public boolean isStoreOpen() {
        return mStoreOpen;
    }

    /**
     * Runs when the download manager asks for mobile data permission. Accepting turns on mobile
     * downloads for later and retries this pose if it is still valid; cancel only dismisses the
     * dialog.
     */
    private class PoseDownloadPermissionAction extends UIAction<Pose> {
        PoseDownloadPermissionAction(Activity activity) {
            super(activity);
        }

        @Override
        public void invokeOnUi(Pose model) {
            DialogHelper.dialog(HoloStoreFragment.this.getActivity(), R.string.use_mobile_data_dialog_title,
                    R.string.use_mobile_data_dialog_message,
                    R.string.use_mobile_data_dialog_action, (dialog, which) -> {
                // Enable mobile data downloads for pose downloads for future
                Preferences.getInstance().setMobileDownloadEnabled(true);
                // Attempt to download the pose again
                if (model.isValid()) {
                    // The activity's decor view is handed to the download call as its view.
                    View view = HoloStoreFragment.this.getActivity().getWindow().getDecorView();
                    PoseDownloadManager.download(view, model);
                }
            }, R.string.cancel_label, (dialog, which) -> dialog.dismiss()).show();
        }
    }

    /**
     * Passes true, so the three-minute throttle still applies when no poses changed.
     */
    private class OnNoNewPosesAction extends UIAction<Void> {
        public OnNoNewPosesAction(Activity activity) {
            super(activity);
        }

        @Override
        public void invokeOnUi(Void aVoid) {
            Log.v(HoloStoreFragment.TAG, "Poses updated - no new poses. Updating transient data (using caches).");
            updateTransientData(true);
        }
    }

    /**
     * Passes false, which bypasses the throttle and reloads every list.
     */
    private class OnNewPosesAction extends UIAction<Void> {
        public OnNewPosesAction(Activity activity) {
            super(activity);
        }

        @Override
        public void invokeOnUi(Void aVoid) {
            Log.v(HoloStoreFragment.TAG, "Poses updated - new poses/changed poses. Busting caches and updating transient data.");
            updateTransientData(false);
        }
    }

    public void updatePoseData() {
        // Example: with the last update at 100000 ms, a call at 120000 is skipped because 20000 <
        // 30000. A call at 130000 runs and stores 130000.
        if (System.currentTimeMillis() - mLastPoseUpdate >= POSE_UPDATE_MINIMUM_TIME) {
            PoseManager.updatePoses();
            mLastPoseUpdate = System.currentTimeMillis();
        }
    }

    public void updateTransientData(boolean useCaches) {
        // Passing false always reloads and clears the caches; passing true reloads only if at
        // least three minutes have passed since the last transient reload.
        if (useCaches && System.currentTimeMillis() - mLastTransientUpdate < TRANSIENT_UPDATE_MINIMUM_TIME) {
            Log.d(TAG, "Skipped transient data cached reload");
        } else {
            // The timestamp is also updated on uncached reloads, so a cached call within three
            // minutes of one is skipped.
            mLastTransientUpdate = System.currentTimeMillis();
            // All five managers receive the same cache flag, in this order.
            TagManager.updateTags(useCaches);
            FilterManager.updateFilters(useCaches);
            PromotionManager.updatePromotions(useCaches);
            CollectionManager.INSTANCE.sync(useCaches);
            PostEffectManager.INSTANCE.sync(useCaches);
        }
    }

    /**
     * One shared instance, so registering and deregistering it on different providers always
     * refers to the same listener.
     */
    private final Action<Float> mOnAlphaUpdatedAction = new OnAlphaUpdatedAction();

    private class OnAlphaUpdatedAction implements Action<Float> {
        @Override
        public void invoke(Float alpha) {
            menuTitle.setAlpha(alpha);
        }
    }

    /**
     * Implemented by child fragments that fade the menu title. getAlpha gives the current value,
     * and the event reports later changes.
     */
    public interface TitleAlphaProvider {
        Event<Float> getAlphaUpdatedEvent();

        float getAlpha();
    }

    @Override
    public int getX() {
        // Returns 0 until onCreateView has found the button.
        return closeBackButton == null ? 0 : (int) closeBackButton.getX();
    }

    @Override
    public int getY() {
        // Adds mStatusPadding because the whole view is pushed down by that top padding.
        return closeBackButton == null ? 0 : (int) closeBackButton.getY() + mStatusPadding;
    }

    /**
     * Returns true only when a child was popped; false leaves the back press to the activity.
     */
    private final BackButtonProvider.BackButtonListener mBackButtonListener = () -> {
        boolean backstackPopped = false;

        if (getBackstackCount() > 0) {
            // Pop from the backstack
            HoloStoreFragment.this.popBackStack();
            backstackPopped = true;
        }

        return backstackPopped;
    };

    /**
     * Pads the view's top by the status bar height. It runs only from onResume and while
     * registered up to onPause, when getView() exists.
     */
    private final Action<DisplayUtilities.SystemUiStatus> onSystemUiStatusUpdate = systemUiStatus -> {
        mStatusPadding = systemUiStatus.statusHeight;
        getView().setPadding(0, mStatusPadding, 0, 0);
    };
    /**
     * Run by the close button when popBackStack reports nothing popped.
     */
    private Action<Void> noBackStackAction;

    public void setNoBackStackAction(Action<Void> noBackStackAction) {
        this.noBackStackAction = noBackStackAction;
    }

    /**
     * Parses the URL into a target and an id, and picks a character or promotion fragment (matched
     * case-insensitively) for that id. Any other target, or unparsable data, leaves the fragment
     * null.
     */
    public void handleDeepLink(String url) {
        ChildFragment deepLinkFragment = null;
        Pair<String, String> data = StringUtilities.getDataFromUrl(url);

        if (data != null) {
            if (LINK_TARGET_CHARACTER.equalsIgnoreCase(data.first))
                deepLinkFragment = StoreCharacterFragment.getInstance(data.second);
            else if ("PROMOTION".equalsIgnoreCase(data.first))
                deepLinkFragment = StorePromotionFragment.getInstance(data.second);
        }

        // Need final reference to use inside lifecycle observer
        final ChildFragment finalDeepLinkFragment = deepLinkFragment;

        if (finalDeepLinkFragment != null) {
            // Once the deep-linked child resumes, the title and alpha are refreshed. The observer
            // then removes itself so this runs only once.
            finalDeepLinkFragment.getLifecycle().addObserver(new LifecycleObserver() {
                @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
                public void onResume() {
                    setMenuTitle();
                    updateMenuTitleAlpha();
                    finalDeepLinkFragment.getLifecycle().removeObserver(this);
                }
            });
        }

        // Navigation waits for the root's ON_RESUME. The lifecycle library replays events up to
        // the current state, so if the root is already resumed it runs at once.
        getRootFragment().getLifecycle().addObserver(new LifecycleObserver() {
            @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
            public void openDeepLink() {
                // Every child is popped first, so a link with no matching fragment just returns to
                // the root browse view.
                popAllFragments();
                if (finalDeepLinkFragment != null)
                    addFragment(finalDeepLinkFragment);
                getRootFragment().getLifecycle().removeObserver(this);
            }
        });
    }

    @Override
    public void onDestroy() {
        // Mirrors the registrations made in onCreate.
        PoseManager.POSES_UPDATED.deregister(mOnNewPosesAction);
        PoseManager.POSES_NOT_UPDATED.deregister(mOnNoNewPosesAction);
        browseFragment = null;
        drawerDragController = null;
        // Drops all background listeners so they are not kept by this fragment once it is
        // destroyed.
        storeBackgroundUpdated.clear();
        super.onDestroy();
    }
}
