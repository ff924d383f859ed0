package com.selbero.azimov.model;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.selbero.azimov.R;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.Sync;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.Util;

/**
 * Profile tile showing the QR code of the signed-in attendee (the code received when the badge was activated).
 */
public class QRTile extends BaseTile {

    private static final String TAG = QRTile.class.getSimpleName();

    private static final String PREF_QR_CODE = "pref_qr_code";
    private static final int QR_SIZE_DP = 250;

    public QRTile(String title) {
        super(title);
    }

    @Override
    public Nav getNav() {
        return null;
    }

    @Override
    public int getIconResId() {
        return R.drawable.ic_my_profile_registration;
    }

    @Override
    public boolean isEnabled(Context context) {
        return AttendeeApi.getInstance().isLoggedIn(context);
    }

    @Override
    public View.OnClickListener getOnClickListener(final Fragment currentFragment) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = currentFragment.getActivity();
                if (context == null) {
                    return;
                }
                String code = Sync.getSharedPrefs(context, null).getString(PREF_QR_CODE, null);
                Bitmap qr = TextUtils.isEmpty(code) ? null : makeQrBitmap(code, Util.dpToPixel(QR_SIZE_DP));
                if (qr == null) {
                    return;
                }
                ImageView imageView = new ImageView(context);
                imageView.setImageBitmap(qr);
                new AlertDialog.Builder(context)
                        .setTitle(getTitle())
                        .setView(imageView)
                        .setPositiveButton(R.string.close, null)
                        .show();
            }
        };
    }

    private static Bitmap makeQrBitmap(String code, int size) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, size, size);
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        } catch (WriterException e) {
            Log.e(TAG, "makeQrBitmap", e);
            return null;
        }
    }
}
