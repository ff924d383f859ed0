/*
 * Shows a dialog that hosts a barcode scanner as a child fragment, with an optional title and a
 * message over the camera view. newInstance stores the title and message as arguments, onCreate
 * reads them, and onViewCreated applies them and adds the scanner with this dialog as its
 * callback. Each decoded result is posted on the bus as a Result object for any subscriber.
 */
package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.google.zxing.Result;
import com.welcu.android.zxingfragmentlib.BarCodeScannerFragment;
import com.selbero.azimov.R;
import com.selbero.azimov.model.otto.BusProvider;

/**
 * Scan a barcode. Returns data on BusProvider.getInstance()
 *
 */
public class BarcodeScannerDialogFragment extends DialogFragment implements
        BarCodeScannerFragment.IResultCallback {

    /**
     * Both keys are written by newInstance and read in onCreate.
     */
    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_MESSAGE = "ARG_MESSAGE";

    private String mTitle;
    private String mMessage;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.barcode_scanner_dialog_fragment, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getDialog() is null when the fragment is embedded rather than shown as a dialog. Hiding
        // the title must happen here, before DialogFragment places the view into the dialog's
        // window, because requestFeature fails once content is set.
        if(getDialog() != null) {
            if(!TextUtils.isEmpty(mTitle)){
                getDialog().setTitle(mTitle);
            } else {
                getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }
        }

        TextView textView = (TextView) view.findViewById(R.id.barcode_scanner_overlay_message);
        textView.setText(mMessage);

        BarCodeScannerFragment barCodeScannerFragment = new BarCodeScannerFragment();
        // Registers this dialog as the receiver of scan results through result().
        barCodeScannerFragment.setmCallBack(this);

        FragmentManager childFragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = childFragmentManager.beginTransaction();
        // replace swaps out any scanner already in the container, so a recreated view ends up with
        // one scanner rather than two.
        transaction.replace(R.id.barcode_scanner_container, barCodeScannerFragment);
        transaction.commit();
    }

    @Override
    public void result(Result rawResult) {
        // Posts every result the scanner reports; this dialog does not dismiss itself, so
        // subscribers decide when to close it.
        BusProvider.getInstance().post(rawResult);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null, which holds only when the fragment is created through
        // newInstance.
        mTitle = getArguments().getString(ARG_TITLE);
        mMessage = getArguments().getString(ARG_MESSAGE);
    }
    public static BarcodeScannerDialogFragment newInstance(String title, String message) {
        BarcodeScannerDialogFragment fragment = new BarcodeScannerDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }
}
