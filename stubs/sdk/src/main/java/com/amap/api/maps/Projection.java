// Stand-in for the AMap 3D map SDK (com.amap.api:3dmap), whose renderer is served only as Android natives:
// the projection between map coordinates and the view's pixels.
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.LatLng;

public class Projection {

    Projection() {
    }

    /** No map is laid out, so no coordinate has a place on the screen: always null. */
    public Point toScreenLocation(LatLng latLng) {
        return null;
    }
}
