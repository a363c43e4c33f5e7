/*
 * Uploads one local file to S3 with a multipart form POST, signed by a policy and signature the
 * caller supplies, instead of going through the SDK's transfer utility. uploadSync builds the form
 * fields and the file part, then blocks until the server replies. uploadAsync runs the same upload
 * on a new thread and reports the result through two callbacks.
 */
package com.welreno.androidutils.services;

import android.util.Log;

import java.io.File;

/**
 * Bare bones media upload service using AWS API and HTTP POST with multipart
 */
public class AWSUploadService {

    final static String TAG = "AWSUploadService";


    /**
     * Every upload is sent to this endpoint with this access key id, and the policy and signature
     * passed in must have been made for that key.
     */
    final static String requestURLString = "http://uploads.example/";
    final static String AWS_ACCESS_KEY = "YOUR_AWS_ACCESS_KEY_ID";

    /**
     * Upload synchronous - returns only when upload has finished
     * @param localMediaAssetURL
     * @param uploadDirectory
     * @param uploadPolicyHashDataBase64Encoded
     * @param uploadPolicyHashSignatureBase64Encoded
     * @throws Exception
     */
    public static void uploadSync(String localMediaAssetURL,
                                  String uploadDirectory,
                                  String uploadPolicyHashDataBase64Encoded,
                                  String uploadPolicyHashSignatureBase64Encoded) throws Exception {

        Log.v(TAG, "Upload started: " + localMediaAssetURL);

        File mediaAssetFile = new File(localMediaAssetURL);
        String attachmentName = mediaAssetFile.getName();

        HttpMultipartUtility multipart = new HttpMultipartUtility(requestURLString, "POST");

        // The directory and file name are joined with no separator, so uploadDirectory must end
        // with its own; "media/" and "clip.mp4" give the key "media/clip.mp4".
        multipart.addFormField("key", uploadDirectory + attachmentName);
        multipart.addFormField("acl", "public-read");
        multipart.addFormField("AWSAccessKeyId", AWS_ACCESS_KEY );
        multipart.addFormField("policy", uploadPolicyHashDataBase64Encoded);
        multipart.addFormField("signature", uploadPolicyHashSignatureBase64Encoded);
        // The file part is added last, after all form fields, as S3 form uploads ignore fields
        // that come after the file.
        multipart.addFilePart("file", mediaAssetFile);

        // The response text is only logged; uploadSync adds no check of its own on it.
        String finish = multipart.finish();
        Log.v(TAG, "Server reponse:" + finish);

    }

    /**
     * Upload a file asynchronously
     * @param localMediaAssetURL
     * @param uploadDirectory
     * @param uploadPolicyHashDataBase64Encoded
     * @param uploadPolicyHashSignatureBase64Encoded
     * @param onSuccess
     * @param onFailure
     */
    public static void uploadAsync(final String localMediaAssetURL,
                                   final String uploadDirectory,
                                   final String uploadPolicyHashDataBase64Encoded,
                                   final String uploadPolicyHashSignatureBase64Encoded,
                                   final Runnable onSuccess,
                                   final Runnable onFailure) {
        Thread thread = new Thread(){
            @Override
            public void run() {
                try {
                    uploadSync(localMediaAssetURL,
                               uploadDirectory,
                               uploadPolicyHashDataBase64Encoded,
                               uploadPolicyHashSignatureBase64Encoded);
                    // Both callbacks run on the worker thread. If onSuccess throws, the catch
                    // below also runs onFailure.
                    onSuccess.run();
                } catch (Exception e) {
                    Log.e(TAG, "Exception: " + e.getLocalizedMessage());
                    onFailure.run();
                }
            }
        };

        thread.start();
    }
}
