/*
 * Shows the map with a planned tour drawn over it, and turns taps, long presses, drags and
 * location fixes into calls on the hosting activity when it implements MapListener. In
 * onViewCreated the fragment takes the activity's tour planner view model, adds a PlanLayer over
 * the map view, and redraws that layer whenever the model's points, segments or selection change.
 * onMapReady then gives the layer the map's projection, so hit tests and drawing can convert
 * between coordinates and pixels. Location updates run between onStart and onStop and fill
 * lastLocation, which the camera follows while trackingMode is FOLLOW. The fullscreen mode is kept
 * across recreation, and padding that the activity sets early is applied again once the map
 * exists.
 */
package com.zendelix.showcase.map;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.objects.geojson.edit.Segment;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.thueringerwald.R;

import java.util.List;

import app.crop.TourPlannerMapViewModel;

import navigation.MapLayoutOptions;

/**
 * The app's map. Its activity receives the map's events as {@link MapListener} and lays out the
 * screen around it as {@link MapUiListener}.
 */
public class MapFragment extends MapBoxFragment {

    /**
     * Minimum time between updates requested from each provider in onStart; the minimum distance
     * passed with it is zero, so only time limits the updates.
     */
    private static final long LOCATION_INTERVAL_MS = 1000L;
    /**
     * Bundle key under which onSaveInstanceState stores the mode's enum name and onCreate reads it
     * back.
     */
    private static final String STATE_MAP_MODE = "map_mode";

    /**
     * Starts windowed; toggleFullscreen flips it and onCreate restores the saved value.
     */
    private MapMode mapMode = MapMode.FULLSCREEN_DISABLED;
    /**
     * Only onInteraction changes it, and only to FOLLOW, so once the camera follows it keeps
     * following for the life of the fragment.
     */
    private TrackingMode trackingMode = TrackingMode.NONE;

    /**
     * Kept with layoutOptions so the private applyPadding can apply them again in onMapReady when
     * they arrive before the map is ready.
     */
    @Nullable
    private MapPadding padding;
    @Nullable
    private MapLayoutOptions layoutOptions;

