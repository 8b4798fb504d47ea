// Stand-in for Google Maps (renderer needs Play services): markers, circles, camera in memory.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Accepts calls from any thread; the real map throws when used off the main thread.
 */
public class GoogleMap {
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private OnMapClickListener clickListener;
    private CameraUpdate lastCameraUpdate;

    GoogleMap() {
    }

    /** For both map fragments: hands this map to the callback later, on the main looper. */
    void postReady(OnMapReadyCallback callback) {
        post(() -> callback.onMapReady(this));
    }

    public void clear() {
        markers.clear();
        circles.clear();
    }

    /** Nothing to do: the stand-in draws no location dot. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    /** Loaded at once; the callback runs later, on the main looper. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        if (callback != null) {
            post(callback::onMapLoaded);
        }
    }

    public void moveCamera(CameraUpdate update) {
        // Only records the update; the real map moves its camera.
        lastCameraUpdate = update;
    }

    public void animateCamera(CameraUpdate update) {
        // Takes effect at once with no animation, unlike the real map.
        lastCameraUpdate = update;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition());
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        circles.add(circle);
        return circle;
    }

    /** Stand-in only: markers added since the last clear(). */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /** Stand-in only: circles added since the last clear(). */
    public List<Circle> getCircles() {
        return new ArrayList<>(circles);
    }

    /** Stand-in only: the last update given to moveCamera or animateCamera, or null. */
    public CameraUpdate getLastCameraUpdate() {
        return lastCameraUpdate;
    }

    /** Stand-in only: the way a tap reaches the map (and its click listener). */
    public void performClick(LatLng point) {
        if (clickListener != null) {
            clickListener.onMapClick(point);
        }
    }

    private static void post(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }
}
