package com.selbero.azimov.PhotoFrameV1Xomo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * The photo frame editor: the user's photo under a frame overlay. One finger moves the photo,
 * two fingers zoom it. After each change the framed picture is rendered at the overlay's size
 * into {@link #merged}, which the share screen reads.
 */
public class TouchView extends View {

    /** the last framed picture (photo under overlay), null until there is one */
    public static Bitmap merged;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Matrix mPhotoMatrix = new Matrix();
    private final RectF mOverlayRect = new RectF();

    private Bitmap mOverlay;
    private Bitmap mPhoto;

    private float mLastX;
    private float mLastY;
    private float mLastDistance;
    private boolean mPhotoPlaced;

    public TouchView(Context context) {
        super(context);
    }

    public void setOverlay(Bitmap overlay) {
        mOverlay = overlay;
        updateLayout();
    }

    public void setPhoto(Bitmap photo) {
        mPhoto = photo;
        mPhotoPlaced = false;
        updateLayout();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mPhotoPlaced = false;
        updateLayout();
    }

    /**
     * Fits the overlay in the view and, the first time, fills the overlay with the photo
     */
    private void updateLayout() {
        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0) {
            return;
        }
        if (mOverlay != null) {
            float scale = Math.min((float) width / mOverlay.getWidth(), (float) height / mOverlay.getHeight());
            float overlayWidth = mOverlay.getWidth() * scale;
            float overlayHeight = mOverlay.getHeight() * scale;
            mOverlayRect.set((width - overlayWidth) / 2, (height - overlayHeight) / 2,
                    (width + overlayWidth) / 2, (height + overlayHeight) / 2);
        } else {
            mOverlayRect.set(0, 0, width, height);
        }
        if (mPhoto != null && !mPhotoPlaced) {
            float scale = Math.max(mOverlayRect.width() / mPhoto.getWidth(), mOverlayRect.height() / mPhoto.getHeight());
            mPhotoMatrix.setScale(scale, scale);
            mPhotoMatrix.postTranslate(mOverlayRect.centerX() - mPhoto.getWidth() * scale / 2,
                    mOverlayRect.centerY() - mPhoto.getHeight() * scale / 2);
            mPhotoPlaced = true;
        }
        updateMerged();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mPhoto != null) {
            canvas.drawBitmap(mPhoto, mPhotoMatrix, mPaint);
        }
        if (mOverlay != null) {
            canvas.drawBitmap(mOverlay, null, mOverlayRect, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                mLastDistance = distance(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() >= 2) {
                    float distance = distance(event);
                    if (mLastDistance > 0 && distance > 0) {
                        float scale = distance / mLastDistance;
                        mPhotoMatrix.postScale(scale, scale, (event.getX(0) + event.getX(1)) / 2,
                                (event.getY(0) + event.getY(1)) / 2);
                    }
                    mLastDistance = distance;
                } else {
                    mPhotoMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
                    mLastX = event.getX();
                    mLastY = event.getY();
                }
                invalidate();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // continue the drag with the finger left down
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                mLastX = event.getX(remaining);
                mLastY = event.getY(remaining);
                mLastDistance = 0;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                updateMerged();
                break;
        }
        return true;
    }

    private static float distance(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Renders the photo under the overlay, at the overlay's own size, into {@link #merged}
     */
    private void updateMerged() {
        if (mOverlayRect.isEmpty() || (mOverlay == null && mPhoto == null)) {
            return;
        }
        int width = mOverlay != null ? mOverlay.getWidth() : (int) mOverlayRect.width();
        int height = mOverlay != null ? mOverlay.getHeight() : (int) mOverlayRect.height();
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        if (mPhoto != null) {
            Matrix matrix = new Matrix(mPhotoMatrix);
            matrix.postTranslate(-mOverlayRect.left, -mOverlayRect.top);
            matrix.postScale(width / mOverlayRect.width(), height / mOverlayRect.height());
            canvas.drawBitmap(mPhoto, matrix, mPaint);
        }
        if (mOverlay != null) {
            canvas.drawBitmap(mOverlay, 0, 0, mPaint);
        }
        if (merged != null) {
            merged.recycle();
        }
        merged = result;
    }
}
