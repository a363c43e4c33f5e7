package com.welreno.tango.player.gallery;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.style.StyleSpan;
import android.transition.Transition;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.CallbackManager;
import com.welreno.androidutils.files.DirectoryWatcher;
import com.welreno.androidutils.files.FileUtilities;
import com.welreno.holo.android.R;
import com.welreno.holo.data.event.SnackbarEvent;
import com.welreno.tango.player.Paths;
import com.welreno.tango.player.core.HoloFragment;
import com.welreno.tango.player.settings.ActivatingEmailFragment;
import com.welreno.tango.player.settings.PasswordResetFragment;
import com.welreno.tango.player.settings.SettingsFragment;
import com.welreno.tango.player.settings.UsernameFragment;
import com.welreno.tango.player.utilities.Action;
import com.welreno.tango.player.utilities.DisplayUtilities;
import com.welreno.tango.player.utilities.Event;
import com.welreno.tango.player.utilities.HoloHttpRequest;
import com.welreno.tango.player.utilities.LoginManager;
import com.welreno.tango.player.utilities.StringUtilities;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/**
 * Profile screen: the saved photos and videos of the gallery folder in a grid, newest first, with
 * a header that invites a guest to sign in (or says the gallery is empty). It sits in the overlay
 * frame and paints that frame (given through setBackground) while it exists. An item opens the
 * detail pager; the toolbar leads back and to the settings. It also carries out the account links
 * MainActivity hands it: activating an e-mail account and setting a new password.
 * <p>
 * Auth links are read as holo://auth/activate/{userId}/{code} and
 * holo://auth/password-reset/{identity}/{token}.
 */
public class GalleryListFragment extends HoloFragment {

    public static final String TAG = GalleryListFragment.class.getSimpleName();

    /**
     * Activity preference (Activity.getPreferences) set once the guest has closed the login header.
     */
    public static final String PREFS_LOGIN_DISMISSED = "gallery_login_header_dismissed";

    public static final Event<Void> PROFILE_SELECTED = new Event<>();

    private static final int COLUMN_COUNT = 3;
    private static final String TAG_ACTIVATING = ActivatingEmailFragment.class.getSimpleName();

    /**
     * How long after the detail's enter transition should have ended its matte is lifted anyway,
     * in case no transition ran.
     */
    private static final long DETAIL_TRANSITION_FALLBACK_MS = 600;

    private View background;
    private Drawable previousBackground;
    private boolean backgroundApplied;

    private DirectoryWatcher directoryWatcher;
    private GalleryListAdapter adapter;
    private RecyclerView recyclerView;
    private Toolbar toolbar;

    private LoginManager loginManager;
    private CallbackManager callbackManager;

    public static GalleryListFragment newInstance() {
        return new GalleryListFragment();
    }

    /**
     * The view behind this screen (the overlay frame). It is given the profile background while
     * this fragment exists, and its own background back afterwards.
     */
    public void setBackground(View background) {
        this.background = background;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Facebook's activity result comes back through onActivityResult to this manager.
        callbackManager = CallbackManager.Factory.create();
        loginManager = new LoginManager();
        loginManager.setCallbackManager(callbackManager);

        directoryWatcher = DirectoryWatcher.getDirectoryWatcher(getActivity(), Paths.GALLERY_PATH);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gallery_list, container, false);

        if (background != null && !backgroundApplied) {
            previousBackground = background.getBackground();
            background.setBackgroundResource(R.drawable.bg_full_gradient);
            backgroundApplied = true;
        }

