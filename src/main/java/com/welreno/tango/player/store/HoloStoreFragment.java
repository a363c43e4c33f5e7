/*
 * Hosts the store as a master fragment whose root child is a browse fragment and whose other
 * children stack above it. It keeps a menu bar's title, title alpha, close/back button and
 * background in step with whichever child is on top. It starts and stops the visible child as the
 * drawer reaches or leaves the fullscreen-open position, and it reports the close/back button
 * position as the drawer handle position. Creation triggers a throttled pose refresh, and the pose
 * manager's updated and not-updated events then reload tags, filters, promotions, collections and
 * post effects, either bypassing caches or using them. Download-permission, system-inset and
 * back-button listeners are held from onResume to onPause, and pose listeners from onCreate to
 * onDestroy.
 */
package com.welreno.tango.player.store;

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

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.welreno.holo.android.R;
import com.welreno.holo.util.DialogHelper;
import com.welreno.tango.player.Preferences;
import com.welreno.tango.player.core.ChildFragment;
import com.welreno.tango.player.core.MasterFragment;
import com.welreno.tango.player.drawer.controller.DrawerDragController;
import com.welreno.tango.player.drawer.controller.HoloDrawerDragController;
import com.welreno.tango.player.model.browse.Pose;
import com.welreno.tango.player.model.browse.managers.CollectionManager;
import com.welreno.tango.player.model.browse.managers.FilterManager;
import com.welreno.tango.player.model.browse.managers.PoseDownloadManager;
import com.welreno.tango.player.model.browse.managers.PoseManager;
import com.welreno.tango.player.model.browse.managers.PostEffectManager;
import com.welreno.tango.player.model.browse.managers.PromotionManager;
import com.welreno.tango.player.model.browse.managers.TagManager;
import com.welreno.tango.player.store.fragments.StoreBrowseFragment;
import com.welreno.tango.player.store.fragments.StoreCharacterFragment;
import com.welreno.tango.player.store.fragments.StorePromotionFragment;
import com.welreno.tango.player.utilities.Action;
import com.welreno.tango.player.utilities.BackButtonProvider;
import com.welreno.tango.player.utilities.DisplayUtilities;
import com.welreno.tango.player.utilities.Event;
import com.welreno.tango.player.utilities.StringUtilities;
import com.welreno.tango.player.utilities.UIAction;
import com.welreno.tango.player.views.KeyboardAutoCompleteEditText;

public class HoloStoreFragment extends MasterFragment implements DrawerDragController.FullscreenHandlePositionProvider {

    public static final String TAG = HoloStoreFragment.class.getSimpleName();

    public static final Event<Void> BROWSE_SELECTED = new Event<>();
    /**
     * Fires with the drawable the host should show as the store background, because this fragment
     * clears its own view background each time; onDestroy removes all listeners.
     */
    public final Event<Drawable> storeBackgroundUpdated = new Event<>();


    /**
     * Minimum of 30 000 ms between pose refreshes requested through updatePoseData.
     */
    private static final long POSE_UPDATE_MINIMUM_TIME = 30 * 1000;
    /**
     * Transient data reloads that use caches are skipped for 180 000 ms after the last transient
     * reload; a reload that bypasses caches always runs.
     */
    private static final long TRANSIENT_UPDATE_MINIMUM_TIME = 3 * 60 * 1000;

