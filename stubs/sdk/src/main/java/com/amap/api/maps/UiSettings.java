// Stand-in for the AMap 3D map SDK (com.amap.api:3dmap), whose renderer is served only as Android natives:
// the controls and gestures of a map.
package com.amap.api.maps;

public final class UiSettings {

    private boolean zoomControlsEnabled = true;
    private boolean compassEnabled;
    private boolean scaleControlsEnabled;
    private boolean rotateGesturesEnabled = true;
    private boolean tiltGesturesEnabled = true;
    private boolean scrollGesturesEnabled = true;
    private boolean zoomGesturesEnabled = true;
    private int logoBottomMargin;

    UiSettings() {
    }

    public final boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }

    public final void setZoomControlsEnabled(boolean enabled) {
        this.zoomControlsEnabled = enabled;
    }

    public final boolean isCompassEnabled() {
        return compassEnabled;
    }

    public final void setCompassEnabled(boolean enabled) {
        this.compassEnabled = enabled;
    }

    public final boolean isScaleControlsEnabled() {
        return scaleControlsEnabled;
    }

    public final void setScaleControlsEnabled(boolean enabled) {
        this.scaleControlsEnabled = enabled;
    }

    public final boolean isRotateGesturesEnabled() {
        return rotateGesturesEnabled;
    }

    public final void setRotateGesturesEnabled(boolean enabled) {
        this.rotateGesturesEnabled = enabled;
    }

    public final boolean isTiltGesturesEnabled() {
        return tiltGesturesEnabled;
    }

    public final void setTiltGesturesEnabled(boolean enabled) {
        this.tiltGesturesEnabled = enabled;
    }

    public final boolean isScrollGesturesEnabled() {
        return scrollGesturesEnabled;
    }

    public final void setScrollGesturesEnabled(boolean enabled) {
        this.scrollGesturesEnabled = enabled;
    }

    public final boolean isZoomGesturesEnabled() {
        return zoomGesturesEnabled;
    }

    public final void setZoomGesturesEnabled(boolean enabled) {
        this.zoomGesturesEnabled = enabled;
    }

    /**
     * The margin is only stored in this stub and never read back, unlike the AMap SDK, which moves
     * the map logo up by this margin.
     */
    public final void setLogoBottomMargin(int margin) {
        this.logoBottomMargin = margin;
    }
}
