/*
 * Lists push messages from two sources in one ListView: the app's stored messages from
 * PersistentStorage, followed by the rich push inbox when rich push is available. Tapping a rich
 * message marks it read and navigates to its page. Tapping a stored message marks it read, cancels
 * notifications, rebuilds the list and shows its text and link in a dialog. Either tap posts
 * PushStatusChanged. A serial in the navigation arguments opens that message once per fragment
 * instance.
 */
package com.selbero.azimov.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.urbanairship.UAirship;
import com.urbanairship.richpush.RichPushMessage;
import com.selbero.azimov.R;
import com.selbero.azimov.adapter.PushMessageAdapter;
import com.selbero.azimov.model.PersistentStorage;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.otto.PushStatusChanged;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.services.PushServiceAdapter;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.util.Util;

import java.util.ArrayList;
import java.util.List;

public class PushMessageList_Fragment extends AzimovList_F {

    /**
     * Set before the first openMessage from navigation, so the initDataset call made inside
     * openMessage does not open the same message again.
     */
    boolean mMessageOpenFromNav = false;

    @Override
    protected void initDataset() {

        // The order of addAdapter sets the row order: stored messages first, then rich push rows.
        MergeAdapter mergeAdapter = new MergeAdapter();

        //
        // Azimov records
        //
        PersistentStorage storage = new PersistentStorage();
        storage.open(getActivity());

        Cursor cursor = storage.pushMessagesCursor(true);

        PushMessageAdapter simplePushAdapter = new PushMessageAdapter(getActivity(), cursor);
        mergeAdapter.addAdapter(simplePushAdapter);

        //
        // UA records
        //

        if (PushServiceAdapter.getInstance().hasRichPush()) {

            // When rich push exists but the service has not started, an empty list is used, so the
            // adapter is added with no rows.
            List<RichPushMessage> messages = new ArrayList<RichPushMessage>();
            if(PushServiceAdapter.getInstance().isStarted()) {
                messages = UAirship.shared().getRichPushManager().getRichPushInbox().getMessages();
            }
            RichPushMessageAdapter richPushMessageAdapter = new RichPushMessageAdapter(getActivity(), messages);
            mergeAdapter.addAdapter(richPushMessageAdapter);

        }

        setListAdapter(mergeAdapter);

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // MergeAdapter returns the item of whichever adapter owns the position, so the
                // item's type decides how the tap is handled.
                Object message = adapterView.getItemAtPosition(position);
                if (message instanceof RichPushMessage) {
                    RichPushMessage richPushMessage = (RichPushMessage) message;
                    richPushMessage.markRead();
                    Nav nav = new Nav("/richpushmessage");
                    nav.setSerial(richPushMessage.getMessageId());
                    ReplaceInfoUtil.post(nav);
                } else {

                    // Azimov message
                    String messageId = (String) view.getTag();

                    openMessage(messageId);
                }

                BusProvider.post(new PushStatusChanged());
            }
        });

        setEmptyText(getString(R.string.no_notifications));

        // if this list is launched with a message serial, open that message once
        Nav nav = getNavFromArgs();
        if (nav != null) {
            String serial = nav.getSerial();
            // The flag makes this a one-time open even though initDataset runs again after each
            // openMessage.
            if (serial != null && !mMessageOpenFromNav) {
                mMessageOpenFromNav = true;
                openMessage(serial);
            }
        }
    }

    private void openMessage(String messageId) {

        // mark message as read
        PersistentStorage storage = new PersistentStorage();
        // The read state is saved before the list is rebuilt, so the rebuilt rows show the message
        // as read.
        storage.open(getApplicationContext());
        storage.setPushMessageState(messageId, PersistentStorage.PushMessageState.READ);

        NotificationManager ns = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels every notification this app is showing, not just the one for this message.
        ns.cancelAll();

        // update UI
        initDataset();

        String message = storage.getPushMessage(messageId);
        String url = storage.getMessageExtraUrl(messageId);

        // A dialog is shown only when the message text or the URL is non-empty; otherwise only the
        // read state and the list change.
        if (!TextUtils.isEmpty(message) || !TextUtils.isEmpty(url)) {

            PushDialog newFragment = PushDialog.newInstance(
                    "Message",
                    message,
                    url);

            newFragment.show(getActivity().getSupportFragmentManager(), "dialog");
        }
    }

    /**
     * Dialog whose title, message and URL travel in its arguments, so they are still there when
     * the dialog is re-created.
     */
    public static class PushDialog extends AzimovDialog_F {

        public static PushDialog newInstance(String title, String message, String url) {

            PushDialog frag = new PushDialog();
            Bundle args = new Bundle();

            args.putString("title", title);
            args.putString("message", message);
            args.putString("url", url);

            frag.setArguments(args);

            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            Dialog dialog;

            // newInstance always puts the title and message keys, even with null values. Without
            // them, the base dialog is used instead.
            if (getArguments() != null && getArguments().containsKey("title") && getArguments().containsKey("message")) {

                final String title = getArguments().getString("title");
                final String message = getArguments().getString("message");
                final String url = getArguments().getString("url");

                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setTitle(title).
                        setMessage(message);

                // set action button
                if (!TextUtils.isEmpty(url)) {
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.setPositiveButton(R.string.push_notifications_open_url, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Util.OpenWebSite.with(getActivity(), url).open();
                        }
                    });
                }

                dialog = builder.create();

            } else {
                dialog = super.onCreateDialog(savedInstanceState);
            }

            return dialog;
        }
    }

    private class RichPushMessageAdapter extends ArrayAdapter<RichPushMessage> {

        private RichPushMessageAdapter(Context context, List<RichPushMessage> objects) {
            // Rows are inflated from row_2lines with the title view as the text target; getView
            // then rewrites the title, subtitle and icon.
            super(context, R.layout.row_2lines, R.id.title, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = super.getView(position, convertView, parent);
            RichPushMessage message = getItem(position);

            TextView title = (TextView) view.findViewById(R.id.title);
            title.setText(message.getTitle());

            TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
            // Relative send time at minute resolution; messages older than a week show a date
            // instead.
            subtitle.setText(DateUtils.getRelativeDateTimeString(getContext(), message.getSentDate().getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 1));
            subtitle.setVisibility(View.VISIBLE);

            ImageView thumb = (ImageView) view.findViewById(R.id.thumbnail);
            if (message.isRead()) {
                thumb.setImageResource(R.drawable.ic_mail_read);
            } else {
                thumb.setImageResource(R.drawable.ic_mail_unread);
            }
            thumb.setVisibility(View.VISIBLE);

            // The background selector is applied only to newly inflated rows; recycled rows
            // already have it.
            if (convertView == null) {
                //view doesn't come from ListView cache
                Drawable drawable = com.selbero.azimov.model.Theme.getDrawableSelector(getContext(), R.drawable.row_bg_selector);

                if (drawable != null) {
                    Reflect.setViewBackgroundDrawable(view.findViewById(R.id.content_layout), drawable);
                }
            }

            return view;
        }
    }
}
