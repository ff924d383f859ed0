package com.selbero.azimov.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.services.FacebookApi;

/**
 * Facebook photo sharing.
 */
public class FacebookUtil {

    private static final String TAG = FacebookUtil.class.getSimpleName();

    /**
     * Told of the steps of a photo upload
     */
    public interface FacebookPhotoUploadListener {
        void onFacebookPhotoBeforeUpload();

        void onFacebookPhotoUploaded(String objectId);

        void onFacebookPhotoFail(String responseMsg);

        void onFacebookPhotoCancel();
    }

    /**
     * Uploads the picture with the message to the user's Facebook photos, logging in first if needed
     *
     * @param pictureData the encoded picture (JPEG, PNG)
     */
    public static void sharePhotoViaFacebook(final Activity activity, final String message, final byte[] pictureData,
                                             final FacebookPhotoUploadListener listener) {
        final FacebookApi facebookApi = FacebookApi.getInstance();
        facebookApi.runOrLogin(activity, new OnFinishListener() {
            @Override
            public void onFinish(Boolean success) {
                listener.onFacebookPhotoCancel();
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (pictureData == null) {
                    listener.onFacebookPhotoFail("no picture");
                    return;
                }
                Bitmap picture = BitmapFactory.decodeByteArray(pictureData, 0, pictureData.length);
                if (picture == null) {
                    listener.onFacebookPhotoFail("invalid picture");
                    return;
                }

                listener.onFacebookPhotoBeforeUpload();

                Session session = facebookApi.getFacebookSession(activity);
                Request request = Request.newUploadPhotoRequest(session, picture, new Request.Callback() {
                    @Override
                    public void onCompleted(Response response) {
                        FacebookRequestError error = response.getError();
                        GraphObject graphObject = response.getGraphObject();
                        if (error == null && graphObject != null) {
                            Object id = graphObject.getProperty("id");
                            listener.onFacebookPhotoUploaded(id != null ? id.toString() : null);
                        } else {
                            String msg = error != null ? error.getErrorMessage() : "no response";
                            Log.e(TAG, "sharePhotoViaFacebook: " + msg);
                            listener.onFacebookPhotoFail(msg);
                        }
                    }
                });
                Bundle parameters = request.getParameters();
                parameters.putString("message", message);
                request.setParameters(parameters);
                request.executeAsync();
            }
        });
    }
}
