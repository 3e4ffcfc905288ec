// Stand-in for the AMap 3D map SDK (com.amap.api:3dmap), whose renderer is served only as Android natives:
// how a text label on the map is drawn.
package com.amap.api.maps.model;

public final class TextOptions {

    private LatLng position;
    private String text;
    private int fontSize;
    private int fontColor;
    private int backgroundColor;

    public final TextOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public final TextOptions text(String text) {
        this.text = text;
        return this;
    }

    public final TextOptions fontSize(int fontSize) {
        this.fontSize = fontSize;
        return this;
    }

    public final TextOptions fontColor(int fontColor) {
        this.fontColor = fontColor;
        return this;
    }

    public final TextOptions backgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }
}
