/*
 * Keeps one process-wide S3 client and transfer utility, built from a Cognito access token, and
 * offers upload, download and transfer control by numeric transfer id. initialise(Context) reads
 * the stored token and builds the client on a background task; if there is no token, or building
 * with it throws, it fetches a new token from the token endpoint, stores it and builds again.
 * Building the client deletes all existing transfer records, starts the transfer watcher service
 * and sets sInitialised. upload, download, cancel, pause and resume check that flag before
 * touching the transfer utility. All of this state lives in static fields shared by every caller.
 */
package com.welreno.androidutils.services;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.cognitoidentity.model.NotAuthorizedException;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.crashlytics.android.Crashlytics;
import com.welreno.holo.context.Preferences;
import com.welreno.tango.player.utilities.Action;
import com.welreno.tango.player.utilities.ApiHost;
import com.welreno.tango.player.utilities.HoloHttpRequest;
import com.welreno.tango.player.utilities.HttpRequest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides network functionalities using AWS S3
 *
 */
public class AWSS3NetworkManager {

    /**
     * Whether the S3 client and transfer utility have been initialised
     */
    private static boolean sInitialised = false;

    private static String TAG = "AWSS3NetworkManager";

    /**
     * Cognito token response, deserialised from json into member variables
     */
    public static class CognitoAccessToken {

        //access token
        public String token;

        //identity id
        public String identity_id;

        //Cognito pool id where the identify exists
        public String pool_id;

        //Cognito pool region
        public String pool_region;

        /**
         * These fields are filled from the token response too, but this class only reads
         * identity_id, token, pool_id and pool_region.
         */
        public String bucket;
        public String base_url;

        public Map<String, Object> paths;

        public Integer expires;
        public String type;
    }

    /**
     * Each initialise replaces all five of these; sObservers starts as the records found at that
     * moment and gains each transfer started by upload or a fresh download.
     */
    private static CognitoCachingCredentialsProvider sCredProvider;
    private static WelreNoAuthenticationProvider sAuthProvider;
    private static AmazonS3Client sS3Client;
    private static TransferUtility sTransferUtility;
    private static List<TransferObserver> sObservers;

    /**
     * Generate an S3 Client given the crential provider
     * @param context
     * @return
     */
    private static AmazonS3Client createS3Client(Context context, String identity, String token, String poolId, String regionName) {
        // Building the client also rebuilds sCredProvider and sAuthProvider for this identity, so
        // a previous session's providers are dropped.
        sS3Client = new AmazonS3Client(createCredProvider(context.getApplicationContext(), identity, token, poolId, regionName));
        // The pool region from the token also sets the S3 client's region.
        sS3Client.setRegion(Region.getRegion(Regions.fromName(regionName)));
        // Use S3 Transfer Acceleration
        S3ClientOptions options = S3ClientOptions.builder()
                .setAccelerateModeEnabled(true)
                .build();
        sS3Client.setS3ClientOptions(options);
        ApiHost.pointAt(sS3Client);
        return sS3Client;
    }

    /**
     * The auth provider is given the identity up front and a null account id, so the identity from
     * the token is used as it stands.
     */
    private static CognitoCachingCredentialsProvider createCredProvider(Context context, String identity, String token, String poolId, String regionName) {

        sAuthProvider = new WelreNoAuthenticationProvider(identity, poolId, Regions.fromName(regionName));
        // Initialize the Amazon Cognito credentials provider
        sCredProvider = new CognitoCachingCredentialsProvider(
                context.getApplicationContext(),
                sAuthProvider,
                Regions.fromName(regionName) // Region
        );
        ApiHost.pointAt(sCredProvider);

        Map<String, String> logins = new HashMap<>();
        // Cached credentials and identity are cleared first, so nothing from an earlier identity
        // is reused.
        sCredProvider.clear();
        sAuthProvider.setIdentityId(identity);
        sAuthProvider.refresh();
        // The token is keyed by the provider's name, which the logins map needs to match the
        // developer provider.
        logins.put(sAuthProvider.getProviderName(), token);
        sCredProvider.setLogins(logins);
        // refresh() requests credentials over the network with the logins just set, which is why
        // the callers run off the main thread and why a rejected token surfaces here as an
        // exception.
        sCredProvider.refresh();
        return sCredProvider;
    }