        toolbar = view.findViewById(R.id.gallery_list_toolbar);
        toolbar.setTitle(R.string.gallery_profile_title);
        toolbar.setNavigationIcon(R.drawable.ic_icon_holo_back);
        toolbar.setNavigationOnClickListener(v -> close());
        toolbar.getMenu().add(0, R.id.gallery_menu_settings, 0, R.string.gallery_menu_settings)
               .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.gallery_menu_settings) {
                openSettings();
                return true;
            }
            return false;
        });

        adapter = new GalleryListAdapter(getContext(), directoryWatcher);
        adapter.setOnClickListener((itemIndex, viewHolder) -> openDetail(itemIndex));
        adapter.EVENT_LOGIN.register(onLoginSelected);

        // Headers span the whole row; each file takes one column.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), COLUMN_COUNT);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.getSpanSize(position, COLUMN_COUNT);
            }
        });

        recyclerView = view.findViewById(R.id.gallery_list_recycler_view);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        updateLoginHeader();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        PROFILE_SELECTED.invoke();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The login state may have changed on a screen opened from here.
        updateLoginHeader();
        onSystemUiStatusUpdate.invoke(DisplayUtilities.getCurrentSystemUiStatus());
        DisplayUtilities.SYSTEM_UI_UPDATED.register(onSystemUiStatusUpdate);
    }

    @Override
    public void onPause() {
        super.onPause();
        DisplayUtilities.SYSTEM_UI_UPDATED.deregister(onSystemUiStatusUpdate);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        adapter.EVENT_LOGIN.deregister(onLoginSelected);
        // Detaching the adapter stops it listening to the (process-wide) directory watcher.
        recyclerView.setAdapter(null);
        recyclerView = null;
        toolbar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (background != null && backgroundApplied) {
            background.setBackground(previousBackground);
            backgroundApplied = false;
        }
        background = null;
        previousBackground = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Activates the e-mail account named by the link (holo://auth/activate/{userId}/{code}),
     * showing the activation splash while the request runs; the user is then signed in.
     */
    public void setEmailVerificationParams(Intent intent) {
        String[] parameters = getLinkParameters(intent);
        if (parameters == null) {
            EventBus.getDefault().post(new SnackbarEvent(getString(R.string.login_failure_try_again)));
            return;
        }

        final FragmentManager fragmentManager = getFragmentManager();
        final ActivatingEmailFragment splash = new ActivatingEmailFragment();
        fragmentManager.beginTransaction()
                       .add(R.id.main_overlayFragmentFrame, splash, TAG_ACTIVATING)
                       .commitAllowingStateLoss();

        loginManager.emailVerify(parameters[0], parameters[1], user -> {
            if (!fragmentManager.isDestroyed()) {
                fragmentManager.beginTransaction().remove(splash).commitAllowingStateLoss();
            }
            onLoginFinished(user != null, user != null ? user.getUsername() : null,
                            user != null && user.getUsernameUpdated() == null);
        });
    }

    /**
     * Opens the new-password screen for the link (holo://auth/password-reset/{identity}/{token});
     * it pops itself once the password is changed.
     */
    public void startPasswordReset(Intent intent) {
        String[] parameters = getLinkParameters(intent);
        if (parameters == null) {
            EventBus.getDefault().post(new SnackbarEvent(getString(R.string.login_failure_try_again)));
            return;
        }

        getFragmentManager().beginTransaction()
                            .add(R.id.main_overlayFragmentFrame,
                                 PasswordResetFragment.newInstance(parameters[0], parameters[1]),
                                 PasswordResetFragment.TAG)
                            .addToBackStack(PasswordResetFragment.TAG)
                            .commitAllowingStateLoss();
    }

    /**
     * The last two path segments of an auth link, or null when it has fewer than three.
     */
    @Nullable
    private static String[] getLinkParameters(@Nullable Intent intent) {
        Uri data = intent != null ? intent.getData() : null;
        if (data == null) {
            return null;
        }
        List<String> segments = data.getPathSegments();
        int size = segments.size();
        if (size < 3) {
            return null;
        }
        return new String[]{segments.get(size - 2), segments.get(size - 1)};
    }

    /**
     * The login header shows while nobody is signed in, unless the guest has closed it.
     */
    private void updateLoginHeader() {
        if (adapter == null || getActivity() == null) {
            return;
        }
        if (HoloHttpRequest.isLoggedIn()) {
            adapter.removeHeader(R.layout.profile_login_header);
        } else {
            SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
            if (!prefs.getBoolean(PREFS_LOGIN_DISMISSED, false)) {
                adapter.addHeader(R.layout.profile_login_header);
            }
        }
    }

    /**
     * The login header's buttons: "facebook", "email" (sign up) and "login" (e-mail sign-in).
     */
    private final Action<String> onLoginSelected = new Action<String>() {
        @Override
        public void invoke(String type) {
            if (getActivity() == null) {
                return;
            }
            switch (type) {
                case "facebook":
                    loginManager.facebookLogin(GalleryListFragment.this, user ->
                            onLoginFinished(user != null, user != null ? user.getUsername() : null,
                                            user != null && user.getUsernameUpdated() == null));
                    break;
                case "email":
                    loginManager.emailSignUp(GalleryListFragment.this, user ->
                            onLoginFinished(user != null, user != null ? user.getUsername() : null,
                                            user != null && user.getUsernameUpdated() == null));
                    break;
                case "login":
                    loginManager.emailSignIn(GalleryListFragment.this, user ->
                            onLoginFinished(user != null, user != null ? user.getUsername() : null,
                                            user != null && user.getUsernameUpdated() == null));
                    break;
            }
        }
    };

    /**
     * As the settings screen does after a login: a user who never chose a user name is asked for
     * one; otherwise the login header goes and a welcome is shown. A failed login shows a message.
     */
    private void onLoginFinished(boolean success, @Nullable String username, boolean usernameNeeded) {
        if (getActivity() == null) {
            return;
        }
        if (success) {
            if (usernameNeeded) {
                getFragmentManager().beginTransaction()
                                    .replace(R.id.main_overlayFragmentFrame,
                                             UsernameFragment.newInstance(getActivity(), username))
                                    .addToBackStack(UsernameFragment.TAG)
                                    .commitAllowingStateLoss();
            } else {
                updateLoginHeader();
                String message = getString(R.string.snackbar_welcome_login_message, username);
                EventBus.getDefault().post(new SnackbarEvent(username != null && message.contains(username)
                        ? StringUtilities.addStyleToSubstring(message, username, new StyleSpan(Typeface.BOLD))
                        : message));
            }
        } else {
            EventBus.getDefault().post(new SnackbarEvent(getString(R.string.login_failure_try_again)));
        }
    }

    /**
     * Opens the detail pager on a file of the list. The list leaves out files hidden while their
     * deletion can be undone, and the pager does not, so the index is looked up again in the
     * pager's listing.
     */
    private void openDetail(int itemIndex) {
        int index = itemIndex;
        List<String> files = directoryWatcher.getFiles();
        if (itemIndex >= 0 && itemIndex < files.size()) {
            int detailIndex = FileUtilities.getFilesOrderedByModDate(Paths.GALLERY_PATH).indexOf(files.get(itemIndex));
            if (detailIndex >= 0) {
                index = detailIndex;
            }
        }

        final GalleryDetailFragment detail = GalleryDetailFragment.getInstance(index);

        // The detail keeps a matte over its pager until its enter transition has ended.
        final boolean[] transitionEnded = new boolean[1];
        Object enterTransition = detail.getEnterTransition();
        if (enterTransition instanceof Transition) {
            ((Transition) enterTransition).addListener(new Transition.TransitionListener() {
                @Override
                public void onTransitionStart(Transition transition) {
                }

                @Override
                public void onTransitionEnd(Transition transition) {
                    transition.removeListener(this);
                    transitionEnded[0] = true;
                    detail.onTransitionEnd();
                }

                @Override
                public void onTransitionCancel(Transition transition) {
                    onTransitionEnd(transition);
                }

                @Override
                public void onTransitionPause(Transition transition) {
                }

                @Override
                public void onTransitionResume(Transition transition) {
                }
            });
            new Handler().postDelayed(() -> {
                if (!transitionEnded[0] && detail.isAdded()) {
                    transitionEnded[0] = true;
                    detail.onTransitionEnd();
                }
            }, Math.max(((Transition) enterTransition).getDuration(), 0) + DETAIL_TRANSITION_FALLBACK_MS);
        }

        getFragmentManager().beginTransaction()
                            .add(R.id.main_overlayFragmentFrame, detail, GalleryDetailFragment.TAG)
                            .addToBackStack(GalleryDetailFragment.TAG)
                            .commit();

        if (!(enterTransition instanceof Transition)) {
            detail.onTransitionEnd();
        }
    }

    private void openSettings() {
        getFragmentManager().beginTransaction()
                            .add(R.id.main_overlayFragmentFrame, SettingsFragment.newInstance(), SettingsFragment.TAG)
                            .addToBackStack(SettingsFragment.TAG)
                            .commit();
    }

    /**
     * Back from the toolbar: pops this screen's back stack entry (or removes it when it was added
     * without one).
     */
    private void close() {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null) {
            return;
        }
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
        } else {
            fragmentManager.beginTransaction().remove(this).commit();
        }
    }

    /**
     * Pads the toolbar by the status bar height so it sits below the status bar.
     */
    private final Action<DisplayUtilities.SystemUiStatus> onSystemUiStatusUpdate = new Action<DisplayUtilities.SystemUiStatus>() {
        @Override
        public void invoke(DisplayUtilities.SystemUiStatus systemUiStatus) {
            if (toolbar != null) {
                toolbar.setPadding(0, systemUiStatus.statusHeight, 0, 0);
            }
        }
    };
}
