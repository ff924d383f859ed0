package com.selbero.azimov.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.util.Util;

import java.math.BigDecimal;

/**
 * A seek bar with two thumbs, selecting a range between an absolute minimum and maximum.
 *
 * @param <T> the number type of the values (Integer, Long, Double, Float, Short, Byte, BigDecimal)
 */
public class RangeSeekBar<T extends Number> extends View {

    private static final int THUMB_RADIUS_DP = 12;
    private static final int LINE_HEIGHT_DP = 4;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final T mAbsoluteMinValue;
    private final T mAbsoluteMaxValue;
    private final NumberType mNumberType;
    private final double mAbsoluteMinValuePrim;
    private final double mAbsoluteMaxValuePrim;
    private final float mThumbRadius;
    private final float mLineHeight;
    private final int mActiveColor;
    private final int mInactiveColor;

    /** normalized positions, 0..1 */
    private double mNormalizedMinValue = 0d;
    private double mNormalizedMaxValue = 1d;

    private Thumb mPressedThumb = null;
    private boolean mNotifyWhileDragging = false;
    private OnRangeSeekBarChangeListener<T> mListener;

    private enum Thumb {
        MIN, MAX
    }

    /**
     * @param absoluteMinValue the lowest value that can be selected
     * @param absoluteMaxValue the highest value that can be selected
     * @param context          the context
     */
    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
        super(context);
        mAbsoluteMinValue = absoluteMinValue;
        mAbsoluteMaxValue = absoluteMaxValue;
        mAbsoluteMinValuePrim = absoluteMinValue.doubleValue();
        mAbsoluteMaxValuePrim = absoluteMaxValue.doubleValue();
        mNumberType = NumberType.fromNumber(absoluteMinValue);
        mThumbRadius = Util.dpToPixel(THUMB_RADIUS_DP);
        mLineHeight = Util.dpToPixel(LINE_HEIGHT_DP);
        mActiveColor = Theme.GetColor.with(context).res(R.color.sliding_tab_item_font_color_checked).getColor();
        mInactiveColor = Theme.GetColor.with(context).res(R.color.sliding_tab_item_font_color_normal).getColor();
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public boolean isNotifyWhileDragging() {
        return mNotifyWhileDragging;
    }

    /**
     * @param flag true to tell the listener about every move while a thumb is dragged
     */
    public void setNotifyWhileDragging(boolean flag) {
        mNotifyWhileDragging = flag;
    }

    public T getAbsoluteMinValue() {
        return mAbsoluteMinValue;
    }

    public T getAbsoluteMaxValue() {
        return mAbsoluteMaxValue;
    }

    public T getSelectedMinValue() {
        return normalizedToValue(mNormalizedMinValue);
    }

    public void setSelectedMinValue(T value) {
        if (mAbsoluteMaxValuePrim - mAbsoluteMinValuePrim == 0) {
            setNormalizedMinValue(0d);
        } else {
            setNormalizedMinValue(valueToNormalized(value));
        }
    }

    public T getSelectedMaxValue() {
        return normalizedToValue(mNormalizedMaxValue);
    }

    public void setSelectedMaxValue(T value) {
        if (mAbsoluteMaxValuePrim - mAbsoluteMinValuePrim == 0) {
            setNormalizedMaxValue(1d);
        } else {
            setNormalizedMaxValue(valueToNormalized(value));
        }
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mPressedThumb = evalPressedThumb(event.getX());
                if (mPressedThumb == null) {
                    return super.onTouchEvent(event);
                }
                setPressed(true);
                invalidate();
                trackTouchEvent(event);
                attemptClaimDrag();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mPressedThumb != null) {
                    trackTouchEvent(event);
                    if (mNotifyWhileDragging && mListener != null) {
                        mListener.rangeSeekBarValuesChanged(getSelectedMinValue(), getSelectedMaxValue(), true);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mPressedThumb != null) {
                    trackTouchEvent(event);
                    setPressed(false);
                    mPressedThumb = null;
                    invalidate();
                    if (mListener != null) {
                        mListener.rangeSeekBarValuesChanged(getSelectedMinValue(), getSelectedMaxValue(), false);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mPressedThumb != null) {
                    setPressed(false);
                    mPressedThumb = null;
                    invalidate();
                    if (mListener != null) {
                        mListener.rangeSeekBarValuesChanged(getSelectedMinValue(), getSelectedMaxValue(), false);
                    }
                }
                break;
        }
        return true;
    }

    private void trackTouchEvent(MotionEvent event) {
        final double value = screenToNormalized(event.getX());
        if (Thumb.MIN.equals(mPressedThumb)) {
            setNormalizedMinValue(value);
        } else if (Thumb.MAX.equals(mPressedThumb)) {
            setNormalizedMaxValue(value);
        }
    }

    private void attemptClaimDrag() {
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 200;
        if (MeasureSpec.UNSPECIFIED != MeasureSpec.getMode(widthMeasureSpec)) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }
        int height = (int) (2 * mThumbRadius) + getPaddingTop() + getPaddingBottom();
        if (MeasureSpec.UNSPECIFIED != MeasureSpec.getMode(heightMeasureSpec)) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final float centerY = getHeight() * 0.5f;

