package com.selbero.azimov.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.services.FacebookApi;
import com.selbero.azimov.util.ShareUtil;

/**
 * Lets the user tell a friend about the app through one of the enabled share channels
 * (Facebook, Twitter, email, SMS).
 */
public class TellAFriendDialogFragment extends DialogFragment {

    private static final String TAG = TellAFriendDialogFragment.class.getSimpleName();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String[] items = ShareUtil.getShareItems(getActivity());
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.tell_a_friend)
                .setItems(items, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        tellAFriend(items[which]);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    private void tellAFriend(String item) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (item.equals(activity.getString(R.string.Facebook))) {
            FacebookApi.getInstance().shareAppViaFacebook(activity);
        } else if (item.equals(activity.getString(R.string.Twitter))) {
            ShareUtil.shareViaTwitter(activity, getMessage(activity, "info_info_tellafriend_twitter_body"));
        } else if (item.equals(activity.getString(R.string.email))) {
            String subject = ShareUtil.formatSettingsValues(Settings.getString("info_info_tellafriend_email_subject",
                    activity.getString(R.string.tell_a_friend)));
            ShareUtil.shareViaEmail(activity, subject, getMessage(activity, "info_info_tellafriend_email_body"));
        } else if (item.equals(activity.getString(R.string.Sms))) {
            ShareUtil.shareViaSms(activity, getMessage(activity, "info_info_tellafriend_sms_body"));
        }
    }

    /**
     * @return the configured message, or the app download line
     */
    private static String getMessage(Context context, String settingsKey) {
        return ShareUtil.formatSettingsValues(Settings.getString(settingsKey,
                ShareUtil.getAppDownloadString(context)));
    }
}
