/*
 * Shows a map on which a ride's pickup point, destination and taxi are placed, and turns camera
 * movements into addresses for the rest of the app. onCreate builds the geocoder and may start a
 * location lookup, onCreateView inflates the map and a fixed centre pin, and onActivityCreated
 * requests the map asynchronously so that onMapReady can configure it and rebuild markers. While
 * resumed, the fragment is registered on EventBus for events that move the camera, add or remove
 * markers, hand over route polylines or change the pin, and it posts OrderAddressEvent and
 * BoundsEvent with its results. When the camera comes to rest, the point under the view's centre
 * is reverse-geocoded on a background thread after a short debounce. A self-rescheduling
 * MapChangeChecker polls the camera on the main thread to lift and drop the pin while the map
 * moves.
 */
package com.peldafen.passenger.fragments;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Property;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.GetDirection;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.events.AddMarkerEvent;
import com.peldafen.passenger.events.AddPolyLineEvent;
import com.peldafen.passenger.events.BoundsEvent;
import com.peldafen.passenger.events.EventMapTaxiSettings;
import com.peldafen.passenger.events.MapCameraEvent;
import com.peldafen.passenger.events.OrderAddressEvent;
import com.peldafen.passenger.events.RemoveMarkerEvent;
import com.peldafen.passenger.events.SearchClearFocusEvent;
import com.peldafen.passenger.events.SetMarkerImgEvent;
import com.peldafen.passenger.events.SetMyLocationEvent;
import com.peldafen.passenger.views.InterceptingRelativeLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import androidx.core.content.ContextCompat;

public class MapFragment extends BaseFragment implements GoogleMap.OnCameraIdleListener {
	/**
	 * Request code matched in onRequestPermissionsResult to re-run the stored retry action.
	 */
	private static final int REQUEST_LOCATION_PERMISSION = 11;
	private final static float SHADOW_ALPHA = 0.45f;
	/**
	 * Applied in onCreateView to the pin's shadow on both axes.
	 */
	private final static float SHADOW_SCALE = 0.45f;
	/**
	 * Created lazily in onCameraIdle and used only to debounce the reverse-geocoding runnable.
	 */
	private Handler mHandler;
	private ViewGroup mRootView;

	/**
	 * Set when a search moves the camera, so that the next onCameraIdle does not reverse-geocode
	 * the searched spot. It is cleared at the end of every onCameraIdle, so only one idle is
	 * skipped.
	 */
	private Boolean mDidJustSearch = false;
	private MapView mMapView;
	private GoogleMap mMap;
	private Geocoder mGeocoder;
	/**
	 * Marker handles are null when absent; addMarker and addMarkerTaxi create a marker only while
	 * its field is null.
	 */
	private Marker mPickupMarker;
	private Marker mDestinationMarker;
	private Marker mTaxiMarker;

	/**
	 * Pin fixed over the map centre for choosing a point; it is hidden once a pickup or
	 * destination marker exists and shown again when one is removed.
	 */
	private ImageView mImgMarker;
	private ImageView mImgMarkerShadow;
	/**
	 * Latest pending lookup; it is removed before each re-post, so only the last camera rest
	 * within 250 ms reaches the geocoder.
	 */
	private Runnable mCamerachangeRunnable;
	private int mEtaUpdate;
	private Runnable mTaxiRunnable;
	private boolean mDontDrawTaxis;
	private boolean mIsLooping;
	/**
	 * Non-null only between onResume and onPause; its run() keeps polling only while this field is
	 * non-null.
	 */
	private MapChangeChecker mMapChangeChecker;

	/**
	 * Route segments currently on the map, replaced wholesale by AddPolyLineEvent and emptied by
	 * removeRoute.
	 */
	private List<Polyline> mPolyLineList;
	/**
	 * Stops a second GetDirection request from starting before the first result arrives or the
	 * route is removed.
	 */
	private boolean isGettingDirections;

	/**
	 * Last point picked by camera idle, search or geocoding; onMapReady zooms to it when no marker
	 * exists.
	 */
	private LatLng currentLatLng;
	/**
	 * True unless the arguments set "functionalMap" to false; a non-functional map hides the pin
	 * and skips the location button setup, the my-location layer and the route request on
	 * addMarker.
	 */
	private boolean mFunctionalMap;