        // the whole line
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mInactiveColor);
        RectF rect = new RectF(mThumbRadius, centerY - mLineHeight / 2, getWidth() - mThumbRadius,
                centerY + mLineHeight / 2);
        canvas.drawRect(rect, mPaint);

        // the selected range
        rect.left = normalizedToScreen(mNormalizedMinValue);
        rect.right = normalizedToScreen(mNormalizedMaxValue);
        mPaint.setColor(mActiveColor);
        canvas.drawRect(rect, mPaint);

        drawThumb(canvas, normalizedToScreen(mNormalizedMinValue), centerY, Thumb.MIN.equals(mPressedThumb));
        drawThumb(canvas, normalizedToScreen(mNormalizedMaxValue), centerY, Thumb.MAX.equals(mPressedThumb));
    }

    private void drawThumb(Canvas canvas, float screenCoord, float centerY, boolean pressed) {
        mPaint.setColor(mActiveColor);
        mPaint.setAlpha(pressed ? 255 : 200);
        canvas.drawCircle(screenCoord, centerY, pressed ? mThumbRadius : mThumbRadius * 0.8f, mPaint);
        mPaint.setAlpha(255);
    }

    private Thumb evalPressedThumb(float touchX) {
        boolean minThumbPressed = isInThumbRange(touchX, mNormalizedMinValue);
        boolean maxThumbPressed = isInThumbRange(touchX, mNormalizedMaxValue);
        if (minThumbPressed && maxThumbPressed) {
            // both thumbs under the finger: take the one that can move towards the touch
            return (touchX / getWidth() > 0.5f) ? Thumb.MIN : Thumb.MAX;
        } else if (minThumbPressed) {
            return Thumb.MIN;
        } else if (maxThumbPressed) {
            return Thumb.MAX;
        }
        return null;
    }

    private boolean isInThumbRange(float touchX, double normalizedThumbValue) {
        return Math.abs(touchX - normalizedToScreen(normalizedThumbValue)) <= mThumbRadius * 1.5f;
    }

    private void setNormalizedMinValue(double value) {
        mNormalizedMinValue = Math.max(0d, Math.min(1d, Math.min(value, mNormalizedMaxValue)));
        invalidate();
    }

    private void setNormalizedMaxValue(double value) {
        mNormalizedMaxValue = Math.max(0d, Math.min(1d, Math.max(value, mNormalizedMinValue)));
        invalidate();
    }

    @SuppressWarnings("unchecked")
    private T normalizedToValue(double normalized) {
        return (T) mNumberType.toNumber(mAbsoluteMinValuePrim + normalized * (mAbsoluteMaxValuePrim - mAbsoluteMinValuePrim));
    }

    private double valueToNormalized(T value) {
        if (0 == mAbsoluteMaxValuePrim - mAbsoluteMinValuePrim) {
            return 0d;
        }
        return (value.doubleValue() - mAbsoluteMinValuePrim) / (mAbsoluteMaxValuePrim - mAbsoluteMinValuePrim);
    }

    private float normalizedToScreen(double normalizedCoord) {
        return (float) (mThumbRadius + normalizedCoord * (getWidth() - 2 * mThumbRadius));
    }

    private double screenToNormalized(float screenCoord) {
        int width = getWidth();
        if (width <= 2 * mThumbRadius) {
            return 0d;
        }
        double result = (screenCoord - mThumbRadius) / (width - 2 * mThumbRadius);
        return Math.min(1d, Math.max(0d, result));
    }

    /**
     * Told when the selected range changes.
     */
    public interface OnRangeSeekBarChangeListener<T> {
        /**
         * @param minValue    the selected minimum
         * @param maxValue    the selected maximum
         * @param stillMoving true while a thumb is still dragged
         */
        void rangeSeekBarValuesChanged(T minValue, T maxValue, boolean stillMoving);
    }

    private enum NumberType {
        LONG, DOUBLE, INTEGER, FLOAT, SHORT, BYTE, BIG_DECIMAL;

        static <E extends Number> NumberType fromNumber(E value) {
            if (value instanceof Long) {
                return LONG;
            }
            if (value instanceof Double) {
                return DOUBLE;
            }
            if (value instanceof Integer) {
                return INTEGER;
            }
            if (value instanceof Float) {
                return FLOAT;
            }
            if (value instanceof Short) {
                return SHORT;
            }
            if (value instanceof Byte) {
                return BYTE;
            }
            if (value instanceof BigDecimal) {
                return BIG_DECIMAL;
            }
            throw new IllegalArgumentException("Number class '" + value.getClass().getName() + "' is not supported");
        }

        Number toNumber(double value) {
            switch (this) {
                case LONG:
                    return Math.round(value);
                case DOUBLE:
                    return value;
                case INTEGER:
                    return (int) Math.round(value);
                case FLOAT:
                    return (float) value;
                case SHORT:
                    return (short) Math.round(value);
                case BYTE:
                    return (byte) Math.round(value);
                case BIG_DECIMAL:
                    return BigDecimal.valueOf(value);
            }
            throw new InstantiationError("can't convert " + this + " to a Number object");
        }
    }
}
