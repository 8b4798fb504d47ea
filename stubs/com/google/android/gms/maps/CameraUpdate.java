// Stand-in for Google Maps' camera update: either a target with zoom, or bounds with padding.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * The real class is opaque; these getters exist only in this stub.
 */
public class CameraUpdate {
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** Null for a bounds update. */
    public LatLng getTarget() {
        return target;
    }

    /** 0 for a bounds update. */
    public float getZoom() {
        return zoom;
    }

    /** Null for a target update. */
    public LatLngBounds getBounds() {
        return bounds;
    }

    public int getPadding() {
        return padding;
    }
}
