package com.selbero.azimov.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code39Writer;
import com.selbero.azimov.R;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.Util;

/**
 * Shows the badge code of the signed-in attendee as a Code 39 barcode, with the code
 * written below it, so it can be scanned at the event.
 */
public class BarcodeCode39DialogFragment extends DialogFragment {

    private static final String TAG = BarcodeCode39DialogFragment.class.getSimpleName();

    private static final int BARCODE_WIDTH_DP = 300;
    private static final int BARCODE_HEIGHT_DP = 100;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        String code = getBadgeCode(context);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        Bitmap barcode = TextUtils.isEmpty(code) ? null
                : makeBarcodeBitmap(code, Util.dpToPixel(BARCODE_WIDTH_DP), Util.dpToPixel(BARCODE_HEIGHT_DP));
        if (barcode != null) {
            ImageView imageView = new ImageView(context);
            imageView.setImageBitmap(barcode);
            layout.addView(imageView);
        }
        TextView codeView = new TextView(context);
        codeView.setGravity(Gravity.CENTER_HORIZONTAL);
        codeView.setText(code);
        layout.addView(codeView);

        return new AlertDialog.Builder(context)
                .setView(layout)
                .setPositiveButton(R.string.close, null)
                .create();
    }

    /**
     * @return the badge code data extension of the signed-in attendee
     */
    private static String getBadgeCode(Context context) {
        Attendee attendee = AttendeeApi.getInstance().getCurrentAttendee(context);
        String key = Attendee.getAttendeeBadgeCodeDataExtKey();
        if (attendee == null || TextUtils.isEmpty(key)) {
            return null;
        }
        return attendee.getDataExtensionByKey(key);
    }

    private static Bitmap makeBarcodeBitmap(String code, int width, int height) {
        try {
            BitMatrix matrix = new Code39Writer().encode(code, BarcodeFormat.CODE_39, width, height);
            int matrixWidth = matrix.getWidth();
            int matrixHeight = matrix.getHeight();
            int[] pixels = new int[matrixWidth * matrixHeight];
            for (int y = 0; y < matrixHeight; y++) {
                for (int x = 0; x < matrixWidth; x++) {
                    pixels[y * matrixWidth + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888);
        } catch (IllegalArgumentException e) {
            // the code has characters Code 39 cannot encode
            Log.e(TAG, "makeBarcodeBitmap", e);
        }
        return null;
    }
}