    /**
     * Deep-link target that opens a character page.
     */
    private static final String LINK_TARGET_CHARACTER = "CHARACTER";
    @BindView(R.id.store_menu_title)
    TextView vMenuTitle;
    @BindView(R.id.store_menu_close_back)
    View vCloseBackButton;
    @BindView(R.id.store_menu_bar)
    View vMenubar;
    /**
     * Created in onCreate and registered with the download-permission event only while the
     * fragment is resumed.
     */
    private Action<Pose> mDownloadPermissionAction;
    private OnNewPosesAction mOnNewPosesAction;
    private OnNoNewPosesAction mOnNoNewPosesAction;
    private StoreBrowseFragment browseFragment;
    private DrawerDragController drawerDragController;
    /**
     * True from when the drawer reaches STATE_FULLSCREEN_OPEN until it leaves it, so each open and
     * each close starts or stops the visible child exactly once.
     */
    private boolean mStoreOpen = false;
    private Action<Float> drawerDragControllerPositionChangeEvent;
    private Action<Void> noBackStackAction;
    /**
     * Last background passed in; it is the start of the next transition, and it is re-applied when
     * the backstack empties.
     */
    private GradientDrawable mPromotionDrawable;
    /**
     * While false, the next setBackgroundDrawable call publishes its drawable directly instead of
     * as a transition.
     */
    private boolean mInitialBackgroundSet = false;
    /**
     * Wall-clock milliseconds, starting at 0, so the first throttled call always runs.
     */
    private long mLastPoseUpdate;
    private long mLastTransientUpdate;
    /**
     * Status bar height, used as the view's top padding and added to getY.
     */
    private int mStatusPadding;
    private final Action<Float> mOnAlphaUpdatedAction = new OnAlphaUpdatedAction();
    /**
     * Consumes the press only when a child above the root can be popped; with only the root
     * showing it returns false.
     */
    private final BackButtonProvider.BackButtonListener mBackButtonListener = new BackButtonProvider.BackButtonListener() {
        @Override
        public boolean onBackButton() {
            boolean popped = false;
            if(getBackstackCount() > 0) {
                popBackStack();
                popped = true;
            }
            return popped;
        }
    };
    /**
     * Also invoked directly in onResume with the current status, so the padding is correct before
     * any update event arrives.
     */
    private final Action<DisplayUtilities.SystemUiStatus> onSystemUiStatusUpdate = new Action<DisplayUtilities.SystemUiStatus>(){
        @Override
        public void invoke(DisplayUtilities.SystemUiStatus systemUiStatus) {
            mStatusPadding = systemUiStatus.statusHeight;
            getView().setPadding(0, mStatusPadding, 0, 0);
        }
    };

