/*
 * Shows one direct-message conversation with another attendee, whose serial travels as text in the
 * Nav arguments written by launch. The loader reads that attendee's messages, each finished load
 * marks the conversation read, and event bus events reload the list when a sync includes this
 * attendee or any pending message is sent. Sending stores the message locally against that
 * attendee and records an analytics event; a message carried in the arguments is sent as soon as
 * the dataset is initialised.
 */
package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.R;
import com.selbero.azimov.adapter.DirectMessageConversationAdapter;
import com.selbero.azimov.adapter.RowAdapter;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.userData.DirectMessages;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.services.AttendeeMessagingApi;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.ReplaceInfoUtil;

/**
 * A Fragment that hosts a given message conversation between an Attendee of the Event and the logged in Attendee. This
 * Fragment does not hold the logged in User's identity. Nor does it hold which part of the conversation is Sent or
 * Received. It manages the association between this and data for display.
 * 
 */
public class DirectMessageConversation_Fragment extends MessageList_F {

  /**
   * Posts a navigation to the messages route with the other attendee's serial as text;
   * getAttendeeSerial parses it back.
   */
  public static void launch(final int otherAttendeeSerial) {
    Nav nav = new Nav("/messages");
    nav.setSerial(Integer.toString(otherAttendeeSerial));
    ReplaceInfoUtil.post(nav);
  }

  @Subscribe
  public void onNewDirectMessageReceived(AttendeeMessagingApi.OnNewDirectMessagesSynced syncedMessages) {
    // Reloads only when the synced batch includes this conversation's attendee.
    if (syncedMessages.mOtherAttendeeIds.contains(getAttendeeSerial())) {
      launchLoader();
    }
  }

  @Subscribe
  public void onPendingDirectMessageSent(AttendeeMessagingApi.OnPendingDirectMessageSent pendingMessageSent) {
    // Reloads on every sent pending message, whichever conversation it belongs to.
    launchLoader();
  }

  @Override
  public boolean registerBusProviderOnCreateOnDestroy() {
    return true;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(getLayoutResId(), container, false);
  }

  protected int getLayoutResId() {
    return R.layout.direct_message_conversation;
  }

  @Override
  protected RowAdapter getAdapter() {
    return new DirectMessageConversationAdapter(this);
  }

  @Override
  protected void refreshData() {
    AttendeeMessagingApi.getInstance().syncDirectMessages(getApplicationContext());
  }

  @Override
  protected void onMessageSent(final String enteredMessage) {
    DirectMessages.addDirectMessageSentFromUser(getApplicationContext(), getAttendeeSerial(), enteredMessage);
    GATrackEvent("Send", "DirectMessageConversation_F", 0);
  }

  @Override
  protected int getMandatoryMessageWarningResId() {
    return R.string.attendee_direct_message_mandatory;
  }

  @Override
  protected void initDataset(final Bundle savedInstanceState) {
    super.initDataset(savedInstanceState);
    final int attendeeSerial = getAttendeeSerial();
    final TextView otherAttendeeNameTV = (TextView) getView().findViewById(R.id.other_attendee_name);
    final String otherAttendeeName = new Attendee(attendeeSerial).name();
    // In a dialog the name goes into the dialog title and the label in the layout is hidden, so
    // the name is not shown twice.
    if (isDialog()) {
      getDialog().setTitle(otherAttendeeName);
      otherAttendeeNameTV.setVisibility(View.GONE);
    } else {
      otherAttendeeNameTV.setText(otherAttendeeName);
    }
    AnalyticsUtils.getInstance().trackPageView(
        Model.getPid() + "/DirectMessageConversation_F/" + otherAttendeeName);
    // A message passed in the navigation arguments is sent straight away, once on each call to
    // initDataset.
    final String messageFromWear = getNavFromArgs().getMessage();
    if (!TextUtils.isEmpty(messageFromWear)) {
      sendMessage(messageFromWear);
    }
  }

  private int getAttendeeSerial() {
    // Parsed again on each call from the Nav arguments, so the serial written by launch must be
    // numeric text.
    return Integer.parseInt(getNavFromArgs().getSerial());
  }

  @Override
  public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
    return DirectMessages.getDirectMessagesByAttendee(getApplicationContext(), getAttendeeSerial());
  }

  @Override
  public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
    super.onLoadFinished(loader, cursor);
    final int attendeeSerial = getAttendeeSerial();
    final AttendeeMessagingApi attendeeMessagingApi = AttendeeMessagingApi.getInstance();
    // Every finished load, including reloads triggered by bus events, flags the conversation as
    // read.
    attendeeMessagingApi.flagConversationAsRead(getApplicationContext(), attendeeSerial);
  }

}
