/*
 * Stand-in for MapLibre's MapLibreMap (stubs/maplibre): holds the style, the camera that the
 * projection works from, and the listeners the screens add; nothing is drawn. Written in Java, as
 * the library is, so that Kotlin callers may read the style both as map.style and map.getStyle().
 */
package org.maplibre.android.maps;

import android.graphics.PointF;
import android.graphics.RectF;
import java.util.ArrayList;
import java.util.List;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdate;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.geojson.Feature;

public class MapLibreMap {
    public interface OnMapClickListener {
        boolean onMapClick(LatLng point);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    private final UiSettings uiSettings = new UiSettings();
    private final Projection projection = new Projection(this);
    private final List<OnMapClickListener> clickListeners = new ArrayList<>();
    private final List<OnCameraIdleListener> idleListeners = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(-25.0, 134.0), 4.0, 0.0, 0.0);
    private Style style;
    private int width = 1080;
    private int height = 1920;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Style getStyle() {
        return style;
    }

    public void getStyle(Style.OnStyleLoaded callback) {
        if (style != null) callback.onStyleLoaded(style);
    }

    /** Loads a style by its URI (asset://, https://); the new style starts with no sources or layers of its own. */
    public void setStyle(String uri, Style.OnStyleLoaded callback) {
        style = new Style(uri);
        if (callback != null) callback.onStyleLoaded(style);
    }

    public void setStyle(String uri) {
        setStyle(uri, null);
    }

    public void setStyle(Style.Builder builder, Style.OnStyleLoaded callback) {
        setStyle(builder.getUri(), callback);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return projection;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setCameraPosition(CameraPosition position) {
        moveCamera(map -> position);
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.getCameraPosition(this);
        for (OnCameraIdleListener listener : new ArrayList<>(idleListeners)) listener.onCameraIdle();
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void animateCamera(CameraUpdate update, int durationMs) {
        moveCamera(update);
    }

    public void addOnMapClickListener(OnMapClickListener listener) {
        clickListeners.add(listener);
    }

    public void addOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListeners.add(listener);
    }

    /** A tap on the map: the click listeners are asked in order until one consumes it. */
    public boolean performClick(LatLng point) {
        for (OnMapClickListener listener : new ArrayList<>(clickListeners)) {
            if (listener.onMapClick(point)) return true;
        }
        return false;
    }

    public List<Feature> queryRenderedFeatures(PointF point, String... layerIds) {
        return queryRenderedFeatures(new RectF(point.x, point.y, point.x, point.y), layerIds);
    }

    /** The point features of the named visible layers whose screen position falls in the box, top layer first. */
    public List<Feature> queryRenderedFeatures(RectF box, String... layerIds) {
        List<Feature> hits = new ArrayList<>();
        if (style == null) return hits;
        List<org.maplibre.android.style.layers.Layer> layers = new ArrayList<>(style.getLayers());
        java.util.Collections.reverse(layers);
        for (org.maplibre.android.style.layers.Layer layer : layers) {
            if (layerIds.length > 0 && !java.util.Arrays.asList(layerIds).contains(layer.getId())) continue;
            if ("none".equals(layer.getProperties().get("visibility"))) continue;
            for (Feature feature : style.featuresOf(layer.getSourceId())) {
                if (!(feature.geometry() instanceof org.maplibre.geojson.Point)) continue;
                org.maplibre.geojson.Point p = (org.maplibre.geojson.Point) feature.geometry();
                PointF screen = projection.toScreenLocation(new LatLng(p.latitude(), p.longitude()));
                if (screen.x >= box.left && screen.x <= box.right && screen.y >= box.top && screen.y <= box.bottom) {
                    hits.add(feature);
                }
            }
        }
        return hits;
    }

    /** The size of the view the map fills, in pixels. */
    public void setViewSize(int width, int height) {
        if (width > 0 && height > 0) {
            this.width = width;
            this.height = height;
        }
    }
}
