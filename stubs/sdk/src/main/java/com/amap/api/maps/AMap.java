// Stand-in for the AMap 3D map SDK (com.amap.api:3dmap), whose renderer is served only as Android natives:
// the map of a TextureMapView. With no renderer nothing is drawn and the map never finishes loading,
// so OnMapLoadedListener is never called; a screenshot asked for anyway comes back empty.
package com.amap.api.maps;

import android.graphics.Bitmap;

import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.model.TextOptions;

public final class AMap {

    public static final int MAP_TYPE_NORMAL = 1;

    private final UiSettings uiSettings = new UiSettings();
    private final Projection projection = new Projection();
    private boolean myLocationEnabled;
    private int mapType = MAP_TYPE_NORMAL;

    AMap() {
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    public final Projection getProjection() {
        return projection;
    }

    public final boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public final void setMyLocationEnabled(boolean enabled) {
        this.myLocationEnabled = enabled;
    }

    public final int getMapType() {
        return mapType;
    }

    public final void setMapType(int mapType) {
        this.mapType = mapType;
    }

    public final void showIndoorMap(boolean enabled) {
    }

    public final void showBuildings(boolean enabled) {
    }

    /** Nothing is drawn, so there are no overlays to remove. */
    public final void clear() {
    }

    /** The line is not drawn. */
    public final void addPolyline(PolylineOptions options) {
    }

    /** The marker is not drawn. */
    public final void addMarker(MarkerOptions options) {
    }

    /** The text is not drawn. */
    public final void addText(TextOptions options) {
    }

    /** There is no camera to move. */
    public final void moveCamera(CameraUpdate update) {
    }

    /** The map never loads, so the listener is never called. */
    public final void setOnMapLoadedListener(OnMapLoadedListener listener) {
    }

    /** Nothing was drawn, so the screenshot comes back at once with no bitmap and status 0. */
    public final void getMapScreenShot(OnMapScreenShotListener listener) {
        listener.onMapScreenShot(null, 0);
    }

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public interface OnMapScreenShotListener {
        void onMapScreenShot(Bitmap bitmap);

        void onMapScreenShot(Bitmap bitmap, int status);
    }
}
