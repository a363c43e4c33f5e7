/*
 * Intercepts Mixpanel push intents before the library's GCMReceiver builds the notification. It
 * first preloads a promotion when the "url" extra points at one. It then fills in default colour,
 * title and icon extras, and adds a call-to-action link derived from "url". Each default is
 * written only when the sender left that key out, so server-sent values always win. The extras
 * must be in place before super.onReceive runs, because the base receiver reads the intent after
 * that.
 */
package com.welreno.tango.player.notifications;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import com.welreno.holo.android.R;
import com.welreno.tango.player.model.browse.managers.PromotionManager;
import com.welreno.tango.player.utilities.StringUtilities;
import com.mixpanel.android.mpmetrics.GCMReceiver;

public class MixpanelGcmReceiver extends GCMReceiver {
    private static final String MIXPANEL_NOTIF_COLOR = "mp_color";
    private static final String MIXPANEL_NOTIF_TITLE = "mp_title";
    private static final String MIXPANEL_NOTIF_ICON = "mp_icnm";
    private static final String MIXPANEL_NOTIF_ICON_WHITE = "mp_icnm_w";
    private static final String MIXPANEL_NOTIF_CTA = "mp_cta";


    @Override
    public void onReceive(Context context, Intent intent) {
        // Runs before the notification is shown, so promotion data can start updating before the
        // user taps.
        preloadPromotion(intent.getExtras());
        notificationFormatting(context, intent);
        processDeeplink(intent);
        super.onReceive(context, intent);
    }

    private void notificationFormatting(Context context, Intent intent) {
        applyIfNotSet(intent, MIXPANEL_NOTIF_COLOR, "#28daf8");
        applyIfNotSet(intent, MIXPANEL_NOTIF_TITLE, context.getString(R.string.app_name_title_case));
        applyIfNotSet(intent, MIXPANEL_NOTIF_ICON, "ic_stat_holo_logo");
        applyIfNotSet(intent, MIXPANEL_NOTIF_ICON_WHITE, "ic_stat_holo_logo");
    }

    private void processDeeplink(Intent intent) {
        String url = intent.getStringExtra("url");
        if (!TextUtils.isEmpty(url)) {
            url = url.replaceFirst("https?", "holo");
            applyIfNotSet(intent, MIXPANEL_NOTIF_CTA, url);
        }
    }

    private void preloadPromotion(Bundle bundle) {
        final String url = bundle.getString("url");
        Pair<String, String> data = StringUtilities.getDataFromUrl(url);
        // equalsIgnoreCase means "promotion" or "Promotion" also trigger the preload.
        if (data != null && "PROMOTION".equalsIgnoreCase(data.first)) {
            PromotionManager.updatePromotion(data.second);
        }
    }

    /**
     * Does nothing if the key is present, even when its value is null or empty.
     */
    private void applyIfNotSet(Intent intent, String key, String value) {
        if (!intent.hasExtra(key)) {
            intent.putExtra(key, value);
        }
    }
}
