// Stand-in for Google Play services maps (com.google.android.gms.maps), which Maven Central does not serve: a plain map that keeps its markers, overlays, camera and listeners and draws nothing.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * View that holds a GoogleMap (made in onCreate) and tells it its size; it draws nothing.
 */
public class MapView extends FrameLayout {

    GoogleMap mMap;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onCreate(Bundle savedInstanceState) {
        if (mMap == null) {
            mMap = new GoogleMap();
            setMapSize(getWidth(), getHeight());
        }
    }

    public GoogleMap getMap() {
        return mMap;
    }

    /**
     * Nothing is drawn, so there is nothing to resume.
     */
    public void onResume() {
    }

    /**
     * Nothing is drawn, so there is nothing to pause.
     */
    public void onPause() {
    }

    public void onDestroy() {
        if (mMap != null) {
            mMap.clear();
        }
    }

    /**
     * The map keeps no caches to trim.
     */
    public void onLowMemory() {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setMapSize(w, h);
    }

    private void setMapSize(int widthPx, int heightPx) {
        if (mMap != null) {
            float density = getResources().getDisplayMetrics().density;
            mMap.mWidthDp = Math.round(widthPx / density);
            mMap.mHeightDp = Math.round(heightPx / density);
        }
    }
}