    /**
     * Creates the browse fragment lazily and hooks its alpha event once; later calls return the
     * same instance.
     */
    @Override
    protected ChildFragment getRootFragment() {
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

        // The drawer controller is taken only when the host provides one; otherwise it stays null
        // and every drawer registration is skipped.
        if (context instanceof HoloDrawerDragController.Provider) {
            drawerDragController = ((HoloDrawerDragController.Provider) context).getDrawerDragController();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDownloadPermissionAction = new PoseDownloadPermissionAction(getActivity());

        //Update the pose data
        updatePoseData();
        // The cached reload runs here because mLastTransientUpdate is still 0.
        updateTransientData(true);

        //If poses get updated, refresh our data and bust the caches.
        mOnNewPosesAction = new OnNewPosesAction(getActivity());
        PoseManager.POSES_UPDATED.register(mOnNewPosesAction);

        //If poses do not get updated, keep using the cached data.
        mOnNoNewPosesAction = new OnNoNewPosesAction(getActivity());
        PoseManager.POSES_NOT_UPDATED.register(mOnNoNewPosesAction);

        // Starts or stops whichever child is visible: the root browse fragment when nothing is
        // stacked, otherwise the top child. For example, with two children stacked, reaching
        // fullscreen calls onStart on the top child once, and moving to any other position calls
        // its onStop once.
        drawerDragControllerPositionChangeEvent = new Action<Float>() {
            @Override
            public void invoke(Float position) {
                if (position == DrawerDragController.STATE_FULLSCREEN_OPEN) {
                    if (!mStoreOpen) {
                        mStoreOpen = true;
                        if (getBackstackCount() == 0) {
                            browseFragment.onStart();
                        } else {
                            peekTopFragment().onStart();
                        }
                    }
                } else {
                    if (mStoreOpen) {
                        mStoreOpen = false;
                        if (getBackstackCount() == 0) {
                            browseFragment.onStop();
                        } else {
                            peekTopFragment().onStop();
                        }
                    }
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_store_main, container, false);
        ButterKnife.bind(this, view);

        if (drawerDragController != null) {
            drawerDragController.registerChildView(vMenubar);
            // The listener is registered per view and removed in onDestroyView, so recreated views
            // do not register it twice.
            drawerDragController.registerForPositionEvent(drawerDragControllerPositionChangeEvent);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        if (drawerDragController != null) {
            drawerDragController.deregisterForPositionEvent(drawerDragControllerPositionChangeEvent);
        }
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setMenuBarButtons();
        updateMenuTitleAlpha();
        // The search button clears the secondary autocomplete field and focuses it with the
        // keyboard; the field is null-checked because the current layout may not contain it.
        View search = getView().findViewById(R.id.store_menu_search);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final KeyboardAutoCompleteEditText searchBar = (KeyboardAutoCompleteEditText) getView()
                        .findViewById(R.id.store_search_autocomplete_text_secondary);

                if (searchBar != null) {
                    searchBar.setText("");
                    searchBar.requestFocusAndKeyboard();
                }
            }
        });

        // Set up the gradient drawable for the promotions
        GradientDrawable drawable = new GradientDrawable();
        drawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        drawable.setOrientation(GradientDrawable.Orientation.BR_TL);

        // Context.getColor(int) exists from API 23, and older versions read the color through
        // Resources; OR-ing 0xFF000000 forces both gradient colors fully opaque.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            drawable.setColors(
                    new int[]{
                            getActivity().getColor(R.color.holo_main_gradientStart) | 0xFF000000,
                            getActivity().getColor(R.color.holo_main_gradientEnd) | 0xFF000000
                    }
            );
        } else {
            drawable.setColors(
                    new int[]{
                            getActivity().getResources().getColor(R.color.holo_main_gradientStart) | 0xFF000000,
                            getActivity().getResources().getColor(R.color.holo_main_gradientEnd) | 0xFF000000
                    }
            );
        }
        setBackgroundDrawable(drawable);
        // Resetting the flag after the call makes the next background change publish directly too,
        // instead of transitioning away from this default gradient.
        mInitialBackgroundSet = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        ButterKnife.bind(this, getView());

        // Update menu title.
        setMenuTitle();

        // Update padding for system ui
        onSystemUiStatusUpdate.invoke(DisplayUtilities.getCurrentSystemUiStatus());

        // The cast goes through the raw type because the event carries the data-model Pose while
        // the action is declared on the browse-model Pose.
        PoseDownloadManager.POSE_DOWNLOAD_PERMISSION.register((Action<com.welreno.holo.data.model.Pose>) (Action) mDownloadPermissionAction);

        // Inset handler
        DisplayUtilities.SYSTEM_UI_UPDATED.register(onSystemUiStatusUpdate);

        final Activity activity = getActivity();
        if(activity instanceof BackButtonProvider) {
            ((BackButtonProvider)activity).registerBackButtonListener(mBackButtonListener);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        PoseDownloadManager.POSE_DOWNLOAD_PERMISSION.deregister((Action<com.welreno.holo.data.model.Pose>) (Action) mDownloadPermissionAction);

        // Inset handler
        DisplayUtilities.SYSTEM_UI_UPDATED.deregister(onSystemUiStatusUpdate);

        final Activity activity = getActivity();
        if(activity instanceof BackButtonProvider) {
            ((BackButtonProvider)activity).deregisterBackButtonListener(mBackButtonListener);
        }
    }

    /**
     * Pops the top child; when nothing can be popped, it runs noBackStackAction, which must
     * already have been set through setNoBackStackAction.
     */
    @OnClick(R.id.store_menu_close_back)
    protected void onBackClick() {
        boolean popped = popBackStack();
        if (!popped) {
            noBackStackAction.invoke(null);
        }
    }