	private HashMap<String, Marker> mTaxis;
	private String[] mPermissions = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};
	/**
	 * Action re-posted after location permission is granted; setCurrentLocation stores itself
	 * here.
	 */
	private Runnable retry;

	/**
	 * Whether the pin is raised. The animate methods may run off the main thread before they post
	 * to it, so the flag is volatile.
	 */
	volatile boolean currentlyUp = false;
	/**
	 * Display size in pixels, filled once in onActivityCreated and used by getBounds and
	 * fitZoomMap.
	 */
	private DisplayMetrics metrics;


	private float mZoomLevel = 15;

	public GoogleMap getMap()
	{
		return mMap;
	}

	/**
	 * Sets no arguments, so the instance is a functional map.
	 */
	public static MapFragment getInstance()
	{
		return new MapFragment();
	}


	/**
	 * The map arrives asynchronously and savedInstanceState reaches onMapReady through the lambda.
	 * The dragging listener raises the pin while the user drags the view and lowers it on release.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(getActivity() == null || getActivity().isFinishing()) return;

		if(getView() != null)
		{
			if(metrics == null){
				metrics = new DisplayMetrics();
				getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			}
			mMapView.getMapAsync(googleMap -> onMapReady(savedInstanceState, googleMap));
			((InterceptingRelativeLayout) mRootView).setDraggingListener(isDragging -> {
				if (isDragging) animateMarkerUp();
				else animateMarkerDown();
			});
		}
	}

	/**
	 * Returns the pin to absolute scale 1 and full opacity over 150 ms. The currentlyUp guard
	 * makes repeated calls no-ops, and view animations are started on the main thread, either
	 * directly or by posting.
	 */
	private void animateMarkerDown()	{
		if(!currentlyUp)
			return;
		currentlyUp = false;
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			mImgMarker.animate()
					.scaleX(1).scaleY(1).alpha(1)
					.setDuration(150)
					.start();
		} else {
			BackgroundExecutor.executeOnMainThread(()->mImgMarker.animate()
					.scaleX(1).scaleY(1).alpha(1)
					.setDuration(150)
					.start());
		}
	}

	/**
	 * scaleXBy adds to the current scale, so 1 becomes 1.5. The currentlyUp guard keeps repeated
	 * calls from stacking to 2.0, and animateMarkerDown resets to an absolute 1.
	 */
	private void animateMarkerUp()
	{
		if(currentlyUp)
			return;
		currentlyUp = true;
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			mImgMarker.animate()
					.scaleXBy(0.5f).scaleYBy(0.5f).alpha(0.5f)
					.setDuration(150)
					.start();
		} else {
			BackgroundExecutor.executeOnMainThread(()->mImgMarker.animate()
					.scaleXBy(0.5f).scaleYBy(0.5f).alpha(0.5f)
					.setDuration(150)
					.start());
		}
	}

	/**
	 * Configures the map, then rebuilds markers on it. Existing handles are read for their
	 * positions, nulled and re-added, because addMarker only creates a marker while its field is
	 * null.
	 */
	private void onMapReady(Bundle savedInstanceState, GoogleMap googleMap) {
		if(googleMap != null && getActivity() != null) {
			mMap = googleMap;

			// GoogleMap is ready, now we want to add markers and multiple other things
			mMap.clear();

			// The maximum zoom comes from a dimen resource read as a float; the minimum is fixed
			// at 5.
			TypedValue maxZoom = new TypedValue();
			getResources().getValue(R.dimen.max_zoom_level, maxZoom, true);
			mMap.setMaxZoomPreference(maxZoom.getFloat());
			mMap.setMinZoomPreference(5);
			mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

			if(mFunctionalMap)
			{
				setButtonLocation();
				// The my-location layer is enabled only when both location permissions are
				// granted.
				if ((ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
						(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
					mMap.setMyLocationEnabled(true);
				}
			}

			mMap.getUiSettings().setIndoorLevelPickerEnabled(false);
			mMap.getUiSettings().setMapToolbarEnabled(false);
			mMap.getUiSettings().setTiltGesturesEnabled(false);
			mMap.getUiSettings().setRotateGesturesEnabled(false);
			mMap.setOnCameraIdleListener(this);
			// A map tap posts SearchClearFocusEvent. Returning true from the marker click listener
			// consumes the click, so the map's default marker behaviour does not run.
			mMap.setOnMapClickListener(latLng -> EventBus.getDefault().post(new SearchClearFocusEvent()));
			mMap.setOnMarkerClickListener(marker -> true);
		}
		else if(googleMap == null) {
			// When the map failed to load, the marker restore below is skipped.
			showMessage(getString("failed_to_load_map"));
			return;
		}

		if(mPickupMarker!=null)
		{
			LatLng pos = mPickupMarker.getPosition();
			mPickupMarker = null;
			this.addMarker(pos, true);
		}
		if(mDestinationMarker!=null)
		{
			LatLng pos = mDestinationMarker.getPosition();
			mDestinationMarker = null;
			this.addMarker(pos, false);
		}
		// Arguments list: index 0 is pickup and index 1 is destination, so it needs at least two
		// entries.
		if(getArguments() != null && getArguments().getSerializable(getString(R.string.bundle_marker_list)) != null) {
			ArrayList<LatLng> markerList = (ArrayList<LatLng>) getArguments().getSerializable(getString(R.string.bundle_marker_list));
			this.addMarker(markerList.get(0), true);
			this.addMarker(markerList.get(1), false);
		}

		// Saved-state list: index 0 is pickup, 1 is destination and 2 is taxi, and each may be
		// null. A marker restored earlier is not duplicated because addMarker checks its field.
		if(savedInstanceState != null && getActivity() != null && savedInstanceState.getSerializable(getString(R.string.bundle_marker_list)) != null)
		{
			ArrayList<LatLng> markerList = (ArrayList<LatLng>) savedInstanceState.getSerializable(getString(R.string.bundle_marker_list));
			if(markerList.get(0) != null)this.addMarker(markerList.get(0), true);
			if(markerList.get(1) != null)this.addMarker(markerList.get(1), false);
			if(markerList.get(2) != null)this.addMarkerTaxi(new LatLng(markerList.get(2).latitude,markerList.get(2).longitude));
		}

		// Only with no marker at all does the camera go to the last known point, using a 500 ms
		// animation.
		if(mPickupMarker == null && mDestinationMarker == null && mTaxiMarker == null && currentLatLng != null)
		{
			TypedValue zoomLevel = new TypedValue();
			getResources().getValue(R.dimen.zoom_level, zoomLevel, true);
			CameraUpdate zoom = CameraUpdateFactory.newLatLngZoom(currentLatLng, zoomLevel.getFloat());
			mMap.animateCamera(zoom,500,null);
		}

		// Either redraws stored route segments or requests directions when both ends exist.
		addRoute();
	}

	private void resetTaxisOnMap() {
		setTaxisOnMap(false);
	}

	public void setTaxisOnMap(boolean stop) {
	}

	/**
	 * A second call for a kind that already has a marker leaves that marker as it is, but still
	 * re-runs the route and zoom steps. Once any order marker exists, the pin and its shadow are
	 * hidden, and having both markers fits the camera to them.
	 */
	public void addMarker(LatLng latLng, boolean isPickup)
	{
		MarkerOptions marker = new MarkerOptions();
		marker.
				draggable(false).
				position(latLng);

		if(isPickup && mPickupMarker == null)
		{
			marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_pickup));
			mPickupMarker = mMap.addMarker(marker);
		}
		else if(!isPickup && mDestinationMarker == null)
		{
			marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_destination));
			mDestinationMarker = mMap.addMarker(marker);
		}

		if(mPickupMarker != null || mDestinationMarker != null)
		{
			mImgMarker.setVisibility(View.INVISIBLE);
			mImgMarkerShadow.setVisibility(View.INVISIBLE);
			if(mFunctionalMap)addRoute();
			if(mPickupMarker != null && mDestinationMarker != null) fitZoomMap();
		}
	}

	/**
	 * The first call creates the taxi marker; later calls glide the existing one to the new point
	 * over 1000 ms. If the map is not ready and no marker exists, animateMarker receives null and
	 * does nothing.
	 */
	public void addMarkerTaxi(LatLng latLng)
	{
		MarkerOptions marker = new MarkerOptions();
		marker.
				draggable(false).
				position(latLng);
		if(mTaxiMarker == null && mMap != null)
		{
			marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.taxi));
			mTaxiMarker = mMap.addMarker(marker);
		}
		else animateMarker(mTaxiMarker,latLng);

		// Fits the camera to the taxi plus whichever order markers exist.
		if(mTaxiMarker != null && (mPickupMarker != null || mDestinationMarker != null))
		{
			mImgMarker.setVisibility(View.INVISIBLE);
			mImgMarkerShadow.setVisibility(View.INVISIBLE);
			fitZoomMap();
		}
	}

	/**
	 * Before a marker is removed, the camera zooms to its position over 250 ms. As soon as either
	 * order marker is missing, the route is cleared because it needs both ends, and a functional
	 * map shows the pin again.
	 */
	public void removeMarker(boolean isPickup)
	{
		if(getActivity() == null || getActivity().isFinishing()) return;
		if(isPickup)
		{
			if(mFunctionalMap && mPickupMarker != null)
			{
				TypedValue zoomLevel = new TypedValue();
				getResources().getValue(R.dimen.zoom_level, zoomLevel, true);
				CameraUpdate zoom = CameraUpdateFactory.newLatLngZoom(mPickupMarker.getPosition(), zoomLevel.getFloat());
				mMap.animateCamera(zoom,250,null);
			}
			if (mPickupMarker != null) mPickupMarker.remove();
			mPickupMarker = null;
		}
		else
		{
			if(mFunctionalMap && mDestinationMarker != null)
			{
				TypedValue zoomLevel = new TypedValue();
				getResources().getValue(R.dimen.zoom_level, zoomLevel, true);
				CameraUpdate zoom = CameraUpdateFactory.newLatLngZoom(mDestinationMarker.getPosition(), zoomLevel.getFloat());
				mMap.animateCamera(zoom,250,null);
			}
			if (mDestinationMarker != null)	mDestinationMarker.remove();
			mDestinationMarker = null;
		}

		if((mDestinationMarker == null || mPickupMarker == null))
		{
			if(mImgMarker.getVisibility() != View.VISIBLE && mFunctionalMap)
			{
				mImgMarker.setVisibility(View.VISIBLE);
				mImgMarkerShadow.setVisibility(View.VISIBLE);
			}
			removeRoute();
		}
	}

	/**
	 * Skipped once the activity is gone or finishing; otherwise it removes the taxi marker so that
	 * the next addMarkerTaxi creates a new one.
	 */
	public void removeMarkerTaxi()
	{
		if(getActivity() == null || getActivity().isFinishing()) return;
		if(mTaxiMarker != null)
		{
			mTaxiMarker.remove();
			mTaxiMarker = null;
		}
	}

	/**
	 * Redraws each stored segment as a new geodesic polyline between its first two points, so
	 * every segment needs at least two points. With no stored segments, both markers set and no
	 * request running, it starts GetDirection instead, whose result comes back as
	 * AddPolyLineEvent.
	 */
	public void addRoute()
	{
		if(mPolyLineList != null && (mPolyLineList == null || mPolyLineList.size() > 0))
		{
			for (Polyline mPolyLine : mPolyLineList)
			{
				mMap.addPolyline(new PolylineOptions()
						.add(mPolyLine.getPoints().get(0),
								mPolyLine.getPoints().get(1))
						.width(getActivity().getResources().getInteger(R.integer.route_line_width))
						.color(ContextCompat.getColor(getActivity(), R.color.route_color))
						.geodesic(true));
			}
		}
		else if(mPickupMarker != null && mDestinationMarker != null && !isGettingDirections) // get the polylines
		{
			// The flag is set before the request so that repeated addMarker calls do not start
			// duplicates.
			isGettingDirections = true;
			new GetDirection(getActivity(),mPickupMarker.getPosition(),mDestinationMarker.getPosition()).execute();
		}
	}

	/**
	 * Walks from the end so indices stay valid while entries are removed from both the map and the
	 * list.
	 */
	public void removeRoute()
	{
		if(mPolyLineList != null)
		{
			for (int i = mPolyLineList.size() - 1; i >= 0;  i--) {
				mPolyLineList.get(i).remove();
				mPolyLineList.remove(i);
			}
			isGettingDirections = false;
		}
	}

	/**
	 * Forward-geocodes a place name to its first match and records that match's point in
	 * currentLatLng. It returns null when nothing matches or an IOException or
	 * NullPointerException occurs. Geocoder calls block, so this runs on a background thread in
	 * MapCameraEvent.
	 */
	public Address getAddress(String location)
	{
		Address address = null;
		try {
			List<Address> addressList = mGeocoder.getFromLocationName(location, 1);
			if (addressList.size() > 0) {
				address = addressList.get(0);
				currentLatLng = new LatLng(address.getLatitude(),address.getLongitude());
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return address;
	}

	/**
	 * Reverse-geocodes a point. currentLatLng is set before the lookup, even when the lookup
	 * fails. The first result is accepted only with coordinates and a locality, sublocality or
	 * first address line; otherwise a toast is posted to the main thread and null is returned.
	 */
	public Address getAddress(LatLng location)
	{
		currentLatLng = location;
		try {
			List<Address> addressList = mGeocoder.getFromLocation(location.latitude, location.longitude, 1);
			if (addressList.size() > 0) {
				Address address = addressList.get(0);

				if(address.hasLatitude() && address.hasLongitude()
						&& (address.getLocality() != null && !address.getLocality().isEmpty()
						|| address.getSubLocality() != null && !address.getSubLocality().isEmpty()
						|| address.getAddressLine(0) != null))
				{
					return address;
				}
				BackgroundExecutor.executeOnMainThread(() -> {
					if (getActivity() != null) Toast.makeText(getActivity(),getString("wrong_place"),Toast.LENGTH_SHORT).show();
				});
				return null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Projects the display's top-right and bottom-left corners to coordinates, using full display
	 * pixels rather than the view's size. It returns null until both the map and metrics exist.
	 */
	public LatLngBounds getBounds()
	{
		if(mMap != null && metrics != null) {
			LatLng topRight = mMap.getProjection().fromScreenLocation(new Point(metrics.widthPixels, 0));
			LatLng bottomLeft = mMap.getProjection().fromScreenLocation(new Point(0, metrics.heightPixels));
			return new LatLngBounds(bottomLeft, topRight);
		}
		return null;
	}

	/**
	 * Builds a box over the markers plus one extra point placed one latitude span below the lower
	 * end. Example: ends at lat 10 and 12 give 10 - (12 - 10) = 8, and ends at 12 and 10 give 10 -
	 * 2 = 8 as well. The extra point uses the larger longitude.
	 */
	private void fitZoomMap() {
		LatLngBounds.Builder builder = new LatLngBounds.Builder();

		LatLng position;
		LatLng destination;
		LatLng extraOffset = null;

		// The pair is pickup to destination, with the taxi standing in for whichever end is
		// missing.
		if(mPickupMarker!=null)
		{
			position = mPickupMarker.getPosition();
		}
		else if(mTaxiMarker != null && mDestinationMarker != null) {
			position = mTaxiMarker.getPosition();
		}
		else position = null;

		if(mDestinationMarker!=null)
		{
			destination = mDestinationMarker.getPosition();
		}
		else if(mTaxiMarker != null && mPickupMarker != null) {
			destination = mTaxiMarker.getPosition();
		}
		else destination = null;

		if(destination != null && position != null)
		{
			double offsetLat;
			double offsetLng = position.longitude < destination.longitude ? destination.longitude:position.longitude;
			if(position.latitude < destination.latitude)
			{
				offsetLat = position.latitude - (destination.latitude - position.latitude);
			}
			else
			{
				offsetLat = destination.latitude - (position.latitude - destination.latitude);
			}
			extraOffset = new LatLng(offsetLat,offsetLng);
		}

		if(mPickupMarker != null)builder.include(mPickupMarker.getPosition());
		if(mDestinationMarker != null)builder.include(mDestinationMarker.getPosition());
		if(mTaxiMarker != null) builder.include(mTaxiMarker.getPosition());
		if (extraOffset != null) builder.include(extraOffset);

		// build() throws IllegalStateException when nothing was included; every caller here
		// reaches it only after at least one marker exists.
		LatLngBounds bounds = builder.build();
		// newLatLngBounds fits the box into the given area with zero padding. On a 1080×1920
		// screen that area is 810×1536 for a functional map and 810×480 otherwise.
		if(mFunctionalMap) mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, (int) (metrics.widthPixels*0.75), (int) (metrics.heightPixels*0.80), 0));
		else mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, (int) (metrics.widthPixels*0.75), (int) (metrics.heightPixels*0.25), 0));
	}


	/**
	 * With a single target value, ObjectAnimator starts from the marker's current position, read
	 * through the "position" property, and eases toward it using interpolate.
	 */
	private void animateMarker(final Marker marker, final LatLng toPosition) {
		TypeEvaluator<LatLng> typeEvaluator = (fraction, startValue, endValue) -> interpolate(fraction,startValue,endValue);

		if (marker != null && toPosition != null)
		{
			ObjectAnimator objectAnimator = ObjectAnimator.ofObject(marker, Property.of(Marker.class,
					LatLng.class, "position"), typeEvaluator,new LatLng[]{toPosition});
			objectAnimator.setDuration(1000);
			objectAnimator.start();
		}
	}


	/**
	 * Interpolates linearly and returns null if either end is null. Example: longitudes 179 and
	 * -179 give a difference of -358, which wraps to 2, so at fraction 0.5 the result is 180 and
	 * the LatLng constructor wraps it back into range.
	 */
	private LatLng interpolate(float fraction, LatLng a, LatLng b) {
		if(a != null && b != null)
		{
			double lat = (b.latitude - a.latitude) * fraction + a.latitude;
			double lng = b.longitude - a.longitude;
			// Take the shortest path across the 180th meridian.
			if (Math.abs(lng) > 180) {
				lng -= Math.signum(lng) * 360;
			}
			lng = lng * fraction + a.longitude;
			return new LatLng(lat, lng);
		}else{
			return null;
		}
	}
	/**
	 * Only the first result is checked. On grant, any queued retry is cancelled before it is
	 * posted at once, so it runs a single time; on denial, the location preference is stored as
	 * false.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case REQUEST_LOCATION_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					BackgroundExecutor.cancel(retry);
					BackgroundExecutor.executeOnMainThread(retry);
				}
				else
				{
					Application.setPrefBoolean(R.string.shared_pref_location,false);
				}
				break;

		}
	}

	/**
	 * If the activity is missing, the lookup retries after 1000 ms; without either permission, it
	 * requests both and waits for onRequestPermissionsResult. Otherwise it asks for one
	 * balanced-power fix and retries every 250 ms until both a fix and the map exist.
	 */
	private void setCurrentLocation() {
		retry = this::setCurrentLocation;
		if (getActivity() == null || getActivity().isFinishing())
		{
			BackgroundExecutor.executeOnMainThread(retry,1000);
			return;
		}

		// Either permission is enough to continue here, whereas onMapReady needs both for the
		// my-location layer.
		if ((ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
				(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
			requestPermissions(mPermissions, REQUEST_LOCATION_PERMISSION);
			return;
		}

		Utils.getLocationService().getCurrentLocation(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY, null)
				.addOnSuccessListener(location -> {
					if (location != null && mMap != null) {
						EventBus.getDefault().post(new BoundsEvent(new LatLng(location.getLatitude(),location.getLongitude())));
						TypedValue value = new TypedValue();
						if (getActivity() != null) {
							getActivity().getResources().getValue(R.dimen.zoom_level, value, true);


							CameraUpdate zoom = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), value.getFloat());
							mMap.animateCamera(zoom,500,null);
						}
						// getAddress may return null, and the event is posted even then;
						// currentLatLng is only filled here if nothing set it first.
						EventBus.getDefault().post(new OrderAddressEvent(getAddress(new LatLng(location.getLatitude(),location.getLongitude()))));
						if(currentLatLng == null) currentLatLng = new LatLng(location.getLatitude(),location.getLongitude());
					}
					else if(mMap == null)
					{
						BackgroundExecutor.executeOnMainThread(retry,250);
					}
					else {
						BackgroundExecutor.executeOnMainThread(retry,250);
					}
				});
	}

	/**
	 * Finds a view inside the MapView's hierarchy as a sibling of another child, looked up by
	 * numeric IDs. It then re-aligns the view to the parent's top with a top margin of the map's
	 * measured height minus 50 dp and a right margin of 180 px.
	 */
	private void setButtonLocation()
	{
		View locationButton = ((View) mMapView.findViewById(Integer.parseInt("1")).getParent()).findViewById(Integer.parseInt("2"));
		RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) locationButton.getLayoutParams();
		rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		rlp.setMargins(0, mMapView.getMeasuredHeight() - Utils.dpToPx(50),180,0);
		locationButton.requestLayout();
	}

	/**
	 * Runs on the main thread in posting order. A name-only event is geocoded on a background
	 * thread, and the camera animation is then posted back. An event with coordinates animates at
	 * once and lowers the pin when the animation finishes or is cancelled. Both paths set
	 * mDidJustSearch so the following camera idle does not overwrite the result.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
	public void onEvent(MapCameraEvent event)
	{
		TypedValue zoomLevel = new TypedValue();
		getResources().getValue(R.dimen.zoom_level, zoomLevel, true);
		if(event.mLatLng == null)
		{
			BackgroundExecutor.executeOnBackground(() -> {
				Address address = getAddress(event.mLocation);
				if(address != null)
				{
					LatLng pos = new LatLng(address.getLatitude(),address.getLongitude());
					mDidJustSearch = true;
					BackgroundExecutor.executeOnMainThread(() -> {
						CameraUpdate zoom = CameraUpdateFactory.newLatLngZoom(pos, zoomLevel.getFloat());
						animateMarkerUp();
						mMap.animateCamera(zoom, getResources().getInteger(R.integer.camera_anim_time), new GoogleMap.CancelableCallback() {
							@Override
							public void onCancel() {}
							@Override
							public void onFinish() {}
						});
					});
					// Posted from the background thread, possibly before the camera animation
					// starts.
					EventBus.getDefault().post(new OrderAddressEvent(address));
				}
			});
		}
		else
		{
			mDidJustSearch = true;
			currentLatLng = event.mLatLng;

			CameraUpdate zoom = CameraUpdateFactory.newLatLngZoom(event.mLatLng, zoomLevel.getFloat());
			animateMarkerUp();
			mMap.animateCamera(zoom, getResources().getInteger(R.integer.camera_anim_time), new GoogleMap.CancelableCallback() {
				@Override
				public void onCancel() {
					animateMarkerDown();
				}

				@Override
				public void onFinish() {
					animateMarkerDown();
				}
			});
		}
	}

	/**
	 * Set when onCreate starts the location lookup; onCameraIdle shows the no-address message only
	 * while this is false.
	 */
	private boolean mMapSetup = false;

	/**
	 * A missing arguments bundle, or "functionalMap" set true, makes the map functional. The
	 * location lookup starts for a functional map or when "setLocation" is true.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The locale is built from the default language alone, without the country.
		mGeocoder = new Geocoder(getActivity(),new Locale(Locale.getDefault().getLanguage()));
		mEtaUpdate = 0;
		mPolyLineList = new ArrayList<>();
		if(getArguments() != null && !getArguments().getBoolean("functionalMap")) {
			mFunctionalMap = getArguments().getBoolean("functionalMap");
			Log.d("map", "arguments: functionalmap " + mFunctionalMap);
		}
		else
		{
			mFunctionalMap = true;
		}
		if(mFunctionalMap || getArguments().getBoolean("setLocation", false))
		{

			setCurrentLocation();
			mMapSetup = true;
		}

		mTaxis = new HashMap<>();
		mDontDrawTaxis = false;
	}



	/**
	 * MapView needs its lifecycle calls forwarded, beginning with onCreate here. The shadow is
	 * shrunk to 0.45, and a non-functional map removes the pin from layout.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = (ViewGroup) inflater.inflate(R.layout.mapfragment_layout, container, false);
		mMapView =  mRootView.findViewById(R.id.map_container);
		mMapView.onCreate(savedInstanceState);
		mImgMarker = mRootView.findViewById(R.id.location_marker);
		mImgMarkerShadow = mRootView.findViewById(R.id.location_marker_shadow);

		mImgMarkerShadow.setScaleX(SHADOW_SCALE);
		mImgMarkerShadow.setScaleY(SHADOW_SCALE);
		mImgMarkerShadow.setAlpha(1f);

		if(!mFunctionalMap)
		{
			mImgMarker.setVisibility(View.GONE);
			mImgMarkerShadow.setVisibility(View.GONE);
		}
		return mRootView;
	}

	/**
	 * Only while the pin is visible and no search just moved the camera: the view's centre is
	 * converted to a LatLng, and 250 ms later, if the user is not dragging, it is reverse-geocoded
	 * in the background and posted.
	 */
	@Override
	public void onCameraIdle() {
		if (!mDidJustSearch && mImgMarker.getVisibility() == View.VISIBLE) {
			if(mHandler == null)
			{
				mHandler = new Handler();
			}
			Point point = new Point();
			point.set(mRootView.getWidth()/2,mRootView.getHeight()/2);

			currentLatLng = mMap.getProjection().fromScreenLocation(point);

			mHandler.removeCallbacks(mCamerachangeRunnable);
			mCamerachangeRunnable = () -> {
				if (mRootView != null && !((InterceptingRelativeLayout) mRootView).isDragging) {
					BackgroundExecutor.executeOnBackground(() -> {
							Address address = MapFragment.this.getAddress(currentLatLng);
							if(address != null){
								// The geocoder's coordinates may differ from the pinned point, so
								// they are replaced with the exact centre.
								address.setLatitude(currentLatLng.latitude);
								address.setLongitude(currentLatLng.longitude);
								EventBus.getDefault().post(new OrderAddressEvent(address));
							} else if(!mMapSetup) {
								mMapSetup = false;
								BackgroundExecutor.executeOnMainThread(() -> showMessage(getString("no_address_found")));
							}
					});
				}
			};
			mHandler.postDelayed(mCamerachangeRunnable, 250);

		}
		mDidJustSearch = false;
	}

	/**
	 * Every interval ms, compares the camera with the previous sample. A zoom change above 0.01,
	 * or a target change above 0.0001 degrees in latitude or longitude, counts as moving. On the
	 * first sample oldPos is null, so the camera counts as stable and the pin is lowered if
	 * raised.
	 */
	private class MapChangeChecker implements  Runnable {
		protected long interval = 100;
		private CameraPosition oldPos;
		private boolean wasStatic;

		@Override
		public void run() {
			if(mMap != null && mImgMarker != null) {
				if(mImgMarker.getVisibility() == View.VISIBLE)
				{
					CameraPosition newPos = null;
					// Any exception leaves newPos null, so that sample counts as stable.
					try {
						newPos = mMap.getCameraPosition();
					} catch (Exception e) {
					}
					boolean animationStable = true;
					if(newPos !=null && oldPos != null && newPos.target != null && oldPos.target != null) {
						float zoomChange = Math.abs(newPos.zoom - oldPos.zoom);
						double lngChange = Math.abs(newPos.target.longitude - oldPos.target.longitude);
						double latChange = Math.abs(newPos.target.latitude - oldPos.target.latitude);
						if(zoomChange > 0.01f)
						{
							animationStable = false;
						}
						if(lngChange > 0.0001) {
							animationStable = false;
						}
						if(latChange > 0.0001) {
							animationStable = false;
						}
					}
					// animate the marker only when the camera switches between moving and resting
					if(wasStatic != animationStable)
					{
						if(animationStable) animateMarkerDown();
						else animateMarkerUp();
					}
					oldPos = newPos;
					wasStatic = animationStable;
				}
			}
			// Schedules whatever checker the field holds, not necessarily this instance, so the
			// loop ends once onPause nulls it.
			if( mMapChangeChecker != null) {
				BackgroundExecutor.executeOnMainThread(mMapChangeChecker, interval);
			}
		}
	}

	/**
	 * Cancels the taxi runnable and forwards destruction to MapView; the view fields are nulled
	 * after super.onDestroy().
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		mRootView = null;
		mImgMarker = null;

		if(mTaxiRunnable != null)
		{
			BackgroundExecutor.cancel(mTaxiRunnable);
		}
		if(mMapView != null) mMapView.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if(mMapView != null)	mMapView.onLowMemory();
	}

	/**
	 * Unregistering stops event handling while paused. The pending geocode is cancelled, the route
	 * is taken off the map and the checker loop stops.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if(EventBus.getDefault().isRegistered(this)){
			EventBus.getDefault().unregister(this);
		}
		if(mMapView != null) mMapView.onPause();
		if(mHandler != null)	mHandler.removeCallbacks(mCamerachangeRunnable);

		removeRoute();
		mMapChangeChecker = null;
	}

	/**
	 * Starts the checker after 10 ms, registers for events and resumes MapView. After 125 ms, if
	 * only a pickup exists, the camera jumps without animation to it at the default zoom.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if(getActivity() != null && !getActivity().isFinishing())
		{
			mMapChangeChecker = new MapChangeChecker();
			BackgroundExecutor.executeOnMainThread(mMapChangeChecker,10);
		}
		//read event bus
		if(!EventBus.getDefault().isRegistered(this)){
			EventBus.getDefault().register(this);
		}

		if(mMapView != null) {
			mMapView.onResume();
			BackgroundExecutor.executeOnMainThread(()->{
				if(mPickupMarker != null && mDestinationMarker == null) {
					TypedValue zoomLevel = new TypedValue();
					getResources().getValue(R.dimen.zoom_level, zoomLevel, true);
					mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mPickupMarker.getPosition(), zoomLevel.getFloat()));
				}
			},125);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

	}

	/**
	 * No thread mode is given, so this runs on the posting thread, which must be the main thread
	 * for map calls.
	 */
	@Subscribe
	public void onEvent(AddMarkerEvent event)
	{
		addMarker(event.latLng,event.mIsPickupLocation);
	}

	@Subscribe
	public void onEvent(RemoveMarkerEvent event)
	{
		removeMarker(event.mPickupLocation);
	}

	/**
	 * Each option set is drawn and its Polyline kept so removeRoute can take it off; options are
	 * skipped while the map is null.
	 */
	@Subscribe
	public void onEvent(AddPolyLineEvent event)
	{
		if(getActivity() != null && !getActivity().isFinishing())
		{
			isGettingDirections = false;
		}
		mPolyLineList = new ArrayList<>();
		for(PolylineOptions line : event.mLineList)
		{
			if(mMap != null){
				Polyline poly = mMap.addPolyline(line);
				mPolyLineList.add(poly);
			}
		}
	}

	/**
	 * A resource ID takes precedence and changes only the image; otherwise hideMarker decides the
	 * visibility of the pin and its shadow.
	 */
	@Subscribe
	public void onEvent(SetMarkerImgEvent event)
	{
		if(event.resId != null)
		{
			mImgMarker.setImageResource(event.resId);
		}
		else if(event.hideMarker){
			mImgMarker.setVisibility(View.INVISIBLE);
			mImgMarkerShadow.setVisibility(View.INVISIBLE);
		}
		else if(!event.hideMarker){
			mImgMarker.setVisibility(View.VISIBLE);
			mImgMarkerShadow.setVisibility(View.VISIBLE);
		}
	}

	@Subscribe
	public void onEvent(SetMyLocationEvent event) {
		setCurrentLocation();
	}

	/**
	 * Being sticky, the event is also delivered on registration; removing it afterwards means it
	 * is applied once. dontDraw only suppresses drawing, removetaxis also stops looping and
	 * removes every taxi marker, and otherwise drawing is started or continued.
	 */
	@Subscribe(sticky = true)
	public void onEvent(EventMapTaxiSettings settings) {
		if(settings.dontDraw())
		{
			mDontDrawTaxis = true;
		}
		else if(settings.removetaxis())
		{
			mDontDrawTaxis = true;
			mIsLooping = false;
			// Keys are copied first so entries can be removed from the map while looping.
			String[] keys = new String[mTaxis.size()];
			mTaxis.keySet().toArray(keys);
			for (int i = mTaxis.size() - 1; i >= 0; i--)
			{
				mTaxis.get(keys[i]).remove();
				mTaxis.remove(keys[i]);
			}
		}
		else if(!mDontDrawTaxis && !mIsLooping)
		{
			mDontDrawTaxis = false;
			mIsLooping = true;
			setTaxisOnMap(false);
		}
		else {
			mDontDrawTaxis = false;
			setTaxisOnMap(true);
		}

		EventBus.getDefault().removeStickyEvent(settings);
	}
}
