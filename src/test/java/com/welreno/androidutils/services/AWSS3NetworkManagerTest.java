package com.welreno.androidutils.services;

import android.content.Intent;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.welreno.holo.context.Preferences;
import com.welreno.test.HoloTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import server.ApiServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AWSS3NetworkManagerTest extends HoloTestCase {

    /**
     * The S3 client is made from the API's Cognito token (Cognito's credentials for it), and a file given
     * to upload goes through TransferUtility's service to the bucket, public-read, byte for byte.
     */
    @Test
    public void fileIsUploadedThroughTransferUtility() throws Exception {
        byte[] bytes = "a captured clip".getBytes(StandardCharsets.UTF_8);
        File file = new File(app().getFilesDir(), "clip.mp4");
        Files.write(file.toPath(), bytes);

        AtomicBoolean verified = new AtomicBoolean();
        AWSS3NetworkManager.verifyAuthentication(app(), nothing -> verified.set(true));
        waitUntil("the S3 client made", verified::get);
        assertTrue(AWSS3NetworkManager.isInitialised());
        AWSS3NetworkManager.CognitoAccessToken token = Preferences.getInstance().getAWSAccessToken();

        AtomicReference<TransferState> state = new AtomicReference<>();
        int id = AWSS3NetworkManager.upload(token.bucket, "captures/clip.mp4", file.getPath(), new TransferListener() {
            @Override
            public void onStateChanged(int transfer, TransferState newState) {
                state.set(newState);
            }

            @Override
            public void onProgressChanged(int transfer, long bytesCurrent, long bytesTotal) {
            }

            @Override
            public void onError(int transfer, Exception e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(id > 0);
        // The system runs the services the app started: the watcher (no download counted: it stops) and
        // TransferUtility's, which sends the file.
        TransferWatcherService watcher = Robolectric.buildService(TransferWatcherService.class,
                started(TransferWatcherService.class)).create().startCommand(0, 1).get();
        assertTrue(shadowOf(watcher).isStoppedBySelf());
        Robolectric.buildService(TransferService.class, started(TransferService.class)).create().startCommand(0, 1);
        waitUntil("the transfer completed", () -> state.get() == TransferState.COMPLETED);

        ApiServer.Upload upload = server.getUploads().get(server.getUploads().size() - 1);
        assertEquals(token.bucket, upload.bucket);
        assertEquals("captures/clip.mp4", upload.key);
        assertEquals("public-read", upload.fields.get("x-amz-acl"));
        assertEquals(token.identity_id, upload.identityId);
        assertArrayEquals(bytes, upload.content);
    }

    private static Intent started(Class<?> service) {
        Intent found = null;
        for (Intent intent : shadowOf(app()).getAllStartedServices()) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                found = intent;
            }
        }
        return found;
    }

    /** The form upload (no caller yet) posts the file and its fields to the upload host. */
    @Test
    public void formUploadPostsTheFile() throws Exception {
        byte[] bytes = "a captured photo".getBytes(StandardCharsets.UTF_8);
        File file = new File(app().getFilesDir(), "photo.jpg");
        Files.write(file.toPath(), bytes);

        AWSUploadService.uploadSync(file.getPath(), "captures/", "cG9saWN5", "c2lnbmF0dXJl");

        ApiServer.Upload upload = server.getUploads().get(server.getUploads().size() - 1);
        assertNull(upload.bucket);
        assertEquals("captures/photo.jpg", upload.key);
        assertEquals("public-read", upload.fields.get("acl"));
        assertEquals("cG9saWN5", upload.fields.get("policy"));
        assertArrayEquals(bytes, upload.content);
    }
}