    /**
     * Initialie with authentication token from Preferences.  Will refresh the token is invalid.
     *
     * @param context
     */
    public static void initialise(final Context context) {
        // The stored token is read here only to choose a path; the task below reads it again on
        // the background thread instead of capturing this value.
        final CognitoAccessToken token = Preferences.getInstance().getAWSAccessToken();

        if (token != null) {
            // An AsyncTask is used because building the client makes a network call.
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... voids) {
                    CognitoAccessToken token = Preferences.getInstance().getAWSAccessToken();

                    try {
                        initialise(context, token.identity_id, token.token, token.pool_id, token.pool_region);
                    } catch (NotAuthorizedException e) {
                        // Any client failure, including a rejected token, falls back to fetching a
                        // fresh token; other exception types are not caught here.
                        initialiseWithNewToken(context);
                    } catch (AmazonClientException e) {
                        initialiseWithNewToken(context);
                    }

                    return null;
                }
            }.execute();
        } else {
            // With no stored token a new one is fetched straight away; the request is
            // asynchronous, so this does not block the caller.
            initialiseWithNewToken(context);
        }

    }

    /**
     * Makes http request to get a new token before initialising
     *
     * @param context
     */
    public static void initialiseWithNewToken(final Context context, final Action<Void> onCompleted) {

        // Fetches a token, stores it and builds the client, then calls onCompleted. Parsing and
        // building are moved onto an AsyncTask because building makes a network call.
        HoloHttpRequest.create("/api/cognito-token")
                .setContentType("application/json")
                .setAsync(true)
                .setAsyncUiCallback(new Action<HttpRequest.Response>() {
                    @Override
                    public void invoke(final HttpRequest.Response response) {


                        new AsyncTask<Void, Void, Void>() {

                            @Override
                            protected Void doInBackground(Void... voids) {
                                // If the response cannot be read as a token, nothing is stored and
                                // no client is built, yet onCompleted still runs, so callers
                                // should check isInitialised().
                                final CognitoAccessToken token = (CognitoAccessToken) response.asObjectFromData(CognitoAccessToken.class);

                                if (token != null) {
                                    Preferences.getInstance().setAWSAccessToken(token);

                                    try {
                                        initialise(context, token.identity_id, token.token, token.pool_id, token.pool_region);
                                    } catch (Exception e) {
                                        // Unlike the stored-token path, a failure here is only
                                        // logged and reported, not retried, so a bad fresh token
                                        // does not trigger another request.
                                        Crashlytics.logException(e);
                                        Log.e(TAG, "Failed to initialise S3 Client", e);
                                    }
                                }


                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                // onPostExecute runs on the main thread once doInBackground has
                                // finished, whether or not initialisation succeeded.
                                if (onCompleted != null)
                                    onCompleted.invoke(null);
                            }
                        }.execute();


                    }
                })
                .execute();

    }

    private static void initialiseWithNewToken(Context context) {
        initialiseWithNewToken(context, null);
    }

    /**
     * When not initialised, a new token is fetched rather than the stored one reused, and the
     * callback runs after that finishes; otherwise the callback runs at once on the caller's
     * thread.
     */
    public static void verifyAuthentication(Context context, Action<Void> callback) {
        if (!sInitialised) {
            initialiseWithNewToken(context, callback);
        } else {
            callback.invoke(null);
        }
    }

    /**
     * Create S3 Client from the resulting token
     * Must be run off the main thread - it creates an S3 Client that will do a network call
     *
     * @param context
     * @throws AmazonClientException in case of invalid token, e.g. NotAuthorizedException
     */
    private static void initialise(final Context context, String identityId, String token, String poolId, String regionName) {

        // Must run off the main thread. Exceptions from building the client propagate, and the
        // initialise(Context) path relies on that to decide whether to fetch a new token.
        AmazonS3Client s3Client = createS3Client(context.getApplicationContext(), identityId, token, poolId, regionName);
        sTransferUtility = new TransferUtility(s3Client, context.getApplicationContext());
        sObservers = sTransferUtility.getTransfersWithType(TransferType.ANY);

        // Ids are gathered first and deleted afterwards, so records are not removed while the
        // observer list is being read. Every recorded transfer is deleted, so checkPausedTransfer
        // can only resume transfers started after this point.
        List<Integer> tobeDeleted = new ArrayList<Integer>();
        Log.d(TAG, "Size of observers: " + sObservers.size());
        for (int i = 0; i < sObservers.size(); i++) {
            TransferObserver observer = sObservers.get(i);
            tobeDeleted.add(observer.getId());
        }

        for (int i = 0; i < tobeDeleted.size(); i++) {
            sTransferUtility.deleteTransferRecord(tobeDeleted.get(i));
        }

        Intent intent = new Intent(context.getApplicationContext(), TransferWatcherService.class);
        intent.putExtra("downloadCount", 0);
        context.startService(intent);
        // The flag is set only after every step above has succeeded; an exception earlier leaves
        // it as it was.
        sInitialised = true;
    }

    /**
     * Only clears the flag. The client and transfer utility remain, so upload, download, cancel,
     * pause and resume do nothing until initialise runs again, while setTransferListener, getState
     * and checkPausedTransfer still work.
     */
    public static void revokeAuthentication() {
        sInitialised = false;
    }

    /**
     * Upload a file
     *
     * @param bucketName
     * @param key
     * @param pathname
     * @param transferListener
     * @return the TransferObserver id
     */
    public static int upload(String bucketName, String key, String pathname, TransferListener transferListener) {
        // Returns -1 when not initialised or when the file is missing.
        int id = -1;
        // The upload is made publicly readable. The listener is attached after the transfer has
        // been started, and the observer is added to sObservers.
        File file = new File(pathname);

        if (!sInitialised) {
            Log.e(TAG, "Upload requested before initialisation: " + pathname);
        } else if (file.exists()) {
            TransferObserver transferObserver = sTransferUtility.upload(bucketName, key, file, CannedAccessControlList.PublicRead);
            transferObserver.setTransferListener(transferListener);
            sObservers.add(transferObserver);
            id =  transferObserver.getId();
        }else{
            Log.e(TAG, "Upload file does not exists: "+pathname);
        }
        return id;
    }

    /**
     * Download a file from to a local file
     * Can overwrite if flag specified
     * Will automatically attempt to resume a download if a matching stopped one exists, if it can't then it will return a new download condition
     *
     * @param bucketName
     * @param key
     * @param pathname               location to download to
     * @param transferListener
     * @param overwriteexistingfiles true to overwrite a file that already exists
     * @return the TransferOverserver id
     */

    public static int download(String bucketName, String key, String pathname, boolean overwriteexistingfiles, TransferListener transferListener) {
        // Returns -1 when not initialised, when the file exists and overwriting is off, or when
        // the destination cannot be created.
        int id = -1;
        if (sInitialised) {
            File file = new File(pathname);
            // A missing file is created and downloaded; an existing file with overwrite on is
            // downloaded over; an existing file with overwrite off is refused.
            if (!file.exists() || overwriteexistingfiles) {
                if (!file.exists()) {
                    try {
                        // Creating the parent directories and an empty file now means a later call
                        // with overwrite off sees the file as existing, even before this download
                        // has finished.
                        file.getParentFile().mkdirs();
                        file.createNewFile();
                    } catch (IOException e) {
                        Log.e(TAG, "Download destination could not be created: " + pathname);
                        return id;
                    }
                }
                // The match uses only bucket and key, not pathname, so a resumed transfer keeps
                // the destination it was started with.
                id = checkPausedTransfer(bucketName, key);
                if (id >= 0) {
                    //resume paused
                    Log.d(TAG, "Resume download: " + id);
                    // A resumed transfer is not added to sObservers; its listener is replaced
                    // through setTransferListener.
                    sTransferUtility.resume(id);
                    setTransferListener(id, transferListener);
                } else {
                    //initiate first time download
                    TransferObserver transferObserver = sTransferUtility.download(bucketName, key, file);
                    sObservers.add(transferObserver);
                    id = transferObserver.getId();
                    setTransferListener(id, transferListener);
                    Log.d(TAG, "Initiate clean download: " + id);
                }


            } else {
                Log.e(TAG, "Download destination already exists or not allowed to be overwriten: " + pathname);
            }
        }
        return id;
    }

    /**
     * Searches the transfer utility's own records, not sObservers, for the first transfer with
     * this bucket and key in one of the five unfinished states. For example, a PAUSED record with
     * id 7 for that bucket and key returns 7, and download resumes 7 instead of starting a new
     * transfer. Completed, failed and cancelled records are skipped, and the result is -1 when
     * nothing matches or no utility exists.
     */
    static int checkPausedTransfer(String bucketName, String key) {

        int id = -1;
        if (sTransferUtility != null) {
            List<TransferObserver> observers = sTransferUtility.getTransfersWithType(TransferType.ANY);
            for (int i = 0; i < observers.size(); i++) {
                TransferObserver transferObserver = observers.get(i);
                // TextUtils.equals treats two nulls as equal and does not throw on null.
                if (TextUtils.equals(transferObserver.getBucket(), bucketName) && TextUtils.equals(transferObserver.getKey(), key)) {
                    if (transferObserver.getState() == TransferState.IN_PROGRESS
                            || transferObserver.getState() == TransferState.PAUSED
                            || transferObserver.getState() == TransferState.WAITING
                            || transferObserver.getState() == TransferState.WAITING_FOR_NETWORK
                            || transferObserver.getState() == TransferState.RESUMED_WAITING) {
                        id = transferObserver.getId();
                        break;
                    }
                }
            }
        }
        return id;
    }


    public static void cancel(int id) {

        // Negative ids, such as the -1 from a failed upload or download, are ignored, as is any
        // call made while not initialised.
        if (id >= 0 && sInitialised)
            sTransferUtility.cancel(id);
    }

    public static void pause(int id) {

        if (id >= 0 && sInitialised)
            sTransferUtility.pause(id);
    }

    public static void resume(int id) {

        if (id >= 0 && sInitialised)
            sTransferUtility.resume(id);
    }

    /**
     * A null listener clears the observer's listeners instead of setting one. An unknown id, or no
     * transfer utility yet, is ignored without error.
     */
    public static void setTransferListener(int id, TransferListener transferListener) {
        if (sTransferUtility != null) {
            TransferObserver observer = sTransferUtility.getTransferById(id);
            if (observer != null) {
                if (transferListener != null) {
                    observer.setTransferListener(transferListener);
                } else {
                    observer.cleanTransferListener();
                }
            }
        }
    }

    public static TransferState getState(int id) {
        //report unknown transfers, or no transfer utility yet, as cancelled
        TransferState state;
        if (sTransferUtility == null) {
            state = TransferState.CANCELED;
        } else {
            TransferObserver observer = sTransferUtility.getTransferById(id);
            // Callers therefore cannot tell a cancelled transfer from an unknown id or a manager
            // that has no transfer utility.
            state = observer == null ? TransferState.CANCELED : observer.getState();
        }
        return state;
    }

    public static boolean isInitialised()
    {
        // Stays false after revokeAuthentication even though the client still exists.
        return sInitialised;
    }
}