    @Override
    public boolean popBackStack() {
        // The top is captured before popping so that its alpha listener can be removed afterwards.
        final Fragment currentTop = peekTopFragment();
        boolean result = super.popBackStack();
        if (getBackstackCount() == 0) {
            // Re-applies the last recorded background once only the root remains, including one
            // recorded while children covered it.
            setBackgroundDrawable(mPromotionDrawable);
        }
        setMenuBarButtons();
        setMenuTitle();
        updateMenuTitleAlpha(currentTop);
        return result;
    }

    @Override
    public void addFragment(ChildFragment fragment) {
        // Includes the root so that its alpha listener is dropped when the first child covers it.
        final Fragment currentTop = peekTopFragmentInclRoot();
        super.addFragment(fragment);
        setMenuBarButtons();
        setMenuTitle();
        updateMenuTitleAlpha(currentTop);
    }

    @Override
    protected void hideRootFragment() {
        super.hideRootFragment();
        // Stopping and starting the root keep its lifecycle in step with its visibility.
        browseFragment.onStop();
    }

    @Override
    protected void showRootFragment() {
        super.showRootFragment();
        browseFragment.onStart();
        setMenuTitle();
    }

    /**
     * Shows the top child's name, or the root's name when nothing is stacked; the title view may
     * not be bound yet.
     */
    protected void setMenuTitle() {
        ChildFragment fragment = peekTopFragment();
        if (fragment == null) {
            fragment = getRootFragment();
        }
        if (vMenuTitle != null) {
            vMenuTitle.setText(fragment.getFragmentName());
        }
    }

    private void updateMenuTitleAlpha() {
        updateMenuTitleAlpha(null);
    }

    /**
     * Removes the alpha listener from the leaving fragment, then picks the new top: a stacked
     * child if it provides alpha, or the root if nothing is stacked. For example, popping a
     * character page back to browse deregisters the page, registers browse, and sets the title
     * alpha from browse.
     */
    private void updateMenuTitleAlpha(Fragment removedFragment) {
        // If we removed a fragment, get rid of its action.
        if (removedFragment != null && removedFragment instanceof TitleAlphaProvider) {
            TitleAlphaProvider provider = (TitleAlphaProvider) removedFragment;
            provider.getAlphaUpdatedEvent().deregister(mOnAlphaUpdatedAction);
        }

        TitleAlphaProvider topFrag = null;

        // Get top frag, if either exist and implement TitleAlphaProvider
        if (peekTopFragmentInclRoot() != null) {
            if (peekTopFragment() instanceof TitleAlphaProvider) {
                topFrag = (TitleAlphaProvider) peekTopFragment();
            } else if (peekTopFragment() == null && mRootFragment instanceof TitleAlphaProvider) {
                topFrag = (TitleAlphaProvider) mRootFragment;
            }
        }

        // If there's no top frag, set the alpha to one. Otherwise, update the alpha of the title,
        // and register for Alpha Changes.
        if (topFrag == null) {
            // A top without an alpha provider shows a fully opaque title.
            vMenuTitle.setAlpha(1f);
        } else {
            topFrag.getAlphaUpdatedEvent().register(mOnAlphaUpdatedAction);
            vMenuTitle.setAlpha(topFrag.getAlpha());
        }
    }

    public void setMenuBarButtons() {
        setMenuBarButtons(false);
    }

    /**
     * With a child stacked, or when forced, the close button is turned 90 degrees to act as back;
     * otherwise it is set to 0 degrees.
     */
    public void setMenuBarButtons(boolean forceBackButton) {
        if (getBackstackCount() > 0 || forceBackButton) {
            getView().findViewById(R.id.store_menu_search).setVisibility(View.GONE);
            vCloseBackButton.setRotation(90f);
        } else {
            getView().findViewById(R.id.store_menu_search).setVisibility(View.VISIBLE);
            vCloseBackButton.setRotation(0f);
        }
        getView().findViewById(R.id.store_menu_search).setVisibility(View.GONE);
    }

