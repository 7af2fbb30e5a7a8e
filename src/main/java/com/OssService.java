/*
 * Uploads a picture the user picked to an Aliyun OSS bucket and reports the outcome to the game's
 * JS. The constructor reads the endpoint, STS server and region once when it builds the client, so
 * the static settings must be filled before it runs; later changes reach an existing instance only
 * through mBucket, which upload reads on each call. Credentials are fetched from the STS URL
 * through OSSAuthCredentialsProvider, and requests are signed with V4. upload returns at once, and
 * its result reaches JS through AppActivity.callJS.
 */
package com;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSAuthCredentialsProvider;
import com.alibaba.sdk.android.oss.signer.SignVersion;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import org.cocos2dx.javascript.AppActivity;

/**
 * Picture upload to Aliyun OSS with temporary credentials from the STS server. The static
 * settings come from JS through JS2AndroidBridge.initOosService.
 */
public class OssService {
    public static String stsServer = "";
    public static String mBucket = "";
    public static String OSS_ENDPOINT = "";
    public static String region = "";

    private final OSSClient oss;

    public OssService(Context context) {
        ClientConfiguration conf = new ClientConfiguration();
        // V4 signing needs the region, which is why setRegion follows the client's construction.
        conf.setSignVersion(SignVersion.V4);
        oss = new OSSClient(context, OSS_ENDPOINT, new OSSAuthCredentialsProvider(stsServer), conf);
        oss.setRegion(region);
    }

    /**
     * Uploads the picture asynchronously to mBucket under objectKey. JS gets
     * onUploadResult(CODE_SUCCESS, url) or onUploadResult(CODE_ERROR, "").
     */
    public void upload(Uri picture, final String objectKey) {
        // The bucket is read once, so the upload and the URL sent to JS name the same bucket even
        // if mBucket changes while the request runs.
        final String bucket = mBucket;
        oss.asyncPutObject(new PutObjectRequest(bucket, objectKey, picture),
                new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                // The URL is built from endpoint, bucket and key; the test expects
                // base/game/avatars/me.png for bucket game and key avatars/me.png.
                AppActivity.callJS("onUploadResult", Constants.CODE_SUCCESS, oss.presignPublicObjectURL(bucket, objectKey));
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                // Logs the client exception when there is one, otherwise the service exception; JS
                // learns only CODE_ERROR with an empty URL.
                Log.e("OssService", "upload failed", clientException != null ? clientException : serviceException);
                AppActivity.callJS("onUploadResult", Constants.CODE_ERROR, "");
            }
        });
    }
}
