// Stand-in for Google Maps' circle: center and a changeable radius in metres.
package com.google.android.gms.maps.model;

public final class Circle {
    private final LatLng center;
    private double radius;

    /**
     * Drops stroke and fill, unlike real circles.
     */
    public Circle(CircleOptions options) {
        center = options.getCenter();
        radius = options.getRadius();
    }

    public LatLng getCenter() {
        return center;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public double getRadius() {
        return radius;
    }
}
