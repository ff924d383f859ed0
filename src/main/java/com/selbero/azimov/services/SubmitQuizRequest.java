package com.selbero.azimov.services;

import android.content.Context;
import android.text.TextUtils;

import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Sends a quiz's answers and the participant's details to the quiz's submission URL:
 * POST JSON {quiz_id, full_name, email, phone_number, subscribe, answers: [...]}.
 */
public class SubmitQuizRequest extends HttpRequest {

    private static final String TAG = SubmitQuizRequest.class.getSimpleName();

    private final String mUrl;
    private final OnFinishListener mListener;
    private final String mFullName;
    private final String mEmail;
    private final String mPhoneNumber;
    private final int[] mAnswers;
    private final int mQuizSerial;
    private final boolean mSubscribe;

    public SubmitQuizRequest(Context context, String url, OnFinishListener listener, String fullName, String email,
                             String phoneNumber, int[] answers, int quizSerial, boolean subscribeToMailingList) {
        mUrl = url;
        mListener = listener;
        mFullName = fullName;
        mEmail = email;
        mPhoneNumber = phoneNumber;
        mAnswers = answers;
        mQuizSerial = quizSerial;
        mSubscribe = subscribeToMailingList;
    }

    @Override
    public String uri() {
        return mUrl;
    }

    @Override
    protected boolean onSendHeaders(HttpURLConnection connection) throws IOException {
        super.onSendHeaders(connection);
        connection.setRequestProperty("Content-Type", "application/json");
        return false;
    }

    @Override
    protected Object onWrite() throws IOException {
        JSONObject body = new JSONObject();
        try {
            body.put("quiz_id", mQuizSerial);
            body.put("pid", mPid);
            body.put("full_name", mFullName);
            body.put("email", mEmail);
            body.put("phone_number", mPhoneNumber);
            body.put("subscribe", mSubscribe);
            JSONArray answers = new JSONArray();
            for (int answer : mAnswers) {
                answers.put(answer);
            }
            body.put("answers", answers);
        } catch (JSONException e) {
            Log.e(TAG, "onWrite", e);
        }
        return body.toString();
    }

    @Override
    protected void onRead(HttpURLConnection connection) throws IOException {
        if (TextUtils.isEmpty(errorResponse())) {
            Log.d(TAG, "quiz submitted: " + readString(connection));
        }
    }

    @Override
    protected void onFinish(boolean success) {
        if (mListener != null) {
            mListener.onFinish(success);
        }
    }
}
