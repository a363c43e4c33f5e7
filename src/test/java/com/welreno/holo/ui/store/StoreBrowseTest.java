package com.welreno.holo.ui.store;

import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.welreno.holo.android.R;
import com.welreno.holo.data.model.Filter;
import com.welreno.holo.data.model.Pose;
import com.welreno.holo.ui.store.adapters.PoseBrowseAdapter;
import com.welreno.holo.ui.store.adapters.TabbedBrowseAdapter;
import com.welreno.tango.player.MainActivity;
import com.welreno.tango.player.ar.fragments.CaptureFragment;
import com.welreno.tango.player.drawer.RecentPoseAdapter;
import com.welreno.tango.player.model.browse.managers.FilterManager;
import com.welreno.tango.player.model.browse.managers.PoseManager;
import com.welreno.tango.player.unity.HvrHologramInterface;
import com.welreno.tango.player.utilities.DisplayUtilities;
import com.welreno.tango.player.utilities.Event;
import com.welreno.test.StoreTestCase;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class StoreBrowseTest extends StoreTestCase {
    private static final String AVA = "f38bf812-b8f0-566d-976d-ac958edf594d";
    private static final String BO = "17ebe8c8-900c-50c3-a954-9fc49518f838";
    private static final String SUMMER_MOVES = "c972ee20-b5fe-5c1a-ac7e-535c74614ca1";

    @Test
    public void storeShowsTheFilterTabsTheirPosesAndACharacterPage() throws Exception {
        MainActivity activity = launchWithCatalogue();
        openStore(activity);

        TabLayout tabs = activity.findViewById(R.id.store_browse_filters_tablayout);
        List<String> tabTitles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            tabTitles.add(tabs.getTabAt(i).getText().toString());
        }
        assertEquals(Arrays.asList("Featured", "Popular", "Dance", "Fun", "Downloaded"), tabTitles);
        // Featured in the server's order; a new card offers its download.
        assertEquals("Featured", tabTitles.get(tabs.getSelectedTabPosition()));
        assertEquals(Arrays.asList("Jump", "Wave"), shownTexts(selectedTabPage(activity), R.id.pose_name));
        assertEquals(Arrays.asList("Download", "Download"), shownTexts(selectedTabPage(activity), R.id.pose_download_required));

        tap(tabView(activity, 2));
        assertEquals(Arrays.asList("Dance"), shownTexts(selectedTabPage(activity), R.id.pose_name));

        // The character button of Ava's Dance card opens Ava's page with her poses, most popular first.
        int listeners = screenListeners();
        tap(shown(selectedTabPage(activity), R.id.pose_character_button));
        assertEquals(Arrays.asList("Ava"), shownTexts(activity.findViewById(R.id.store_menu_bar), R.id.store_menu_title));
        assertEquals(Arrays.asList("Wave", "Dance"),
                shownTexts(activity.findViewById(R.id.store_character_content), R.id.pose_name));

        tap(activity.findViewById(R.id.store_menu_close_back));
        assertEquals(Arrays.asList("Store"), shownTexts(activity.findViewById(R.id.store_menu_bar), R.id.store_menu_title));
        assertEquals(Arrays.asList("Dance"), shownTexts(selectedTabPage(activity), R.id.pose_name));
        // The closed page's pose list no longer listens to the pose events.
        assertEquals(listeners, screenListeners());
    }

    @Test
    public void carouselShowsThePromotionsAndOpensTheirPagesAndLinks() throws Exception {
        MainActivity activity = launchWithCatalogue();
        openStore(activity);

        // A swipe moves the carousel on by one promotion; both are shown in turn.
        String first = slideTitle(activity);
        swipe(currentSlide(activity), -200, 0);
        String second = slideTitle(activity);
        assertEquals(new HashSet<>(Arrays.asList("Summer Moves", "Meet Bo")), new HashSet<>(Arrays.asList(first, second)));
        if (!second.equals("Summer Moves")) {
            swipe(currentSlide(activity), -200, 0);
        }

        // Summer Moves has no carousel link: its page shows its cover, tagline, action and poses.
        int listeners = screenListeners();
        tap(shown(currentSlide(activity), R.id.store_slideshow_button));
        assertEquals(Arrays.asList("Summer Moves"), shownTexts(activity.findViewById(R.id.store_menu_bar), R.id.store_menu_title));
        ViewGroup buttons = activity.findViewById(R.id.store_promotion_button_group);
        assertEquals("Dance all summer", ((TextView) buttons.getChildAt(0)).getText().toString());
        Button readMore = (Button) buttons.getChildAt(1);
        assertEquals("Read more", readMore.getText().toString());
        assertEquals(Arrays.asList("Dance", "Jump"),
                shownTexts(activity.findViewById(R.id.store_promotion_content), R.id.pose_name));

        // Its action opens the link in a browser tab.
        tap(readMore);
        assertBrowserTab(activity, server.getBaseUrl() + "/files/pages/summer.html");

        // Meet Bo's slide links out straight away; the closed page's pose list no longer listens.
        tap(activity.findViewById(R.id.store_menu_close_back));
        assertEquals(listeners, screenListeners());
        swipe(currentSlide(activity), -200, 0);
        assertEquals("Meet Bo", slideTitle(activity));
        tap(shown(currentSlide(activity), R.id.store_slideshow_button));
        assertBrowserTab(activity, server.getBaseUrl() + "/files/pages/bo.html");
        assertEquals(Arrays.asList("Store"), shownTexts(activity.findViewById(R.id.store_menu_bar), R.id.store_menu_title));
    }

    @Test
    public void storeLinksOpenTheStoreOnACharacterOrAPromotion() throws Exception {
        ActivityController<MainActivity> running = launchToArScreen();
        waitForCatalogue();
        MainActivity activity = running.get();

        running.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://store.example/app/holo/character/" + AVA)));
        idleFor(1000);
        assertStorePage(activity, "Ava");
        assertEquals(Arrays.asList("Wave", "Dance"),
                shownTexts(activity.findViewById(R.id.store_character_content), R.id.pose_name));

        running.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("holo://store.example/app/holo/promotion/" + SUMMER_MOVES)));
        idleFor(1000);
        assertStorePage(activity, "Summer Moves");
        assertEquals(Arrays.asList("Dance", "Jump"),
                shownTexts(activity.findViewById(R.id.store_promotion_content), R.id.pose_name));

        // Started by the link: the link waits until the camera is up, then opens the store.
        running.pause().stop().destroy();
        activity = launchToArScreen(new Intent(Intent.ACTION_VIEW,
                Uri.parse("holo://store.example/app/holo/character/" + BO))).get();
        idleFor(1000);
        assertStorePage(activity, "Bo");
        assertEquals(Arrays.asList("Jump"), shownTexts(activity.findViewById(R.id.store_character_content), R.id.pose_name));
    }

    /**
     * The AR screen closed and started again, the catalogue unchanged: the store reloads the data
     * that comes beside the poses (here filters lost on the device), and the static events keep no
     * listener of the closed screen's capture bar, recent poses, filter tabs or their pose lists.
     */
    @Test
    public void aNewStartReloadsTheFiltersAndDropsTheClosedScreensListeners() throws Exception {
        ActivityController<MainActivity> closed = launchToArScreen();
        waitForCatalogue();
        int listeners = screenListeners();
        closed.pause().stop().destroy();
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> r.delete(Filter.class));
        realm.close();

        launchWithCatalogue();
        assertEquals(listeners, screenListeners());
    }

    /** The listeners of capture bars, recent pose lists, filter tabs and pose lists that the static events hold. */
    private static int screenListeners() throws Exception {
        Field actions = Event.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        int count = 0;
        for (Event<?> event : Arrays.asList(DisplayUtilities.SYSTEM_UI_UPDATED, PoseManager.POSES_LOADED,
                Pose.POSE_UPDATED, HvrHologramInterface.POSE_HOLOGRAM_DESELECTED, FilterManager.LOADING_FILTERS_COMPLETED)) {
            for (Object action : (Set<?>) actions.get(event)) {
                String owner = action.getClass().getName();
                if (owner.startsWith(CaptureFragment.class.getName()) || owner.startsWith(RecentPoseAdapter.class.getName())
                        || owner.startsWith(TabbedBrowseAdapter.class.getName()) || owner.startsWith(PoseBrowseAdapter.class.getName())) {
                    count++;
                }
            }
        }
        return count;
    }

    private static void assertStorePage(MainActivity activity, String title) {
        assertEquals(2, activity.getDrawerDragController().getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.drawer_fullscreen_group).getVisibility());
        assertEquals(Arrays.asList(title), shownTexts(activity.findViewById(R.id.store_menu_bar), R.id.store_menu_title));
    }

    private static void assertBrowserTab(MainActivity activity, String url) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no browser tab opened", intent);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(url), intent.getData());
        // A Custom Tabs intent names its session (null when there is none).
        assertEquals(true, intent.hasExtra("android.support.customtabs.extra.SESSION"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private static String slideTitle(MainActivity activity) {
        return ((TextView) currentSlide(activity).findViewById(R.id.store_slideshow_title)).getText().toString();
    }
}
