// Stand-in for the AMap 3D map SDK (com.amap.api:3dmap), whose renderer is served only as Android natives:
// a camera move, made by CameraUpdateFactory.
package com.amap.api.maps;

public final class CameraUpdate {

    CameraUpdate() {
    }
}
