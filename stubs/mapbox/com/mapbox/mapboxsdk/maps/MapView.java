// Stands in for the Mapbox Maps SDK for Android (com.mapbox.mapboxsdk), whose map runs in native code.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The map's view. It draws a placeholder (a plain background with a grid) instead of map tiles,
 * and turns a single tap into a map click.
 */
public class MapView extends FrameLayout {

    static final int BACKGROUND_COLOR = Color.rgb(0xE4, 0xEB, 0xD8);
    private static final int GRID_COLOR = Color.rgb(0xC8, 0xD2, 0xBC);
    private static final float GRID_SPACING_DP = 48f;

    private final MapboxMap mapboxMap = new MapboxMap(this);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint gridPaint = new Paint();
    private final GestureDetector gestureDetector;

    public MapView(@NonNull Context context) {
        this(context, null);
    }

    public MapView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        gridPaint.setColor(GRID_COLOR);
        gridPaint.setStrokeWidth(getResources().getDisplayMetrics().density);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return mapboxMap.dispatchClick(new PointF(e.getX(), e.getY()));
            }

            @Override
            public void onLongPress(MotionEvent e) {
                mapboxMap.dispatchLongClick(new PointF(e.getX(), e.getY()));
            }
        });
    }

    /**
     * The map is handed over on the main thread, after the current message.
     */
    public void getMapAsync(@NonNull OnMapReadyCallback callback) {
        handler.post(() -> callback.onMapReady(mapboxMap));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(BACKGROUND_COLOR);
        float spacing = GRID_SPACING_DP * getResources().getDisplayMetrics().density;
        for (float x = spacing; x < getWidth(); x += spacing) {
            canvas.drawLine(x, 0, x, getHeight(), gridPaint);
        }
        for (float y = spacing; y < getHeight(); y += spacing) {
            canvas.drawLine(0, y, getWidth(), y, gridPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
