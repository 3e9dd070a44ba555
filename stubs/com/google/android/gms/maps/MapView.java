/*
 * Stand-in for Google Play services' MapView, written for this project (Robolectric has no Play
 * services).
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

/**
 * A view holding one GoogleMap. It has no tiles: it draws the map's lines, its visible markers as
 * dots and the my-location dot, placed by the camera on a plain background.
 */
public class MapView extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private GoogleMap map;
    /** The map's first camera: the layout's cameraTargetLat, cameraTargetLng and cameraZoom. */
    private CameraPosition firstCamera = new CameraPosition(new LatLng(0, 0), CameraUpdate.MIN_ZOOM, 0, 0);

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readFirstCamera(attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readFirstCamera(attrs);
    }

    private void readFirstCamera(AttributeSet attrs) {
        firstCamera = new CameraPosition(new LatLng(layoutValue(attrs, "cameraTargetLat", 0),
                layoutValue(attrs, "cameraTargetLng", 0)),
                layoutValue(attrs, "cameraZoom", CameraUpdate.MIN_ZOOM), 0, 0);
    }

    /** A float attribute of the app's own (declared in its res/values), or the fallback. */
    private float layoutValue(AttributeSet attrs, String name, float fallback) {
        int id = getResources().getIdentifier(name, "attr", getContext().getPackageName());
        if (id == 0) {
            return fallback;
        }
        TypedArray values = getContext().obtainStyledAttributes(attrs, new int[]{id});
        float value = values.getFloat(0, fallback);
        values.recycle();
        return value;
    }

    /**
     * Empty in this stub, as are the other lifecycle calls below, so nothing is created, resumed,
     * paused, freed or saved. The real MapView needs these calls forwarded from its host to run
     * its map.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    /** Hands the map to the callback in a later main-thread message. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        if (map == null) {
            map = new GoogleMap(this, firstCamera);
        }
        final GoogleMap ready = map;
        handler.post(() -> {
            callback.onMapReady(ready);
            ready.onReadyDelivered();
        });
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.drawColor(0xffe8e4da);
        if (map != null) {
            drawMap(canvas);
        }
        super.dispatchDraw(canvas);
    }

    private void drawMap(Canvas canvas) {
        CameraPosition camera = map.getCameraPosition();
        float density = getResources().getDisplayMetrics().density;
        double world = CameraUpdate.worldSize(camera.zoom, density);
        double left = CameraUpdate.x(camera.target.longitude) * world - getWidth() / 2.0;
        double top = CameraUpdate.y(camera.target.latitude) * world - getHeight() / 2.0;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        for (Polyline line : map.polylines) {
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth());
            LatLng previous = null;
            for (LatLng point : line.getPoints()) {
                if (previous != null) {
                    canvas.drawLine(
                            (float) (CameraUpdate.x(previous.longitude) * world - left),
                            (float) (CameraUpdate.y(previous.latitude) * world - top),
                            (float) (CameraUpdate.x(point.longitude) * world - left),
                            (float) (CameraUpdate.y(point.latitude) * world - top),
                            paint);
                }
                previous = point;
            }
        }
        paint.setStyle(Paint.Style.FILL);
        for (Marker marker : map.markers) {
            if (!marker.isVisible()) {
                continue;
            }
            BitmapDescriptor icon = marker.getIcon();
            float hue = icon == null ? 0f : icon.getHue();
            int alpha = Math.round(marker.getAlpha() * 255);
            paint.setColor(hue < 0 ? Color.argb(alpha, 60, 60, 60)
                    : Color.HSVToColor(alpha, new float[]{hue, 1f, 0.9f}));
            LatLng position = marker.getPosition();
            canvas.drawCircle(
                    (float) (CameraUpdate.x(position.longitude) * world - left),
                    (float) (CameraUpdate.y(position.latitude) * world - top),
                    6 * density, paint);
        }
        if (map.isMyLocationEnabled() && map.myLocation != null) {
            paint.setColor(0xff2979ff);
            canvas.drawCircle(
                    (float) (CameraUpdate.x(map.myLocation.getLongitude()) * world - left),
                    (float) (CameraUpdate.y(map.myLocation.getLatitude()) * world - top),
                    7 * density, paint);
        }
    }
}
