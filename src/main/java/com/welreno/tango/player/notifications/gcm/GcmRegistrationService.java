/*
 * IntentService that, for each intent handled on its worker thread, asks InstanceID for a GCM
 * token for the given sender and scope. An IOException is only printed and the service moves on.
 */
package com.welreno.tango.player.notifications.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class GcmRegistrationService extends IntentService {

    public GcmRegistrationService() {
        super(GcmRegistrationService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        InstanceID instanceID = InstanceID.getInstance(this);
        try {
            // GCM sender id
            instanceID.getToken("YOUR_GCM_SENDER_ID", "GCM", null);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
