// Stand-in for the zxing fragment library (com.welcu.android.zxingfragmentlib), which Maven Central does not serve: no camera; the codes handed to handleDecode go to the callback.
package com.welcu.android.zxingfragmentlib;

import android.support.v4.app.Fragment;

import com.google.zxing.Result;

/**
 * Barcode scanner fragment without a camera view. While scanning, a code handed to handleDecode goes to the
 * callback and scanning pauses until startScan is called again.
 */
public class BarCodeScannerFragment extends Fragment {

    public interface IResultCallback {
        void result(Result lastResult);
    }

    private IResultCallback mCallBack;
    private boolean mScanning = true;

    public void setmCallBack(IResultCallback callBack) {
        mCallBack = callBack;
    }

    public synchronized void startScan() {
        mScanning = true;
    }

    public synchronized void stopScan() {
        mScanning = false;
    }

    /**
     * A decoded code; delivered to the callback when scanning.
     */
    public void handleDecode(Result rawResult) {
        IResultCallback callBack;
        synchronized (this) {
            if (!mScanning) {
                return;
            }
            mScanning = false;
            callBack = mCallBack;
        }
        if (callBack != null) {
            callBack.result(rawResult);
        }
    }
}
