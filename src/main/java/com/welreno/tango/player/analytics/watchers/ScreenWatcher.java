/*
 * Logs a screen view to the analytics provider whenever one of nine UI events fires, each event
 * mapped to a fixed screen name. beginWatching gives each event its own ScreenLogAction, which
 * holds a name and calls logScreen when invoked; the events carry no payload. The Browse name is
 * bound to two sources, the store's browse selection and the store's main fragment opening, so
 * both report the same screen. The Profile name is declared as a screen but is reported from the
 * gallery's profile selection.
 */
package com.welreno.tango.player.analytics.watchers;

import android.support.annotation.StringDef;

import com.welreno.holo.ui.store.HoloStoreFragment;
import com.welreno.holo.ui.store.fragments.StoreBrowseFragment;
import com.welreno.holo.ui.store.fragments.StoreCharacterFragment;
import com.welreno.holo.ui.store.fragments.StorePromotionFragment;
import com.welreno.tango.player.MainActivity;
import com.welreno.tango.player.fragments.WelcomeFragment;
import com.welreno.tango.player.gallery.GalleryListFragment;
import com.welreno.tango.player.settings.SettingsFragment;
import com.welreno.tango.player.utilities.Action;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The screen watcher uses the {@link ScreenName} interface definition to log
 * when a screen is opened.
 */
public class ScreenWatcher extends AnalyticsWatcher {

    /**
     * Screen name definitions using string literals
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({
            // Only these constants are accepted where @ScreenName is applied. The check happens at
            // source level and the annotation is not kept in compiled classes, as its SOURCE
            // retention sets.
            SCREEN_GET_STARTED,
            SCREEN_AGE,
            SCREEN_MAIN_CAMERA,
            SCREEN_BROWSE_MAIN,
            SCREEN_BROWSE_CHARACTER,
            SCREEN_BROWSE_PROMO,
            SCREEN_PROFILE,
            SCREEN_SETTINGS
    })
    @interface ScreenName {

    }

    /**
     * These literal values are what logScreen receives, so changing one changes the name reported
     * for that screen.
     */
    private static final String SCREEN_GET_STARTED = "Get Started";
    private static final String SCREEN_AGE = "Age Gate";
    private static final String SCREEN_MAIN_CAMERA = "Camera";
    private static final String SCREEN_BROWSE_MAIN = "Browse";
    private static final String SCREEN_BROWSE_CHARACTER = "Character";
    private static final String SCREEN_BROWSE_PROMO = "Promotion";
    private static final String SCREEN_PROFILE = "Profile";
    private static final String SCREEN_SETTINGS = "Settings";

    /**
     * Each registration binds one event to a new ScreenLogAction carrying a single name, so
     * several events can share a name without sharing an instance.
     */
    @Override
    public void beginWatching() {
        //HoloStoreFragment
        HoloStoreFragment.BROWSE_SELECTED.register(new ScreenLogAction(SCREEN_BROWSE_MAIN));
        //GalleryListFragment
        GalleryListFragment.PROFILE_SELECTED.register(new ScreenLogAction(SCREEN_PROFILE));
        //MainActivity
        MainActivity.MAIN_CAMERA_SELECTED.register(new ScreenLogAction(SCREEN_MAIN_CAMERA));
        //StoreBrowseFragment
        StoreBrowseFragment.STORE_MAIN_FRAGMENT_OPENED
                .register(new ScreenLogAction(SCREEN_BROWSE_MAIN));
        //StoreCharacterFragment
        StoreCharacterFragment.CHARACTER_FRAGMENT_OPENED
                .register(new ScreenLogAction(SCREEN_BROWSE_CHARACTER));
        //StorePromotionFragment
        StorePromotionFragment.PROMOTION_FRAGMENT_OPENED
                .register(new ScreenLogAction(SCREEN_BROWSE_PROMO));
        //SettingsFragment
        SettingsFragment.SETTINGS_FRAGMENT_OPENED.register(new ScreenLogAction(SCREEN_SETTINGS));
        //WelcomeFragment
        WelcomeFragment.GET_STARTED_FRAGMENT_OPENED
                .register(new ScreenLogAction(SCREEN_GET_STARTED));
        // The welcome flow reports two separate screens: the get-started screen above and the age
        // gate here.
        WelcomeFragment.AGE_FRAGMENT_OPENED.register(new ScreenLogAction(SCREEN_AGE));
    }

    /**
     * Utility class to represent a screen log event
     */
    private class ScreenLogAction implements Action<Void> {

        /**
         * Set once at construction, so each instance always reports the same screen.
         */
        private @ScreenName String mScreenName;

        public ScreenLogAction(@ScreenName String screenName) {
            mScreenName = screenName;
        }

        @Override
        public void invoke(Void aVoid) {
            // The Void payload is ignored; only the stored name is sent.
            getAnalyticsProvider().logScreen(mScreenName);
        }
    }
}