    /**
     * Non-null only between an onStart with permission and the next onStop, which tells onStop
     * whether there are updates to remove.
     */
    @Nullable
    private LocationManager locationManager;
    /**
     * Newest fix from any provider, with no comparison of accuracy or age, so a network fix can
     * replace a GPS fix.
     */
    @Nullable
    private Location lastLocation;
    /**
     * One listener object for every provider, held in a field so removeUpdates in onStop gets the
     * same object that was registered.
     */
    private final LocationListener locationListener = this::onDeviceLocationChanged;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fullscreen mode survives recreation, and with it the hidden bottom bar
        if (savedInstanceState != null) {
            // getString falls back to the current mode's name, so a bundle without the key keeps
            // FULLSCREEN_DISABLED; a stored name that matches no constant makes valueOf throw.
            mapMode = MapMode.valueOf(savedInstanceState.getString(STATE_MAP_MODE, mapMode.name()));
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_MAP_MODE, mapMode.name());
    }

    /**
     * onMapReady uses this without a null check and so relies on onViewCreated having run first.
     */
    @Nullable
    private PlanLayer planLayer;
    @Nullable
    private TourPlannerMapViewModel planModel;
    /**
     * Last selection the observer in onViewCreated has seen; a repeated emission of the same
     * object opens no second card.
     */
    @Nullable
    private OoiSnippet shownSelection;
    /**
     * Point under the finger at ACTION_DOWN; cleared at ACTION_UP or when the listener refuses the
     * drag.
     */
    @Nullable
    private OoiSnippet draggedSnippet;
    /**
     * Down position while a drag is still pending; set to null once the touch slop is crossed,
     * which is how ACTION_MOVE and ACTION_UP tell a started drag from a pending one.
     */
    @Nullable
    private PointF dragStart;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The planned tour is drawn over the map and redrawn when it changes
        TourPlannerMapViewModel model = new ViewModelProvider(requireActivity()).get(TourPlannerMapViewModel.class);
        planModel = model;
        // The layer draws the base class's markers as red dots along with the tour.
        PlanLayer layer = new PlanLayer(requireContext(), model, markers());
        planLayer = layer;
        ViewGroup mapView = view.findViewById(R.id.map_view);
        // Filling the map view puts the layer's pixel origin on the map view's origin, so
        // projection screen locations can be used directly for drawing and hit tests.
        mapView.addView(layer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Returning false from onMapTouched lets the map view handle the event itself, so only an
        // ongoing drag is withheld from the map.
        mapView.setOnTouchListener(this::onMapTouched);
        // Observers are bound to the view lifecycle and stop with the view; invalidate only
        // schedules onDraw, which reads the model's values at that time.
        model.snippets().observe(getViewLifecycleOwner(), value -> layer.invalidate());
        model.segments().observe(getViewLifecycleOwner(), value -> layer.invalidate());
        // A point selected on the map, by a tap or by the screen, opens its card
        model.selection().observe(getViewLifecycleOwner(), selected -> {
            layer.invalidate();
            MapListener listener = mapListener();
            // Identity comparison: the card opens only when the selection becomes a different
            // non-null object, so when the view is recreated and the same selection is delivered
            // again, no second card opens.
            if (selected != null && selected != shownSelection && listener != null) {
                listener.onSnippetClicked(this, selected);
            }
            // Updated even without a listener, so a selection seen then is not replayed when a
            // listener appears.
            shownSelection = selected;
        });
        // The activity may still be inflating its layout: ask for the layout after that
        view.post(() -> {
            MapUiListener uiListener = mapUiListener();
            // Skips the call when the view was destroyed or replaced before the posted runnable
            // ran.
            if (getView() == view && uiListener != null) {
                uiListener.updateMapLayout();
            }
        });
    }

    @Override
    protected void onMapReady(@NonNull MapboxMap map) {
        super.onMapReady(map);
        // Until this projection is set the layer draws no tour and snippetAt and segmentAt find
        // nothing.
        planLayer.setProjection(map.getProjection());
        // A tap on a point of the planned tour, else on one of its segments, else on the map
        map.addOnMapClickListener(point -> {
            MapListener listener = mapListener();
            PointF screen = map.getProjection().toScreenLocation(point);
            OoiSnippet snippet = planLayer.snippetAt(screen.x, screen.y);
            Segment segment = planLayer.segmentAt(screen.x, screen.y);
            // Both hits are computed first, so a point wins over a segment under the same tap;
            // without a listener nothing is selected either and false leaves the click to the map.
            if (listener == null) {
                return false;
            } else if (snippet != null) {
                // Selection goes through the model, and the selection observer in onViewCreated
                // then opens the card through onSnippetClicked.
                planModel.selectSnippet(snippet);
            } else if (segment != null) {
                listener.onSegmentClicked(this, segment, point);
            } else {
                // The listener's answer decides whether the click counts as consumed.
                return listener.onMapClick(this, point);
            }
            return true;
        });
        map.addOnMapLongClickListener(point -> {
            MapListener listener = mapListener();
            PointF screen = map.getProjection().toScreenLocation(point);
            // Long presses only reach segments; one on a point or on bare map returns false.
            Segment segment = planLayer.segmentAt(screen.x, screen.y);
            if (listener != null && segment != null) {
                listener.onSegmentLongClicked(this, segment, point);
                return true;
            }
            return false;
        });
        // Applies padding that arrived through applyPadding(MapPadding, MapLayoutOptions) before
        // the map existed.
        applyPadding();
        // Centres on a fix that arrived before the map was ready.
        if (trackingMode == TrackingMode.FOLLOW && lastLocation != null) {
            moveCamera(lastLocation);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Without either location permission nothing is requested and locationManager stays null,
        // so onStop has nothing to remove.
        if (!hasLocationPermission()) {
            return;
        }
        // Satellites need the fine permission
        boolean fine = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        locationManager = (LocationManager) requireContext().getSystemService(Context.LOCATION_SERVICE);
        // Each provider except the passive one is requested, and GPS only with the fine
        // permission; with coarse permission alone, only the providers other than GPS and passive
        // deliver fixes.
        for (String provider : locationManager.getAllProviders()) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider) && (fine || !LocationManager.GPS_PROVIDER.equals(provider))) {
                // Callbacks run on the main looper, so onDeviceLocationChanged can touch the map
                // and views directly.
                locationManager.requestLocationUpdates(provider, LOCATION_INTERVAL_MS, 0f, locationListener, Looper.getMainLooper());
            }
        }
    }

    @Override
    public void onStop() {
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
            // Clearing the field stops a second onStop from removing updates again; onStart
            // fetches the manager anew.
            locationManager = null;
        }
        super.onStop();
    }

    /**
     * A point of the planned tour is dragged once the finger moves away from it, if the listener
     * allows; it is dropped where the finger is lifted. Other touches go on to the map.
     */
    private boolean onMapTouched(View mapView, MotionEvent event) {
        MapboxMap map = getMapboxMap();
        MapListener listener = mapListener();
        // Without a map, listener or layer no drag can start, and false hands every event to the
        // map.
        if (map == null || listener == null || planLayer == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The down event always goes on to the map, so a tap or pan still works when the
                // finger never moves far enough.
                draggedSnippet = planLayer.snippetAt(event.getX(), event.getY());
                dragStart = draggedSnippet != null ? new PointF(event.getX(), event.getY()) : null;
                return false;
            case MotionEvent.ACTION_MOVE:
                // The drag starts on the first move farther than the touch slop from the down
                // point; with a slop of 24 px, a move to 20 px away keeps it pending and one to 30
                // px starts it.
                if (draggedSnippet != null && dragStart != null
                        && Math.hypot(event.getX() - dragStart.x, event.getY() - dragStart.y) > ViewConfiguration.get(mapView.getContext()).getScaledTouchSlop()) {
                    // The origin is the down position converted to coordinates, not the point's
                    // stored location.
                    LatLng origin = map.getProjection().fromScreenLocation(dragStart);
                    // Clearing dragStart marks the drag as started whatever the listener answers,
                    // so later moves do not call onSnippetTouched again.
                    dragStart = null;
                    // When the listener declines, the point is forgotten and the rest of the
                    // gesture goes to the map.
                    if (!listener.onSnippetTouched(this, draggedSnippet, origin)) {
                        draggedSnippet = null;
                        return false;
                    }
                    // The map stops reading this gesture as a tap or a long press
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    // Handing the event to onTouchEvent directly, not through dispatch, keeps this
                    // touch listener from seeing the cancel.
                    mapView.onTouchEvent(cancel);
                    // The copy from obtain is recycled here; the original event still belongs to
                    // the caller.
                    cancel.recycle();
                }
                // True only while a drag has started, so the map gets no moves during a drag;
                // moves while the drag is pending still reach it.
                return draggedSnippet != null && dragStart == null;
            case MotionEvent.ACTION_UP:
                // Only a started drag drops; when the finger lifts before the slop is crossed,
                // dragStart is still set and the up goes on to the map's click listener.
                OoiSnippet dropped = dragStart == null ? draggedSnippet : null;
                draggedSnippet = null;
                if (dropped != null && dropped.getPoint() != null) {
                    // The drop's origin is the point's stored location, unlike the origin given to
                    // onSnippetTouched, which is the down position.
                    LatLng origin = new LatLng(dropped.getPoint().getLatitude(), dropped.getPoint().getLongitude());
                    // Target is the up position converted through the current projection.
                    listener.onSnippetDropped(this, dropped, origin, map.getProjection().fromScreenLocation(new PointF(event.getX(), event.getY())));
                    return true;
                }
                // A started drag of a point without a location ends with no drop, and the up goes
                // to the map.
                return false;
            // Other actions, including ACTION_CANCEL, leave draggedSnippet and dragStart as they
            // are; the next ACTION_DOWN overwrites both.
            default:
                return false;
        }
    }

    public boolean isFullscreen() {
        return mapMode == MapMode.FULLSCREEN_ENABLED;
    }

    public void toggleFullscreen() {
        // The listener is told of the new mode; nothing here changes the layout itself.
        mapMode = isFullscreen() ? MapMode.FULLSCREEN_DISABLED : MapMode.FULLSCREEN_ENABLED;
        MapListener listener = mapListener();
        if (listener != null) {
            listener.onMapModeChanged(this, mapMode);
        }
    }

    public void refreshMap() {
        MapboxMap map = getMapboxMap();
        if (map != null) {
            map.triggerRepaint();
        }
    }

    /**
     * Keeps the map's content clear of the padding and, while it shows, of the bottom bar.
     */
    public void applyPadding(@NonNull MapPadding mapPadding, @NonNull MapLayoutOptions options) {
        padding = mapPadding;
        layoutOptions = options;
        applyPadding();
    }

    private void applyPadding() {
        MapboxMap map = getMapboxMap();
        // Returns until the map and both values exist; whichever comes last calls this again.
        if (map == null || padding == null || layoutOptions == null) {
            return;
        }
        // With padding.bottom 48 and a visible bar 56 high the map gets a bottom padding of 104;
        // with the bar hidden it stays 48.
        int bottomBar = layoutOptions.isBottomBarVisible() ? layoutOptions.getToolbarHeight() : 0;
        map.setPadding(padding.left, padding.top, padding.right, padding.bottom + bottomBar);
    }

    /**
     * The camera follows the device location from now on, if the app may know it.
     */
    @Override
    protected void onInteraction() {
        // Following starts only with permission, since without it onStart requests no fixes.
        if (hasLocationPermission()) {
            setTrackingMode(TrackingMode.FOLLOW);
        }
    }

    private void setTrackingMode(TrackingMode mode) {
        // Setting the same mode again moves no camera and tells no listener.
        if (trackingMode == mode) {
            return;
        }
        trackingMode = mode;
        // Jumps to the last known fix at once instead of waiting for the next one.
        if (mode == TrackingMode.FOLLOW && lastLocation != null) {
            moveCamera(lastLocation);
        }
        MapListener listener = mapListener();
        if (listener != null) {
            listener.onTrackingModeChanged(this, mode);
        }
    }

    private void onDeviceLocationChanged(@NonNull Location location) {
        // Stored even while not following, so turning FOLLOW on or the map becoming ready can
        // centre on it.
        lastLocation = location;
        if (trackingMode == TrackingMode.FOLLOW) {
            moveCamera(location);
        }
        MapListener listener = mapListener();
        if (listener != null) {
            listener.onLocationChanged(this, location);
        }
    }

    private void moveCamera(Location location) {
        MapboxMap map = getMapboxMap();
        if (map != null) {
            // The builder starts from the current camera position, so zoom, tilt and bearing stay
            // and only the target changes.
            map.setCameraPosition(new CameraPosition.Builder(map.getCameraPosition())
                    .target(new LatLng(location.getLatitude(), location.getLongitude()))
                    .build());
        }
    }

    private boolean hasLocationPermission() {
        Context context = getContext();
        // Either permission is enough; a fragment without a context counts as lacking permission.
        return context != null && (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    @Nullable
    private MapListener mapListener() {
        FragmentActivity activity = getActivity();
        // The activity is the listener only if it implements the interface; otherwise callers here
        // treat the event as unhandled.
        return activity instanceof MapListener ? (MapListener) activity : null;
    }

    @Nullable
    private MapUiListener mapUiListener() {
        FragmentActivity activity = getActivity();
        return activity instanceof MapUiListener ? (MapUiListener) activity : null;
    }

    /**
     * Saved by name in the instance state, so renaming a constant makes restoring an older saved
     * name throw in onCreate.
     */
    public enum MapMode {
        FULLSCREEN_ENABLED,
        FULLSCREEN_DISABLED
    }

    /**
     * Receives what happens on the map.
     */
    public interface MapListener {

        default void onSnippetsLoaded(@NonNull MapFragment fragment, @NonNull LatLng location, @NonNull List<OoiSnippet> snippets) {
        }

        default void onSnippetTapped(@NonNull MapFragment fragment, @NonNull OoiSnippet snippet) {
        }

        /**
         * Called from the selection observer whenever the model's selection becomes a new non-null
         * point, whether by a tap here or by other code.
         */
        void onSnippetClicked(@NonNull MapFragment fragment, @NonNull OoiSnippet snippet);

        default void onSnippetInfoClicked(@NonNull MapFragment fragment, @NonNull OoiSnippet snippet) {
        }

        default void onSnippetLongClicked(@NonNull MapFragment fragment, @NonNull OoiSnippet snippet) {
        }

        /**
         * Called once per drag when the finger first leaves the touch slop; location is the down
         * position on the map, and false cancels the drag.
         */
        boolean onSnippetTouched(@NonNull MapFragment fragment, @NonNull OoiSnippet snippet, @NonNull LatLng location);

        /**
         * originPosition is the point's stored location, targetPosition the map position under the
         * lifted finger.
         */
        void onSnippetDropped(@NonNull MapFragment fragment, @NonNull OoiSnippet snippet, @NonNull LatLng originPosition, @NonNull LatLng targetPosition);

        default void onSnippetMoved(@NonNull MapFragment fragment, @NonNull OoiSnippet snippet, @NonNull LatLng originPosition, @NonNull LatLng newPosition) {
        }

        default void onSnippetsClustered(@NonNull MapFragment fragment, @NonNull LatLng location, @NonNull List<OoiSnippet> clusteredSnippets) {
        }

        /**
         * True when the click was handled.
         */
        boolean onMapClick(@NonNull MapFragment fragment, @NonNull LatLng location);

        /**
         * Called after the mode has changed, so isFullscreen already gives the new value.
         */
        default void onMapModeChanged(@NonNull MapFragment fragment, MapMode mapMode) {
        }

        /**
         * Called only on a real change, after the camera has moved to the last fix, if there is
         * one.
         */
        default void onTrackingModeChanged(@NonNull MapFragment fragment, TrackingMode trackingMode) {
        }

        /**
         * Called for a tap that hits a segment but no point; loc is the tapped map position.
         */
        void onSegmentClicked(@NonNull MapFragment fragment, @NonNull Segment segment, @NonNull LatLng loc);

        void onSegmentLongClicked(@NonNull MapFragment fragment, @NonNull Segment segment, @NonNull LatLng loc);

        /**
         * Called for each fix from each provider, after the camera has moved when following.
         */
        default void onLocationChanged(@NonNull MapFragment fragment, @NonNull Location location) {
        }

        @Nullable
        default View createSnippetView(@NonNull MapFragment fragment, @NonNull OoiSnippet ooiSnippet) {
            return null;
        }

        default void onMarkerSelected(@NonNull MapFragment fragment, @NonNull String markerId, @NonNull Marker marker) {
        }

        default void onMarkerClicked(@NonNull MapFragment fragment, @NonNull String markerId, @NonNull Marker marker) {
        }

        default void onMarkerInfoClicked(@NonNull MapFragment fragment, @NonNull String markerId, @NonNull Marker marker) {
        }

        @Nullable
        default View createMarkerView(@NonNull MapFragment fragment, @NonNull String markerId, @NonNull Marker marker) {
            return null;
        }
    }

    /**
     * Lays out the screen around the map.
     */
    public interface MapUiListener {

        /**
         * Called from the runnable posted in onViewCreated; the returned options are not used
         * there.
         */
        MapLayoutOptions updateMapLayout();

        boolean isMapFullscreen();

        void setMapFullscreen(boolean fullscreen);

        void requestMapInteraction(@NonNull ResultListener<MapBoxFragment.MapInteraction> resultListener);

        void refreshMap();

        void updateAccessibility(boolean enabled);

        void addMapListener(@NonNull MapListener listener);

        void removeMapListener(@NonNull MapListener listener);
    }
}
