package com.selbero.azimov.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.userData.SessionLiveStreamMessages;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.services.SessionLiveApi;
import com.selbero.azimov.util.Util;

/**
 * Writes a new message to the live stream of a session (/session_live_stream_compose,
 * session id in the Nav), optionally anonymously. The message is stored, then synced.
 */
public class SessionLiveStreamComposer_F extends AzimovFragmentImpl {

    private static final String TAG = SessionLiveStreamComposer_F.class.getSimpleName();

    private static final int MENU_ID_SEND = 1;

    private EditText mMessageET;

    private CheckBox mAnonymousCB;

    public SessionLiveStreamComposer_F() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        int padding = Util.dpToPixel(12);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        mMessageET = new EditText(context);
        mMessageET.setId(R.id.txt_submit);
        mMessageET.setHint(R.string.session_live_stream_compose);
        mMessageET.setGravity(Gravity.TOP | Gravity.START);
        mMessageET.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        mMessageET.setMinLines(4);
        layout.addView(mMessageET, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        mAnonymousCB = new CheckBox(context);
        mAnonymousCB.setText(R.string.session_live_stream_anonymous);
        mAnonymousCB.setVisibility(Settings.getBoolean("CONFIG_session_live_stream_allow_anonymous", true)
                ? View.VISIBLE : View.GONE);
        layout.addView(mAnonymousCB, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mMessageET.requestFocus();
        Util.showSoftKeyboardForEditText(getActivity(), mMessageET);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem sendItem = menu.add(0, MENU_ID_SEND, 0, R.string.ok);
        MenuItemCompat.setShowAsAction(sendItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_ID_SEND) {
            send();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void send() {
        String enteredMessage = mMessageET.getText().toString().trim();
        if (TextUtils.isEmpty(enteredMessage)) {
            mMessageET.setError(getString(R.string.error_empty_message));
            return;
        }

        String sessionId = getNav().getSessionId();
        SessionLiveStreamMessages.addStreamMessageSentFromUser(getApplicationContext(), sessionId, enteredMessage,
                SessionLiveStreamMessages.StreamType.MESSAGE, null, mAnonymousCB.isChecked());
        SessionLiveApi.getInstance().syncStreamMessages(getActivity(), sessionId);

        Util.hideKeyboard(getActivity(), mMessageET.getWindowToken());
        getFragmentManager().popBackStack();
    }

    @Override
    public CharSequence getTitle() {
        Nav nav = getNav();
        String title = nav != null ? nav.getTitle() : null;
        return TextUtils.isEmpty(title) ? getString(R.string.session_live_stream_compose) : title;
    }
}
