package com.pritelor.core.fragment;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.pritelor.core.model.ConfigReader;
import com.pritelor.core.model.Model;
import com.pritelor.core.util.Log;
import com.selbero.azimov.R;
import com.selbero.azimov.fragments.AzimovFragmentImpl;
import com.selbero.azimov.util.Util;

import java.io.File;

/**
 * Lets a tester describe a bug and send it by e-mail, with the device details and optionally the device log attached.
 * The body names the Redmine project (ConfigReader.redmineProjectId) so the mail can be filed there.
 */
public class ReportBug_Fragment extends AzimovFragmentImpl {
    private static final String TAG = "eb.ReportBug_Fragment";
    private static final String LOG_FILE_NAME = "bug_report_log.txt";

    private EditText mSubject;
    private EditText mDescription;
    private CheckBox mAttachLog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();

        ScrollView scrollView = new ScrollView(context);
        int pad = Util.dpToPixel(8);
        scrollView.setPadding(pad, pad, pad, pad);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(layout);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        mSubject = new EditText(context);
        mSubject.setHint("Summary");
        mSubject.setSingleLine(true);
        layout.addView(mSubject, layoutParams);

        mDescription = new EditText(context);
        mDescription.setHint("What happened, and the steps to reproduce it");
        mDescription.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        mDescription.setMinLines(6);
        mDescription.setGravity(Gravity.TOP | Gravity.START);
        layout.addView(mDescription, layoutParams);

        mAttachLog = new CheckBox(context);
        mAttachLog.setText("Attach device log");
        mAttachLog.setChecked(true);
        layout.addView(mAttachLog, layoutParams);

        Button sendButton = new Button(context);
        sendButton.setText("Send Bug Report");
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        layout.addView(sendButton, layoutParams);

        return scrollView;
    }

    private void send() {
        Context context = getActivity();
        String subject = mSubject.getText().toString().trim();
        if (subject.length() == 0) {
            mSubject.setError("Please enter a summary");
            return;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(mDescription.getText().toString()).append("\n\n---\n");
        sb.append("Project: ").append(ConfigReader.redmineProjectId(context)).append("\n");
        sb.append("Device: ").append(Build.BRAND).append(" ").append(Build.DEVICE).append(" ").append(Build.MODEL).append("\n");
        sb.append("OS: ").append(Build.VERSION.RELEASE).append("\n");
        sb.append("PID: ").append(Model.sharedInstance().getSelectedPid()).append("\n");
        sb.append("Eventbase Product Version: ").append(context.getString(R.string.product_version)).append("\n");
        sb.append("App Version: ").append(com.pritelor.core.util.Util.version(context)).append("\n");
        String branch = ConfigReader.getBranch(context);
        if (branch != null && branch.length() > 0) {
            sb.append("Branch: ").append(branch).append("\n");
        }

        File logFile = null;
        if (mAttachLog.isChecked()) {
            File folder = context.getExternalCacheDir();
            logFile = new File(folder != null ? folder : context.getCacheDir(), LOG_FILE_NAME);
            try {
                Log.dump(context, logFile);
            } catch (Exception e) {
                Log.e(TAG, "could not dump the log", e);
                logFile = null;
            }
        }

        Util.email(context, new String[0], "[Bug] " + subject, sb.toString(), logFile, "Send Bug Report");
    }
}
