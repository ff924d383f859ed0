package com.selbero.azimov.services;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.interfaces.OnFriendsResultListener;
import com.selbero.azimov.interfaces.OnSocialNetworkProfileListener;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.util.Log;

/**
 * LinkedIn for login, profile import and sharing. The build carries no LinkedIn SDK and no LinkedIn
 * API address: the account calls report that LinkedIn is not available; sharing goes through the
 * LinkedIn app.
 */
public final class LinkedIn {

    private static final String TAG = LinkedIn.class.getSimpleName();

    private static final String LINKEDIN_PACKAGE = "com.linkedin.android";
    private static final String NOT_AVAILABLE = "LinkedIn is not available";

    private LinkedIn() {
    }

    public static void getLinkedInEmailAndId(Activity activity, OnFinishListener onFinishListener) {
        Log.w(TAG, "getLinkedInEmailAndId: " + NOT_AVAILABLE);
        onFinishListener.onFinish(false);
    }

    public static void getLinkedInProfile(Activity activity, OnSocialNetworkProfileListener listener) {
        listener.onSocialNetworkProfileFail(NOT_AVAILABLE);
    }

    public static void getLinkedInFriends(Activity activity, OnFriendsResultListener listener) {
        listener.onFriendsResultFail(NOT_AVAILABLE);
    }

    public static void inviteFriendToShareHisSchedule(Activity activity, ShareMySchedule.Friend friend,
                                                      OnFinishListener onFinishListener) {
        Log.w(TAG, "inviteFriendToShareHisSchedule: " + NOT_AVAILABLE);
        onFinishListener.onFinish(false);
    }

    public static void postShareMySchedule(Activity activity, OnFinishListener onFinishListener) {
        Log.w(TAG, "postShareMySchedule: " + NOT_AVAILABLE);
        onFinishListener.onFinish(false);
    }

    /**
     * Share the object's message with the LinkedIn app.
     */
    public static void shareViaLinkedIn(Activity activity, DataObject dataObject) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, dataObject.getEmailSubject(activity));
        intent.putExtra(Intent.EXTRA_TEXT, dataObject.getTwitterMessage(activity));
        intent.setPackage(LINKEDIN_PACKAGE);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "shareViaLinkedIn: no LinkedIn app", e);
        }
    }
}