    public void setBackgroundDrawable(GradientDrawable draw) {
        setBackgroundDrawable(draw, false);
    }

    /**
     * Transitions over 350 ms from the previously recorded drawable to the new one; on the very
     * first call the new drawable is used for both ends. The drawable is recorded even when it is
     * not published: with children stacked and no force, only mPromotionDrawable changes, and
     * popBackStack publishes it once the stack empties.
     */
    public void setBackgroundDrawable(GradientDrawable draw, boolean forceBackground) {
        Drawable startDrawable = mPromotionDrawable;
        Drawable endDrawable = draw;
        if(mPromotionDrawable == null){
            startDrawable = draw;
        }
        mPromotionDrawable = draw;
        if (!mInitialBackgroundSet) {
            mInitialBackgroundSet = true;
            getView().setBackground(null);
            storeBackgroundUpdated.invoke(endDrawable);
        } else {
            TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[]{startDrawable, endDrawable});
            transitionDrawable.startTransition(350);
            if(getBackstackCount() <= 0 || forceBackground){
                getView().setBackground(null);
                storeBackgroundUpdated.invoke(transitionDrawable);
            }
        }
    }

    public void onDrawerMoreClicked() {
        browseFragment.selectFeaturedFilter();
    }

    public boolean isStoreOpen() {
        return mStoreOpen;
    }

    /**
     * For example, a call made 10 000 ms after the last refresh is skipped, while one made at 30
     * 000 ms runs and resets the timestamp.
     */
    public void updatePoseData() {
        if (System.currentTimeMillis() - mLastPoseUpdate >= POSE_UPDATE_MINIMUM_TIME) {
            PoseManager.updatePoses();
            mLastPoseUpdate = System.currentTimeMillis();
        }
    }

    /**
     * For example, a cached call made 60 000 ms after the last reload is skipped, whereas a call
     * with useCaches false runs regardless and restarts the throttle window.
     */
    public void updateTransientData(boolean useCaches) {
        // The throttle is measured from the last transient reload.
        if(useCaches && System.currentTimeMillis() - mLastTransientUpdate < TRANSIENT_UPDATE_MINIMUM_TIME){
            Log.d(TAG, "Skipped transient data cached reload");
        } else {
            mLastTransientUpdate = System.currentTimeMillis();
            TagManager.updateTags(useCaches);
            FilterManager.updateFilters(useCaches);
            PromotionManager.updatePromotions(useCaches);
            CollectionManager.INSTANCE.sync(useCaches);
            PostEffectManager.INSTANCE.sync(useCaches);
        }
    }

    @Override
    public int getX() {
        // Return the position of the close/back button
        return vCloseBackButton == null ? 0 : (int) vCloseBackButton.getX();
    }

    @Override
    public int getY() {
        // Return the position of the close/back button, adjusted by the status bar padding
        return vCloseBackButton == null ? 0 : (int) vCloseBackButton.getY() + mStatusPadding;
    }

    public void setNoBackStackAction(Action<Void> noBackStackAction) {
        this.noBackStackAction = noBackStackAction;
    }

    /**
     * Parses the URL into a target and an id; CHARACTER and PROMOTION build a page, while any
     * other target or an unparsable URL gives no page. On the root's next resume, all stacked
     * children are cleared and the page, if any, is pushed; the page itself refreshes the title
     * and alpha on its own first resume.
     */
    public void handleDeepLink(final String url) {
        // Open the linked store page once the root fragment resumes.
        ChildFragment linkedFragment;

        Pair<String, String> data = StringUtilities.getDataFromUrl(url);

        if (data != null) {
            if (LINK_TARGET_CHARACTER.equals(data.first)) {
                linkedFragment = StoreCharacterFragment.getInstance(data.second);
            } else if ("PROMOTION".equals(data.first)) {
                linkedFragment = StorePromotionFragment.getInstance(data.second);
            } else {
                linkedFragment = null;
            }

            if (linkedFragment != null) {
                final ChildFragment finalLinkedFragment = linkedFragment;
                final LifecycleObserver linkedObserver = new LifecycleObserver() {
                    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
                    public void onResume() {
                        setMenuTitle();
                        updateMenuTitleAlpha();
                        // Removing the observer inside its callback makes it run only once.
                        finalLinkedFragment.getLifecycle().removeObserver(this);
                    }
                };
                linkedFragment.getLifecycle().addObserver(linkedObserver);
            }
        } else {
            linkedFragment = null;
        }

        final ChildFragment finalLinkedFragment = linkedFragment;
        LifecycleObserver childObserver = new LifecycleObserver() {

            @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
            public void openDeepLink() {
                popAllFragments();

                if (finalLinkedFragment != null) {
                    addFragment(finalLinkedFragment);
                }
                // Removing itself means later resumes of the root do not clear the stack again.
                getRootFragment().getLifecycle().removeObserver(this);
            }
        };

        getRootFragment().getLifecycle().addObserver(childObserver);
    }

    @Override
    public void onDestroy() {
        // Removes the pose listeners registered in onCreate.
        PoseManager.POSES_UPDATED.deregister(mOnNewPosesAction);
        PoseManager.POSES_NOT_UPDATED.deregister(mOnNoNewPosesAction);
        browseFragment = null;
        drawerDragController = null;
        storeBackgroundUpdated.clear();
        super.onDestroy();
    }

    /**
     * Used to provide alpha for updating different elements, like the title.
     */
    public interface TitleAlphaProvider {
        /**
         * Read when the provider becomes the top fragment, to set the title alpha immediately.
         */
        float getAlpha();

        /**
         * Fires with each new alpha, which is forwarded to the title while this fragment is
         * registered.
         */
        Event<Float> getAlphaUpdatedEvent();
    }

    /**
     * Asks whether to allow mobile downloads. Accepting enables them in preferences and then
     * downloads the pose if it is still valid, using the activity's decor view; declining only
     * dismisses the dialog.
     */
    private class PoseDownloadPermissionAction extends UIAction<Pose> {
        PoseDownloadPermissionAction(Activity activity) {
            super(activity);
        }

        @Override
        public void invokeOnUi(final Pose pose) {
            DialogHelper.dialog(
                    HoloStoreFragment.this.getActivity(),
                    R.string.title_section5,
                    R.string.title_section4,
                    R.string.title_section3,
                    (dialog, which) -> {
                        Preferences.getInstance().setMobileDownloadEnabled(true);
                        if (pose.isValid()) {
                            View view = HoloStoreFragment.this.getActivity().getWindow().getDecorView();
                            PoseDownloadManager.download(view, pose);
                        }
                    },
                    R.string.camera_permission_message,
                    (dialog, which) -> dialog.dismiss()
            ).show();
        }
    }

    /**
     * Without new poses the reload uses caches, so the three-minute throttle still applies.
     */
    private class OnNoNewPosesAction extends UIAction<Void> {
        public OnNoNewPosesAction(Activity activity) {
            super(activity);
        }

        @Override
        public void invokeOnUi(Void aVoid) {
            Log.v(TAG, "Poses updated - no new poses. Updating transient data (using caches).");
            // We did not get new Poses, update transient data.
            updateTransientData(true);
        }
    }

    /**
     * New poses bypass caches, so this reload always runs.
     */
    private class OnNewPosesAction extends UIAction<Void> {
        public OnNewPosesAction(Activity activity) {
            super(activity);
        }

        @Override
        public void invokeOnUi(Void aVoid) {
            Log.v(TAG, "Poses updated - new poses/changed poses. Busting caches and updating transient data.");
            // We got new Poses, update transient data.
            updateTransientData(false);
        }
    }

    /**
     * Copies each alpha from the top provider onto the menu title.
     */
    private class OnAlphaUpdatedAction implements Action<Float> {

        @Override
        public void invoke(Float alpha) {
            vMenuTitle.setAlpha(alpha);
        }
    }

}
