/*
 * Shows a ride summary before booking and then books and pays for the ride. The screen has a map
 * with pickup and destination markers and a route, a list of vehicle types, a payment method
 * choice and a coupon discount. The ride arrives serialized in the arguments, and the default
 * payment method is read from shared preferences. Other screens report changes through sticky
 * EventBus events, and each handler mutates mRide or the selection fields and then removes its
 * event. The book button leads to orderRide, which patches the ride; payment then goes through
 * onPerformPayment, startStripe, authorisePayment or processPayment. Boolean flags such as
 * gettingVehicles, isGettingDirections and mProcessingPayment stop the same request being sent
 * twice while one is pending.
 */
package com.peldafen.passenger.fragments

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.JsonObject
import com.stripe.android.CustomerSession
import com.stripe.android.Stripe
import com.stripe.android.StripeError
import com.peldafen.passenger.R
import com.peldafen.passenger.base.Application
import com.peldafen.passenger.base.BackgroundExecutor
import com.peldafen.passenger.base.BaseFragment
import com.peldafen.passenger.data.GetDirection
import com.peldafen.passenger.data.Utils
import com.peldafen.passenger.data.adapters.AdapterVehicleNew
import com.peldafen.passenger.data.managers.Backend
import com.peldafen.passenger.data.managers.OrderManager
import com.peldafen.passenger.data.models.Coupon
import com.peldafen.passenger.data.models.Payment
import com.peldafen.passenger.data.models.PaymentData
import com.peldafen.passenger.data.models.PaymentMethod
import com.peldafen.passenger.data.models.Ride
import com.peldafen.passenger.data.models.VehicleType
import com.peldafen.passenger.events.AddPolyLineEvent
import com.peldafen.passenger.events.CouponEvent
import com.peldafen.passenger.events.Event3DSAuth
import com.peldafen.passenger.events.EventAddressEdit
import com.peldafen.passenger.events.EventPaymentSuccessful
import com.peldafen.passenger.events.EventPickupTimeEdit
import com.peldafen.passenger.events.PaymentDataSelectedEvent

import java.io.IOException
import java.lang.reflect.Type
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat

class FragmentSummary : BaseFragment() {
    /**
     * Adapter of the vehicle list; it is kept across view recreation and put back on the
     * RecyclerView in onViewCreated, and a count of zero switches the screen to its empty state.
     */
    internal var  vehicleAdapter: AdapterVehicleNew? = null
    /**
     * Set in onCreate from the arguments; the address and time event handlers change it in place,
     * and it is sent as the body when vehicle types are reloaded.
     */
    internal lateinit var mRide: Ride
    internal lateinit var mGoogleMap: GoogleMap
    /**
     * Kept after addMarkers so addRoute can request directions between the two positions and
     * onResume can refit the camera.
     */
    internal var mPickupMarker: Marker? = null
    internal var mDestinationMarker: Marker? = null
    /**
     * Payment method id of the current choice; an empty string means nothing is chosen, and it is
     * compared against the Stripe and iDEAL id resources to pick payment paths.
     */
    internal lateinit var mSelectedMethodId: String

    /**
     * Id of the chosen Stripe card; onCreate seeds it from the stored payment data id, and booking
     * with the Stripe method id is refused while it is null or empty.
     */
    internal var mStripeMethodId: String? = null
    private var driverNote: String? = null

    /**
     * Becomes true after the first getDefaultPaymentData call, so the stored default is resolved
     * only once and later calls just redisplay the current choice.
     */
    private var defaultPaymentPicked = false
    /**
     * Fee of the chosen payment method, in the same hundredths unit as the vehicle amount; it is
     * computed in orderRide.
     */
    private var mTransactionCosts: Long? = null
    /**
     * Coupon discount in the vehicle amount's unit; calculateDiscount sets it, and it stays null
     * until that first runs.
     */
    private var mDiscount: Long? = null
    internal var mSelectedPaymentData: PaymentData? = null
    var mSelectedStripeData: com.stripe.android.model.PaymentMethod? = null

    /**
     * Payment methods loaded in onCreate; ids are looked up here to show a method's name and to
     * find its fee.
     */
    private var mPaymentMethods: ArrayList<PaymentMethod>? = null

    internal var mCoupon: Coupon? = null

    /**
     * Set by the coupon event; with an active coupon and a ride amount of "0", onPerformPayment
     * goes on even when no payment method is chosen.
     */
    var mCouponActive = false
    private var mSelectedPaymentDataId: String? = null

    /**
     * Stops addRoute from starting a second directions request; removeRoute and the polyline event
     * clear it.
     */
    private var isGettingDirections = false
    /**
     * Blocks a second vehicle type request while one is pending; getVehicleTypes sets it but never
     * clears it itself.
     */
    internal var gettingVehicles = false

    internal lateinit var stripe: Stripe
    /**
     * Read once when the fragment is constructed; the "{}" default gives an empty object, so every
     * key lookup returns null and falls back to an empty id.
     */
    private val jsonDefaultPaymentMethod = Utils.fromJson<JsonObject>(Application.getPrefString(R.string.shared_pref_default_paymentmethod, "{}"), JsonObject::class.java) as JsonObject
    /**
     * Lateinit, so onPause checks isInitialized before touching it; reading it before
     * checkPromotionCoupon has run would throw.
     */
    internal lateinit var promoCouponAlert: AlertDialog

    internal var mCouponCode: String? = null
    var mProcessingOrder = false

    /**
     * While true, onResume does not reload vehicle types, and onActivityResult starts polling when
     * no result data comes back.
     */
    internal var paymentInProgress = false
    /**
     * Guards authorisePayment and processPayment so only one of those requests is started per
     * payment.
     */
    internal var mProcessingPayment = false

    var mSelectedVehiclePosition = 0
    /**
     * Null means no vehicle is chosen; the fixed-price decisions, discount and fee amounts, and
     * the book button text all read it.
     */
    var mSelectedVehicleType:VehicleType? = null

    /**
     * Backend payment record of the current order; onPerformPayment either reuses it or replaces
     * it with the one fetched for the order.
     */
    internal var mPayment: Payment? = null

    /**
     * Route lines drawn on the map; null or empty makes addRoute request new directions, and the
     * address edit handler sets it to null for that reason.
     */
    private var mPolyLineList: ArrayList<Polyline>? = null

    /**
     * add first marker on map (Ride pick up location)
     * add second marker on map (Ride destination location)
     */
    @SuppressLint("InflateParams")
    internal fun addMarkers() {
        // clear map
        mGoogleMap.clear()

        // add first marker on map (Ride pick up location)
        val departure = mRide.departure
        // Without a departure nothing is drawn, not even the destination marker or the route.
        if (departure != null) {
            val pickupMarkerOptions = MarkerOptions()

            val pickupInfo = layoutInflater.inflate(R.layout.pickup_location_marker, null)
            pickupInfo.findViewById<TextView>(R.id.pickup_address).text = departure.addressLine
            // On-demand rides with a chosen vehicle show an arrival estimate instead of the pickup
            // time icon.
            if (mRide.onDemand && mSelectedVehicleType != null) {
                pickupInfo.findViewById<ImageView>(R.id.pickup_time).visibility = View.GONE
                val eta = pickupInfo.findViewById<TextView>(R.id.eta)
                // With no estimate from the vehicle type, the current UTC time is used, so the gap
                // shown is 0 minutes.
                val etp = mSelectedVehicleType!!.etp?: DateTime.now(DateTimeZone.UTC)
                // Now is taken in the estimate's own zone, so both sides of the subtraction use
                // one zone.
                val now = DateTime.now().withZone(mSelectedVehicleType!!.etp?.zone?:DateTimeZone.UTC)
                // Subtracting now's millis from the estimate gives a time whose UTC minute of day
                // is the gap in minutes, counted modulo one day: a gap of 25 hours reads as 60.
                if (etp.minus(now.millis).withZone(DateTimeZone.UTC).minuteOfDay().get() > 60) {
                    DateTimeFormat.shortTime().print(etp.minus(now.millis).withZone(DateTimeZone.UTC))
                } else {
                    // For example, an estimate of 10:12 with now at 10:05 gives a gap of 7, shown
                    // as "7", a line break, then the text found under the key min.
                    eta.text = etp.minus(now.millis).withZone(DateTimeZone.UTC).minuteOfDay().get().toString() + "\n" + getString("min")
                }
                eta.visibility = View.VISIBLE
            } else {
                pickupInfo.findViewById<TextView>(R.id.eta).visibility = View.GONE
                pickupInfo.findViewById<ImageView>(R.id.pickup_time).visibility = View.VISIBLE
            }
            // The view is never attached to a window, so it is measured, laid out and drawn by
            // hand onto a bitmap, which becomes the marker icon.
            pickupInfo.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val pickupBitmap = Bitmap.createBitmap(pickupInfo.measuredWidth, pickupInfo.measuredHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(pickupBitmap)
            pickupInfo.layout(0, 0, pickupInfo.measuredWidth, pickupInfo.measuredHeight)
            pickupInfo.draw(canvas)

            pickupMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(pickupBitmap))
            pickupMarkerOptions.draggable(false)
            // The double bangs throw when the departure has no latitude or longitude.
            pickupMarkerOptions.position(LatLng(mRide.departure!!.latitude!!, mRide.departure!!.longitude!!))
            pickupMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(pickupBitmap))
            mPickupMarker = mGoogleMap.addMarker(pickupMarkerOptions)

            // add second marker on map (Ride destination location)
            val destinationMarkerOptions = MarkerOptions()

            // The destination layout is inflated even when there is no destination; it is only
            // used inside the check below.
            val destinationInfo = layoutInflater.inflate(R.layout.destination_location_marker, null)
            val destination = mRide.destination
            if (destination != null) {
                destinationInfo.findViewById<TextView>(R.id.destination_address).text = destination.addressLine
                destinationInfo.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                val destinationBitmap = Bitmap.createBitmap(destinationInfo.measuredWidth, destinationInfo.measuredHeight, Bitmap.Config.ARGB_8888)
                val destinationCanvas = Canvas(destinationBitmap)
                destinationInfo.layout(0, 0, destinationInfo.measuredWidth, destinationInfo.measuredHeight)
                destinationInfo.draw(destinationCanvas)

                destinationMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(destinationBitmap))
                destinationMarkerOptions.draggable(false)
                destinationMarkerOptions.position(LatLng(mRide.destination!!.latitude!!, mRide.destination!!.longitude!!))
                        .icon(BitmapDescriptorFactory.fromBitmap(destinationBitmap))
                mDestinationMarker = mGoogleMap.addMarker(destinationMarkerOptions)

                // fitZoomMap sizes its box from these measurements, so fitting is skipped until
                // the map container has a width and height; onResume retries it later.
                if (requireView().findViewById<FrameLayout>(R.id.map_view).measuredWidth > 0 && requireView().findViewById<FrameLayout>(R.id.map_view).measuredHeight > 0) {
                    fitZoomMap(pickupMarkerOptions.position, destinationMarkerOptions.position)
                }
            }
            // The route needs both ends; it is drawn over the markers just added because clear
            // removed all earlier lines.
            if (mRide.destination != null && mRide.departure != null) {
                addRoute()
            }
        }
        return
    }

    /**
     * draw the known route lines, or request the directions between the markers
     */
    private fun addRoute() {
        // mGoogleMap.clear in addMarkers removed the cached lines from the map, so each one is
        // drawn again as a geodesic segment between its first two points.
        if (!mPolyLineList.isNullOrEmpty()) {
            for (singlePolyLine in mPolyLineList ?: ArrayList<Polyline>()) {
                val polylineOptions = PolylineOptions()
                        .add(singlePolyLine.points[0], singlePolyLine.points[1])
                        .width(activity?.resources!!.getInteger(R.integer.route_line_width).toFloat())

                val routeColor = ContextCompat.getColor(requireContext(), R.color.route_color)
                polylineOptions.color(routeColor).geodesic(true)
                mGoogleMap.addPolyline(polylineOptions)
            }
        } else {
            // Without cached lines, directions are requested once between the two marker
            // positions; the flag stays set until removeRoute or the polyline event clears it.
            if (mPickupMarker != null && mDestinationMarker != null) {
                if (!isGettingDirections) {
                    isGettingDirections = true
                    GetDirection(activity, mPickupMarker!!.position, mDestinationMarker!!.position).execute()
                }
            }
        }
    }

    /**
     * calculate the coupon discount for the selected vehicle type
     */
    internal fun calculateDiscount() {
        // Starting from 0 means a null coupon or an unknown discount type gives no discount.
        mDiscount = 0
        if (mCoupon != null) {
            // A fixed coupon's amount is used as the discount as it is, in the same unit as the
            // vehicle amount.
            when (mCoupon!!.discountType) {
                "fixed" -> mDiscount = if (mCoupon != null && mCoupon!!.amount != null) mCoupon!!.amount!!.toLong() else 0
                "percentage" -> {
                    var calc: Long? = null
                    if (mSelectedVehicleType != null && mSelectedVehicleType!!.amount != null) {
                        var discountFraction = 0f
                        if (mCoupon != null && mCoupon!!.amount != null) {
                            // Percentage coupons store hundredths of a percent: an amount of 1500
                            // gives 0.15, so a vehicle amount of 4000 gives a discount of 600.
                            discountFraction = mCoupon!!.amount!!.toFloat() / 10000
                        }
                        calc = (mSelectedVehicleType!!.amount!! * discountFraction).toLong()
                    }
                    // With no maxDiscount, the compared value is calc + 1, which is never at or
                    // below calc, so no cap applies; otherwise the cap applies when maxDiscount is
                    // at or below calc, for example calc 600 with maxDiscount 500 gives 500.
                    if ((if (mCoupon != null && mCoupon!!.maxDiscount != null)
                                    mCoupon!!.maxDiscount!!.toLong()
                                else
                                    (calc ?: 0) + 1)
                                <= (calc ?: 0)) {
                        calc = mCoupon!!.maxDiscount!!.toLong()
                    }
                    // When the vehicle type or its amount is missing, calc stays null and so
                    // mDiscount becomes null, unless maxDiscount is 0 or less.
                    mDiscount = calc
                }
            }
        }
    }

    /**
     * open the promotion validation alert
     * and validate the coupon in the background
     */
    internal fun checkPromotionCoupon() {
        // The dialog cannot be cancelled, so its two buttons or onPause are the only ways it
        // closes.
        promoCouponAlert = AlertDialog.Builder(requireContext())
                .setView(R.layout.alert_promotion_validation)
                .setCancelable(false)
                .show()

        // findViewById on the dialog returns a nullable view, hence the safe calls on each
        // control.
        val couponTitle = promoCouponAlert.findViewById<TextView>(R.id.coupon_title)
        couponTitle?.text = getString("coupon_code")
        val cancel = promoCouponAlert.findViewById<Button>(R.id.cancel)
        cancel?.text = getString("back_to_promotions")
        cancel?.setOnClickListener(FragmentSummaryCheckPromotionCouponClosure(this))
        val okButton = promoCouponAlert.findViewById<Button>(R.id.continue_booking)
        okButton?.text = getString("book_without_coupon")
        okButton?.setOnClickListener(FragmentSummaryCheckPromotionCouponClosure2(this))

        // keys and values are parallel lists: the coupon code from the arguments, with "" by
        // default, and the ride's requested date.
        val keys = ArrayList<String>()
        keys.add("couponCode")
        keys.add("requestedDate")

        val values = ArrayList<String?>()
        values.add(requireArguments().getString(getString(R.string.bundle_promotion_coupon), ""))
        values.add(mRide.requestedDate)

        // The check runs on a background thread; its result is handled by the closure, which also
        // has access to the dialog through this fragment.
        BackgroundExecutor.executeOnBackground(FragmentSummaryCheckPromotionCouponClosure3(this, keys, values), 1000)
    }

    /**
     * edit address (pickup or destination location)
     * open fragment address selection
     */
    internal fun editAddress(pickup: Boolean) {

        // The whole ride and an edit flag are passed on; the chosen address comes back through the
        // EventAddressEdit handler below.
        val address = FragmentAddressSelection.getInstance()
        val bundle = Bundle()
        bundle.putBoolean(getString(R.string.bundle_pickup_selection), pickup)
        bundle.putSerializable(getString(R.string.bundle_ride), mRide)
        bundle.putBoolean(getString(R.string.bundle_edit_address), true)
        address.arguments = bundle
        // Replacing this fragment and adding it to the back stack lets back return here; the
        // double bang throws if the fragment is detached.
        activity?.supportFragmentManager!!.beginTransaction()
                .setCustomAnimations(R.anim.fragment_enter,
                        R.anim.fragment_exit,
                        R.anim.fragment_enter_backstack,
                        R.anim.fragment_exit_backstack)
                .replace(R.id.container, address)
                .addToBackStack(getString(R.string.backstack_edit_address))
                .commit()
    }

    /**
     * Moving the map (location) to specific posotion and zoom to fix the pickup and ddestination markers
     * @param pickupPosition
     * @param destinationPosition
     */
    private fun fitZoomMap(pickupPosition: LatLng, destinationPosition: LatLng) {
        val builder = LatLngBounds.Builder()
        builder.include(pickupPosition)
        builder.include(destinationPosition)
        val bounds = builder.build()
        // The bounds are fitted into 80% of the map container, for example a 1000 by 800 pixel map
        // gives an 800 by 640 box, so the markers keep a margin; the camera moves over 500 ms.
        val widthToSpace = (requireView().findViewById<FrameLayout>(R.id.map_view).measuredWidth * 0.80).toInt()
        val heightToSpace = (requireView().findViewById<FrameLayout>(R.id.map_view).measuredHeight * 0.80).toInt()
        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, widthToSpace, heightToSpace, 0), 500, null)
    }

    /**
     * On the first call the default is read from preferences; after that the current choice is
     * shown again, preferring a Stripe card, then payment data, then just the method id.
     */
    internal fun getDefaultPaymentData() {
        if (defaultPaymentPicked) {
            // A Stripe card is shown only when both its id and its loaded object are present.
            if (mStripeMethodId != null && mStripeMethodId!!.isNotEmpty() && mSelectedStripeData != null) {
                setSelectedPaymentData(mSelectedStripeData)
            } else {
                if (mSelectedPaymentData != null) {
                    setSelectedPaymentData(mSelectedPaymentData)
                } else {
                    setSelectedPaymentData(mSelectedMethodId)
                }
            }
        } else {
            // A missing key gives an empty id, so the local payment data lookup finds nothing and
            // the method id branch below is taken.
            val dataId = jsonDefaultPaymentMethod.get(getString(R.string.bundle_paymentdata_id))?.asString ?: ""
            val paymentData = Application.getPaymentData(dataId)

            val paymentId = jsonDefaultPaymentMethod.get(getString(R.string.bundle_paymentmethod_id))?.asString ?: ""
            // The same payment data id key is read again, so a stored id is first looked up as
            // local payment data and otherwise treated as a Stripe card id.
            val stripeMethodId = jsonDefaultPaymentMethod.get(getString(R.string.bundle_paymentdata_id))?.asString ?: ""

            if (paymentData != null) {
                // On-account payment data is used only when its status is accepted; any other
                // label is used as it is. An unaccepted on-account entry leaves the earlier
                // selection in place, and that earlier selection is what gets displayed.
                if ("on_account" == paymentData.label && "accepted" == paymentData.data.get("status")) {
                    mSelectedPaymentData = paymentData
                } else {
                    if ("on_account" != paymentData.label) {
                        mSelectedPaymentData = paymentData
                    }
                }
                setSelectedPaymentData(mSelectedPaymentData)
            } else {
                // The stored Stripe card is used only for a fixed-price vehicle whose stored
                // method id equals the Stripe id resource.
                if (mSelectedVehicleType != null && mSelectedVehicleType!!.isFixedAmount && getString(R.string.stripe_db_id) == paymentId) {
                    if (!Utils.isNull(stripeMethodId)) {
                        mStripeMethodId = stripeMethodId
                        // The customer's cards are fetched asynchronously; the first card with the
                        // stored id becomes the selection and is shown.
                        CustomerSession.getInstance().getPaymentMethods(com.stripe.android.model.PaymentMethod.Type.Card, object : CustomerSession.PaymentMethodsRetrievalListener {
                            override fun onPaymentMethodsRetrieved(paymentMethods: List<com.stripe.android.model.PaymentMethod>) {
                                for (data in paymentMethods) {
                                    if (stripeMethodId == data.id) {
                                        mSelectedStripeData = data
                                        setSelectedPaymentData(mSelectedStripeData)
                                        return
                                    }
                                }
                                // When no card matches, the stored default is removed and the
                                // method id is emptied, so booking needs a new choice; on error
                                // nothing changes.
                                if (mSelectedStripeData == null && !Utils.isNull(stripeMethodId)) {
                                    Application.removePref(R.string.shared_pref_default_paymentmethod)
                                    mSelectedMethodId = ""
                                }
                            }

                            override fun onError(errorCode: Int, errorMessage: String, stripeError: StripeError?) {
                            }
                        })
                    } else {
                        // A Stripe method stored without a card id is not kept as the default.
                        Application.removePref(R.string.shared_pref_default_paymentmethod)
                        mSelectedPaymentData = null
                    }
                } else {
                    // Stripe iDEAL stored for a vehicle without a fixed price clears every part of
                    // the selection and the display.
                    if (mSelectedVehicleType != null && !mSelectedVehicleType!!.isFixedAmount && getString(R.string.stripe_ideal_db_id) == paymentId) {
                        setSelectedPaymentData(null)
                        mStripeMethodId = ""
                        mSelectedMethodId = ""
                        mSelectedPaymentData = null
                        mSelectedStripeData = null
                    } else {
                        mSelectedPaymentData = null
                        mSelectedStripeData = null
                        // A Stripe method without its card data clears the display and the ids, so
                        // the user has to pick again.
                        if (getString(R.string.stripe_db_id) == paymentId) {
                            setSelectedPaymentData(null)
                            mStripeMethodId = ""
                            mSelectedMethodId = ""
                        } else {
                            // Any other method is shown by its id through the loaded payment
                            // method list.
                            setSelectedPaymentData(mSelectedMethodId)
                        }
                    }
                }
            }
            // The flag is set right away, even while the Stripe card lookup is still running.
            defaultPaymentPicked = true
        }
    }

    /**
     * call api get VehicleType
     */
    private fun getVehicleTypes() {
        // Patching the ride with the current mRide is how vehicle types are reloaded; the response
        // goes to FragmentSummaryGetVehicleTypesClosure.
        if (!gettingVehicles) {
            gettingVehicles = true
            showLoader("loading")
            val backend = Backend.getDefault()
            backend.patch("rides", mRide, mRide.id, FragmentSummaryGetVehicleTypesClosure(this))
        }
    }

    /**
     *  this method is for set up the view for vehicle Types empty state
     */
    internal fun initNoTaxis() {
        // The ride info is hidden and the empty state shown; LinkMovementMethod makes the links
        // kept by Html.fromHtml in the subtitle clickable.
        requireView().findViewById<ConstraintLayout>(R.id.empty_vehicle_list).visibility = View.VISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.ride_info_container).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.empty_view_title).text = Html.fromHtml(getString("no_vehicles_title"))
        requireView().findViewById<TextView>(R.id.empty_view_sub_title).text = Html.fromHtml(getString("no_vehicles_sub_title"))
        requireView().findViewById<TextView>(R.id.empty_view_sub_title).movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * this method for post Payment and call API for payment
     */
    internal fun onPerformPayment() {
        // The request is stopped when no payment method is chosen, unless an active coupon brings
        // the ride amount to "0". The dialog is posted to the main thread whatever thread calls
        // this.
        if (!(mCouponActive && "0" == mRide.amount) && (Utils.isNull(mSelectedMethodId) || mSelectedMethodId == "")) {
            BackgroundExecutor.executeOnMainThread(Runnable {
                hideLoader("loading")
                AlertDialog.Builder(requireContext())
                        .setTitle(getString("error_title"))
                        .setMessage(getString("error_no_payment_method"))
                        .setNeutralButton(getString("ok"), null).show()
            })
            return
        }

        showLoader("loading")

        // A fixed-price ride sends its ride amount. Otherwise the amount is "0", unless the
        // payment trigger is completed and a Stripe or Stripe iDEAL method is chosen, which sends
        // the set amount "3000".
        var price = "0"
        if (mSelectedVehicleType != null && mSelectedVehicleType!!.isFixedAmount) {
            price = mRide.amount.toString()
        } else {
            if ("completed".equals(mRide.paymentTrigger, true) && (getString(R.string.stripe_ideal_db_id) == mSelectedMethodId || getString(R.string.stripe_db_id) == mSelectedMethodId)) {
                price = "3000"
            }
        }

        val callback = FragmentSummaryOnPerformPaymentCallbackClosure(this, price)

        // An existing payment is patched in place when it belongs to this order or to no order,
        // and the current order has no payments yet.
        if (mPayment != null && (mPayment!!.orderId == null || mPayment!!.orderId.equals(mRide.orderId, true))) {

            if (Utils.isNull(OrderManager.getInstance().currentOrder?.payments)) {
                val payment = Payment()
                payment.paymentMethodId = mSelectedMethodId
                if (mSelectedPaymentData != null)
                    payment.paymentDataId = mSelectedPaymentData!!.id
                payment.amount = price
                val backend = Backend.getDefault()
                backend.patch("payments", payment, mPayment?.id, callback)
                return
            }
        }
        // Otherwise the order's payments are fetched. On failure a new payment is posted, but only
        // if the current order has no payments. On success the body becomes mPayment and is
        // patched.
        Backend.getDefault().get("orders", mRide.orderId, "payments", object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                val payment = Payment()
                payment.paymentMethodId = mSelectedMethodId
                if (mSelectedPaymentData != null && mSelectedPaymentData!!.id != null)
                    payment.paymentDataId = mSelectedPaymentData!!.id
                payment.orderId = mRide.orderId
                payment.amount = price
                payment.userId = Backend.getDefault().getUserManager().getCurrentUserId()

                // check already payment object exists
                if (Utils.isNull(OrderManager.getInstance().getCurrentOrder().getPayments())) {
                    Backend.getDefault().post("payments", payment, callback)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is parsed as a single Payment; a null body throws on the double bang.
                mPayment = Utils.fromJson<Payment>(response.body!!.string(), Payment::class.java)

                val payment = Payment()
                payment.paymentMethodId = mSelectedMethodId
                if (mSelectedPaymentData != null)
                    payment.paymentDataId = mSelectedPaymentData!!.id
                payment.orderId = mRide.orderId
                payment.amount = price

                val backend = Backend.getDefault()
                backend.patch("payments", payment, mPayment?.id, callback)
            }
        })
    }

    /**
     * call api for order ride
     */
    private fun orderRide() {
        // ride is a partial patch that carries only the fields set below, and it is sent against
        // mRide's id.
        val ride = Ride()
        showLoader("loading")
        val tv = requireView().findViewById<TextView>(R.id.add_flight_number)
        val flightNumber = tv.text.toString().trim()
        driverNote = requireView().findViewById<TextView>(R.id.add_note).text.toString().trim()

        // Fee of the chosen method: fixed costs plus a whole percent of the net amount. For
        // example, a vehicle amount of 4000, a discount of 600, costs of 50 and a percentage of 2
        // give (0.50 + 34.00 * 0.02) * 100 = 118. The fraction is truncated by toLong.
        for (method in mPaymentMethods ?: ArrayList()) {
            if (method.id == mSelectedMethodId) {
                if (!Utils.isNull(method.transactionPercentage) && !Utils.isNull(method.transactionCosts)) {
                    val netAmount = if (mSelectedVehicleType != null && mSelectedVehicleType!!.amount != null) (mSelectedVehicleType!!.amount!! - (mDiscount
                            ?: 0)).toFloat() / 100f else 0f
                    mTransactionCosts = ((method.transactionCosts!!.toLong() / 100f + netAmount * (method.transactionPercentage!!.toLong() / 100f)) * 100).toLong()
                } else if (!Utils.isNull(method.transactionPercentage)) {
                    val netAmount = if (mSelectedVehicleType != null && mSelectedVehicleType!!.amount != null) (mSelectedVehicleType!!.amount!! - (mDiscount
                            ?: 0)).toFloat() / 100f else 0f
                    mTransactionCosts = ((netAmount * (method.transactionPercentage!!.toLong() / 100f)) * 100).toLong()
                } else if (!Utils.isNull(method.transactionCosts)) {
                    mTransactionCosts = method.transactionCosts!!.toLong()
                } else {
                    mTransactionCosts = 0
                }
            }
        }

        ride.currency = if (mSelectedVehicleType != null) mSelectedVehicleType!!.currency else null

        // For a fixed price, the amount is vehicle minus discount plus fee when the difference is
        // positive, for example 4000 - 600 + 118 = 3518. A discount at or above the vehicle amount
        // gives "0" and no fee. calculatedAmount keeps the undiscounted price.
        if (mSelectedVehicleType != null && mSelectedVehicleType!!.isFixedAmount) {
            if ((if (mSelectedVehicleType != null && mSelectedVehicleType!!.amount != null)
                        mSelectedVehicleType!!.amount!! - (mDiscount
                                ?: 0)
                        else
                            0L) > 0) {
                ride.amount = ((if (mSelectedVehicleType != null && mSelectedVehicleType!!.amount != null) mSelectedVehicleType!!.amount!! - (mDiscount
                        ?: 0) else 0L) + (mTransactionCosts ?: 0)).toString()
            } else {
                ride.amount = "0"
            }
            ride.calculatedAmount = (if (mSelectedVehicleType != null && mSelectedVehicleType!!.amount != null) mSelectedVehicleType!!.amount else 0).toString()
        } else {
            // Without a fixed price both amounts are "0"; the price is left to the payment flow.
            ride.amount = "0"
            ride.calculatedAmount = "0"
        }

        if (flightNumber.isNotEmpty()) {
            ride.flightNumber = flightNumber
        }
        if (driverNote != null && driverNote!!.isNotEmpty()) {
            ride.note = driverNote
        }

        // Pre-booked fixed-price rides are paid at pickup time and all others on completion; when
        // a trigger already exists, the patch carries a new one only if it differs.
        if (Utils.isNull(mRide.paymentTrigger)) {
            if (!mRide.onDemand && mSelectedVehicleType != null && mSelectedVehicleType!!.isFixedAmount) {
                ride.paymentTrigger = "pickupTime"
            } else {
                ride.paymentTrigger = "completed"
            }
        } else if (!mRide.onDemand && mSelectedVehicleType != null && mSelectedVehicleType!!.isFixedAmount && !mRide.paymentTrigger.equals("pickupTime", true)) {
            ride.paymentTrigger = "pickupTime"
        } else if ((mRide.onDemand || !mSelectedVehicleType!!.isFixedAmount) && !mRide.paymentTrigger.equals("completed", true)) {
            ride.paymentTrigger = "completed"
        }

        // The backend receives an empty tag when no vehicle type is chosen.
        ride.vehicleType = mSelectedVehicleType?.tag ?: ""

        // For fixed prices the coupon discount sent is capped at the vehicle amount, so an amount
        // of 400 with a discount of 600 sends "400"; a null discount throws on the double bang.
        if (mCouponActive) {
            ride.couponId = mRide.couponId
            if (mSelectedVehicleType != null && mSelectedVehicleType!!.isFixedAmount) {
                if (mSelectedVehicleType!!.amount!! < mDiscount!!) {
                    ride.couponDiscount = mSelectedVehicleType!!.amount.toString()
                } else {
                    ride.couponDiscount = mDiscount.toString()
                }
            } else {
                ride.couponDiscount = mDiscount.toString()
            }
        }

        if ("pickupTime".equals("completed", true) && !mSelectedVehicleType!!.isFixedAmount) {
            if (mSelectedPaymentData != null && mSelectedPaymentData!!.paymentMethodId.equals(getString(R.string.adyen_cc_db_id), true)) {
                AlertDialog.Builder(requireContext())
                        .setTitle(getString("attention"))
                        .setMessage(getString("creditcard_book_message"))
                        .setPositiveButton(getString("ok"), FragmentSummaryOrderRideClosure(this, ride))
                        .setNegativeButton(getString("cancel")) { _, _ -> hideLoader("loading") }
                        .show()

                return
            }
        }

        // Stripe needs a card id; without one booking stops here with an error instead of patching
        // the ride.
        if (getString(R.string.stripe_db_id) == mSelectedMethodId && Utils.isNull(mStripeMethodId)) {
            hideLoader("loading")
            showMessage(getString("error_no_payment_method"))
            return
        }
        val backend = Backend.getDefault()
        // The patched ride's response goes to FragmentSummaryOrderRideClosure3.
        backend.patch("rides", ride, mRide.id, FragmentSummaryOrderRideClosure3(this))
    }

    /**
     * order.model processing method call Api after order
     */
    internal fun processOrder() {
        // The flag marks an order in processing; the order comes from OrderManager, not from
        // mRide.
        mProcessingOrder = true
        val order = OrderManager.getInstance().currentOrder
        order.process(order.id, FragmentSummaryProcessOrderClosure(this))
    }

    /**
     *  remove the drawn route lines
     */
    private fun removeRoute() {
        if (mPolyLineList == null) return
        // Walking the indices backwards keeps removeAt from shifting the entries not yet visited;
        // each line is taken off the map before it is dropped from the list.
        for (index in mPolyLineList?.indices?.reversed() ?: ArrayList<Int>()) {
            mPolyLineList?.get(index)!!.remove()
            mPolyLineList?.removeAt(index)
        }
        // Clearing the flag lets the next addRoute request directions again.
        isGettingDirections = false
    }

    /**
     * show the selected payment method (Stripe card, payment data or payment method id)
     */
    @SuppressLint("SetTextI18n")
    private fun setSelectedPaymentData(paymentData: Any?) {
        // The update is posted to the main thread and skipped once the view is gone, so async
        // callers can call this at any time.
        BackgroundExecutor.executeOnMainThread(Runnable {
            if (view != null) {
                // The argument type picks the display. A Stripe card shows its last four digits,
                // for example "**** **** **** 1234", with a card icon.
                if (paymentData is com.stripe.android.model.PaymentMethod) {
                    requireView().findViewById<TextView>(R.id.payment_method).text = "**** **** **** " + paymentData.card?.last4
                    requireView().findViewById<ImageView>(R.id.payment_method_icon).setImageResource(R.drawable.creditcard)
                } else if (paymentData is PaymentData) {
                    // The text falls back from card number to label to holder name.
                    requireView().findViewById<TextView>(R.id.payment_method).text = paymentData.cardNumber
                            ?: paymentData.label ?: paymentData.holderName

                    if (paymentData.type != "paypal") {
                        // The icon is looked up by name from the brand, for example brand visa
                        // gives the mipmap ady_card_visa; when no resource is found, the generic
                        // card icon is used.
                        val drawableResId = Application.getSharedInstance().getResId("ady_card_" + paymentData.brand, "mipmap")
                        if (!Utils.isNull(drawableResId)) {
                            requireView().findViewById<ImageView>(R.id.payment_method_icon).setImageResource(drawableResId)
                        } else {
                            requireView().findViewById<ImageView>(R.id.payment_method_icon).setImageResource(R.drawable.creditcard)
                        }
                    } else {
                        requireView().findViewById<ImageView>(R.id.payment_method_icon).setImageResource(R.drawable.paypal)
                    }
                } else {
                    // Any other value is treated as a payment method id. Nothing is shown until
                    // mPaymentMethods has loaded, a tag outside the list keeps the previous icon,
                    // and the matched tag is also written into mRide.paymentMethod.
                    for (paymentMethod in mPaymentMethods ?: ArrayList()) {
                        if (paymentMethod.id == paymentData) {
                            requireView().findViewById<TextView>(R.id.payment_method).text = getString(paymentMethod.tag)
                            when (paymentMethod.tag) {
                                "cash_in_cab" -> requireView().findViewById<ImageView>(R.id.payment_method_icon).setImageResource(R.drawable.cash)
                                "creditcard_in_cab" -> requireView().findViewById<ImageView>(R.id.payment_method_icon).setImageResource(R.drawable.creditcard)
                                "debitcard_in_cab" -> requireView().findViewById<ImageView>(R.id.payment_method_icon).setImageResource(R.drawable.pin)
                                "adyen_ideal_direct" -> requireView().findViewById<ImageView>(R.id.payment_method_icon).setImageResource(R.drawable.adyen_ideal)
                                "stripe_direct" -> requireView().findViewById<ImageView>(R.id.payment_method_icon).setImageResource(R.drawable.creditcard)
                                "on_account_free" -> requireView().findViewById<ImageView>(R.id.payment_method_icon).setImageResource(R.drawable.creditcard)
                            }
                            mRide.paymentMethod = paymentMethod.tag
                            break
                        }
                    }
                }
            }
        })
    }

    /**
     * open fragmenet Banks List
     */
    internal fun startIdeal() {
        // The bank selection screen gets the order id and the current payment's amount and id, or
        // null for both when no payment exists yet.
        val fragment = IdealBankSelectFragment.getInstance()
        val bundle = Bundle()
        bundle.putBoolean(getString(R.string.bundle_booking_ride), true)
        bundle.putString(getString(R.string.bundle_orderid), mRide.orderId)
        bundle.putString(getString(R.string.bundle_payment_amount), if (mPayment != null) mPayment!!.amount else null)
        bundle.putString(getString(R.string.bundle_payment_id), if (mPayment != null) mPayment!!.id else null)
        fragment.arguments = bundle

        activity?.supportFragmentManager?.beginTransaction()!!
                .setCustomAnimations(R.anim.dialog_enter,
                        R.anim.dialog_exit,
                        R.anim.dialog_enter,
                        R.anim.dialog_exit)
                .replace(R.id.container, fragment, "ideal select bank")
                .addToBackStack("ideal select bank")
                .commit()
    }

    /**
     * call api for payment after select payment
     * @param type
     */
    internal fun startStripe(type: com.stripe.android.model.PaymentMethod.Type) {
        showLoader("loading")
        val backend = Backend.getDefault()
        // The intent is created for the current payment; the response and the requested method
        // type go to FragmentSummaryStartStripeClosure.
        backend.post("payments", mPayment?.id + "/createPaymentIntent", FragmentSummaryStartStripeClosure(this, type))
    }

    /**
     * call the authorize api for the current payment
     */
    fun authorisePayment() {
        // Only the first call starts the request; the double bang throws when no payment exists.
        if (!mProcessingPayment) {
            mProcessingPayment = true
            val backend = Backend.getDefault()
            backend.post("payments", mPayment!!.id + "/authorize", FragmentSummaryAuthorisePaymentClosure(this))
        }
    }

    /**
     * hand the result to Stripe, or without result data
     * start a background task for the payment in progress
     * @param requestCode
     * @param resultCode
     * @param data
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.e("TEST", "onActivityResult SUmmary: $requestCode \n$data")
        // Result data is handed to Stripe. With no data and a payment in progress, a polling
        // closure is started instead. The closure gets the holder that contains itself, together
        // with a counter that starts at 0.
        if (data != null) {
            showLoader("loading")
            stripe.onPaymentResult(requestCode, data, FragmentSummaryOnActivityResultClosure(this))
        } else if (paymentInProgress) {
            if (mPayment?.id != null) {
                showLoader("loading")
                val counter = AtomicReference<Int?>(0)
                val timerRunnable = AtomicReference<Runnable?>(null)
                timerRunnable.set(FragmentSummaryOnActivityResultClosure2(this, counter, timerRunnable))
                BackgroundExecutor.executeOnBackground(timerRunnable.get())
            }
        }
    }

    /**
     * read the ride and the default payment method, load the payment methods and set up Stripe
     * @param savedInstanceState
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment registers here and again in onResume, because onStop unregisters it.
        EventBus.getDefault().register(this)
        // The cast throws when the arguments carry no ride.
        mRide = arguments?.getSerializable(getString(R.string.bundle_ride)) as Ride
        // Method and payment data ids come from the stored default; the payment data id also seeds
        // the Stripe card id.
        mSelectedMethodId = jsonDefaultPaymentMethod.get(getString(R.string.bundle_paymentmethod_id))?.asString ?: ""
        mSelectedPaymentDataId = jsonDefaultPaymentMethod.get(getString(R.string.bundle_paymentdata_id))?.asString ?: ""
        mStripeMethodId = mSelectedPaymentDataId
        // the fetched list is set by the callback, which may come back before the call returns null
        Application.getPaymentMethods(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val body = response.body?.string()
                val collType: Type = FragmentSummaryOnCreateOnResponseTypeClosure1x1().type
                // The Type from the closure lets Gson build a generic list of PaymentMethod; a
                // failed request leaves the list as it was.
                mPaymentMethods = Utils.fromJson<Any>(body, collType) as ArrayList<PaymentMethod>?
            }

            override fun onFailure(call: Call, e: IOException) {}
        })?.let { mPaymentMethods = it }
        val stripeKey = getString(R.string.stripe_live_key)
        // Stripe is only created when a key is present; otherwise the lateinit stays unset, and
        // onActivityResult with data would throw.
        if (!Utils.isNull(stripeKey)) {
            stripe = Stripe(requireContext(), stripeKey)
        }
    }

    /**
     * @param inflater
     * @param container
     * @param savedInstanceState
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_order_summary_new, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * to get Address Edite Event and set Pick up or Dropped
     * @param event  EventAddressEdit
     */
    @Subscribe(sticky = true)
    fun onEvent(event: EventAddressEdit) {
        // The edited end of the ride is replaced, vehicle types are reloaded for the new route,
        // and the cached lines are dropped so the route is requested again.
        if (event.isPickUp) {
            mRide.departure = event.address
        } else {
            mRide.destination = event.address
        }
        getVehicleTypes()
        mPolyLineList = null
        // Removing the sticky event stops it from being delivered again when the fragment
        // registers in onResume.
        EventBus.getDefault().removeStickyEvent(event)
    }

    /**
     * dismiss the promotion alert and keep the driver note
     */
    override fun onPause() {
        super.onPause()
        // The lateinit dialog is checked with isInitialized, because reading it before
        // checkPromotionCoupon has run would throw.
        if (::promoCouponAlert.isInitialized && promoCouponAlert.isShowing) {
            promoCouponAlert.dismiss()
        }

        // The note is kept so onViewCreated can put it back when the view is recreated.
        val tv = requireView().findViewById<TextView>(R.id.add_note)
        driverNote = tv.text.toString().trim()
    }

    /**
     * register for events, fit the map to the markers and reload the vehicle types
     */
    override fun onResume() {
        super.onResume()

        // The fragment registers again here because onStop unregisters it.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        // MapView needs its lifecycle calls forwarded by hand.
        requireView().findViewById<MapView>(R.id.map_view)?.onResume()
        // The elvis gives -1 when the view is missing, so the fit runs only with both markers
        // present and a measured map container.
        if (mPickupMarker != null && mDestinationMarker != null && requireView().findViewById<FrameLayout>(R.id.map_view)?.measuredWidth ?: -1 > 0 &&
                requireView().findViewById<FrameLayout>(R.id.map_view)?.measuredHeight ?: -1 > 0) {
            fitZoomMap(mPickupMarker!!.position, mDestinationMarker!!.position)
        }
        view?.let {
            // Vehicle types are not reloaded while a payment is in progress, so the ride is not
            // patched during payment.
            if (!paymentInProgress) {
                getVehicleTypes()
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Unregistering here pairs with the registration in onResume.
        EventBus.getDefault().unregister(this)
        requireView().findViewById<MapView>(R.id.map_view)?.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // MapView needs onCreate with the saved state before getMapAsync; the map is delivered to
        // FragmentSummaryOnViewCreatedClosure.
        requireView().findViewById<MapView>(R.id.map_view)?.onCreate(savedInstanceState)
        requireView().findViewById<MapView>(R.id.map_view).getMapAsync(FragmentSummaryOnViewCreatedClosure(this))
        requireView().findViewById<TextView>(R.id.list_header_text).text = getString("list_header_text")
        requireView().findViewById<TextView>(R.id.add_flight_number).hint = getString("flight_number")
        requireView().findViewById<TextView>(R.id.add_flight_number).setOnClickListener(FragmentSummaryOnViewCreatedClosure2(this))
        requireView().findViewById<TextView>(R.id.add_note).hint = getString("add_note_placeholder")
        requireView().findViewById<TextView>(R.id.add_note).setOnClickListener(FragmentSummaryOnViewCreatedClosure3(this))
        // The note saved in onPause is restored.
        requireView().findViewById<TextView>(R.id.add_note).text = driverNote

        // After the view is recreated from the back stack, the adapter kept in the field is
        // reattached.
        if (vehicleAdapter != null) requireView().findViewById<RecyclerView>(R.id.vehicle_list).adapter = vehicleAdapter
        val itemDecorator = DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL)
        val decorator = ContextCompat.getDrawable(requireContext(), R.drawable.horizontal_divider)!!
        itemDecorator.setDrawable(decorator)
        requireView().findViewById<RecyclerView>(R.id.vehicle_list).addItemDecoration(itemDecorator)
        requireView().findViewById<RecyclerView>(R.id.vehicle_list).layoutManager = LinearLayoutManager(requireContext())

        requireView().findViewById<TextView>(R.id.payment_method).hint = getString("select_payment_option")
        requireView().findViewById<TextView>(R.id.payment_method).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val fragment = PaymentSettingsFragment.getInstance()

                val bundle = Bundle()
                // The payment settings screen gets the ride date, whether the ride is on demand,
                // whether the price is fixed and the currency; the choice comes back as
                // PaymentDataSelectedEvent.
                bundle.putBoolean(getString(R.string.bundle_isordering), true)
                bundle.putString(getString(R.string.bundle_ride_date), mRide.requestedDate)
                bundle.putBoolean(getString(R.string.bundle_isondemand), mRide.onDemand)
                bundle.putBoolean(getString(R.string.bundle_fixed_price), mSelectedVehicleType != null && mSelectedVehicleType!!.isFixedAmount)
                bundle.putString(getString(R.string.bundle_currency_code), if (mSelectedVehicleType != null) mSelectedVehicleType!!.currency else null)
                // The coupon is passed only while one is active.
                if (mCouponActive) {
                    bundle.putSerializable(getString(R.string.current_coupon), mCoupon)
                }
                fragment.arguments = bundle

                activity?.supportFragmentManager!!.beginTransaction()
                        .setCustomAnimations(animlist[0], animlist[1], animlist[2], animlist[3])
                        .replace(R.id.container, fragment, "paymentSettings")
                        .addToBackStack("paymentSettings")
                        .commit()
            }
        })
        // The menu button pops the back stack.
        requireView().findViewById<FloatingActionButton>(R.id.menu_button).setOnClickListener { activity?.supportFragmentManager!!.popBackStack() }
        requireView().findViewById<ConstraintLayout>(R.id.time_button_container).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val fragment = FragmentOrder.getInstance()

                val args = Bundle()
                args.putBoolean("functionalMap", false)
                args.putBoolean("setLocation", true)
                args.putBoolean(getString(R.string.bundle_edit_pickup_time), true)
                args.putBoolean(getString(R.string.bundle_select_time), true)
                // The requested date is parsed and shown in the Europe/Amsterdam zone, as the book
                // button subtitle uses.
                args.putSerializable(getString(R.string.bundle_time), DateTime.parse(mRide.requestedDate).withZone(DateTimeZone.forID("Europe/Amsterdam")))
                args.putSerializable(getString(R.string.bundle_ride), mRide)
                fragment.arguments = args

                activity?.supportFragmentManager!!.beginTransaction()
                        .setCustomAnimations(R.anim.fragment_enter,
                                R.anim.fragment_exit,
                                R.anim.fragment_enter_backstack,
                                R.anim.fragment_exit_backstack)
                        .replace(R.id.container, fragment)
                        .addToBackStack(getString(R.string.backstack_edit_address))
                        .commit()
            }
        })
        // When the view is recreated, the book button is set up again for the chosen vehicle, and
        // the empty state is shown when the list has no items.
        mSelectedVehicleType?.let { setupBookButton(it) }
        if (vehicleAdapter != null) {
            if (vehicleAdapter!!.getItemCount() == 0) {
                initNoTaxis()
                setupBookButton(null)
            }
        }
    }

    /**
     * process order Request callback
     */
    fun processOrderRequest() {
        // Same flag as processOrder; here the order request is processed and the result goes to
        // FragmentSummaryProcessOrderRequestClosure.
        mProcessingOrder = true
        val order = OrderManager.getInstance().currentOrder
        order.processRequest(order.id, FragmentSummaryProcessOrderRequestClosure(this))
    }

    /**
     * processPayment service API
     * and send result to FragmentSummaryProcessPaymentClosure
     */
    fun processPayment() {
        // Only the first call starts the request; the result goes to
        // FragmentSummaryProcessPaymentClosure.
        if (!mProcessingPayment) {
            mProcessingPayment = true
            val backend = Backend.getDefault()
            backend.post("payments", mPayment?.id + "/process", FragmentSummaryProcessPaymentClosure(this))
        }
    }

    /**
     * set up Book Button
     * @param vehicleType for show text (tag of vehicle Type)
     */
    @SuppressLint("SetTextI18n")
    fun setupBookButton(vehicleType: VehicleType?) {
        // An empty vehicle list turns the book button into a retry that reloads vehicle types, and
        // the time button is hidden.
        if (vehicleAdapter != null) {
            if (vehicleAdapter!!.getItemCount() == 0) {
                requireView().findViewById<TextView>(R.id.button_title)?.text = getString("try_again")
                requireView().findViewById<ConstraintLayout>(R.id.book_button)?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        getVehicleTypes()
                    }
                })
                requireView().findViewById<ConstraintLayout>(R.id.time_button_container)?.visibility = View.GONE
                return
            }
        }
        // With no vehicle chosen, the button prompts for a choice and its click goes to
        // FragmentSummarySetupBookButtonClosure3.
        if (vehicleType == null) {
            requireView().findViewById<TextView>(R.id.button_title)?.text = getString("title_pick_vehicle")
            requireView().findViewById<TextView>(R.id.button_sub_title)?.text = ""
            requireView().findViewById<ConstraintLayout>(R.id.time_button_container)?.visibility = View.GONE
            requireView().findViewById<ConstraintLayout>(R.id.book_button)?.setOnClickListener(FragmentSummarySetupBookButtonClosure3)
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.book_button)?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // Booking needs a method id, and for the Stripe method also a card id;
                    // otherwise an error message is shown.
                    if (!Utils.isNull(mSelectedMethodId) && (getString(R.string.stripe_db_id) != mSelectedMethodId || !Utils.isNull(mStripeMethodId))) {
                        orderRide()
                    } else {
                        showMessage(getString("error_no_payment_method"))
                    }
                }
            })
            // The translation is preferred over the tag as the key for the vehicle name.
            var tag = vehicleType.tag
            if (vehicleType.translation != null) {
                tag = vehicleType.translation
            }
            // The {{tag}} placeholder in the button template is replaced with the vehicle name;
            // on-demand rides also show the time button so a pickup time can be set.
            if (mRide.onDemand) {
                requireView().findViewById<TextView>(R.id.button_title)?.also { it.text = getString("order_on_demand_button").replace("{{tag}}", getString(tag)) }
                requireView().findViewById<TextView>(R.id.button_sub_title)?.text = ""
                requireView().findViewById<ConstraintLayout>(R.id.time_button_container)?.visibility = View.VISIBLE
            } else {
                requireView().findViewById<TextView>(R.id.button_title)?.also { it.text = getString("order_pre_book_button").replace("{{tag}}", getString(tag)) }
                // Pre-booked rides show the requested date and time in the Europe/Amsterdam zone,
                // formatted for the device locale.
                requireView().findViewById<TextView>(R.id.button_sub_title)?.also { it.text = DateTimeFormat.mediumDate().withZone(DateTimeZone.forID("Europe/Amsterdam")).withLocale(Locale.getDefault()).print(DateTime(mRide.requestedDate)) + " " + getString("at") + " " + DateTimeFormat.shortTime().withZone(DateTimeZone.forID("Europe/Amsterdam")).withLocale(Locale.getDefault()).print(DateTime(mRide.requestedDate)) }
                requireView().findViewById<ConstraintLayout>(R.id.time_button_container)?.visibility = View.GONE
            }
        }
    }

    /**
     * to get the Pickup Time Edit Event and set the requested date
     * @param event  EventPickupTimeEdit
     */
    @Subscribe(sticky = true)
    fun onEvent(event: EventPickupTimeEdit) {
        // Choosing a pickup time makes the ride pre-booked, and vehicle types are reloaded for
        // that time.
        mRide.requestedDate = event.pickupTime.toString()
        mRide.onDemand = false
        getVehicleTypes()
        EventBus.getDefault().removeStickyEvent(event)
    }

    /**
     * to get Payment Data Selected and set the Payment method
     * @param event  PaymentDataSelectedEvent
     */
    @SuppressLint("SetTextI18n")
    @Subscribe(sticky = true)
    fun onEvent(event: PaymentDataSelectedEvent) {
        // A Stripe card takes precedence; then payment data; otherwise only the method id is kept
        // and the other two selections are cleared.
        if (event.stripeMethod != null) {
            mSelectedMethodId = event.paymentmethodId
            mSelectedStripeData = event.stripeMethod
            mStripeMethodId = if (mSelectedStripeData != null) mSelectedStripeData!!.id else null
            setSelectedPaymentData(mSelectedStripeData)
        } else {
            if (event.paymentData != null) {
                mSelectedPaymentData = event.paymentData
                mSelectedMethodId = event.paymentmethodId
                setSelectedPaymentData(mSelectedPaymentData)
            } else {
                mSelectedPaymentData = null
                mSelectedStripeData = null
                mSelectedMethodId = event.paymentmethodId
                setSelectedPaymentData(mSelectedMethodId)
            }
        }
        EventBus.getDefault().removeStickyEvent(event)
    }

    /**
     * get the coupon event
     * @param event CouponEvent
     */
    @Subscribe(sticky = true)
    fun onEvent(event: CouponEvent) {
        // A coupon without an id leaves an empty coupon id on the ride. The adapter is refreshed,
        // and the discount is recalculated against the currently chosen vehicle type.
        mCoupon = event.getmCoupon()
        mRide.couponId = if (mCoupon != null && mCoupon!!.couponId != null) mCoupon!!.couponId else ""
        mCouponActive = true
        vehicleAdapter?.coupon = mCoupon
        vehicleAdapter?.notifyDataSetChanged()
        calculateDiscount()
        EventBus.getDefault().removeStickyEvent(event)
    }

    /**
     * update the payment status to captured or canceled
     * @param event EventPaymentSuccessful
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN_ORDERED)
    fun onEvent(event: EventPaymentSuccessful) {
        // The event is ignored when the fragment has no activity or the activity is finishing.
        if (activity == null || activity != null && activity!!.isFinishing) {
            return
        }
        showLoader("loading")
        val payment = Payment()

        // The payment is patched as captured or canceled, and each result goes to its own closure
        // along with the event.
        if (event.isPaid) {
            payment.status = "captured"
            val backend = Backend.getDefault()
            backend.patch("payments", payment, mPayment?.id, FragmentSummaryOnEventClosure(this, event))
        } else {
            payment.status = "canceled"
            val backend = Backend.getDefault()
            backend.patch("payments", payment, mPayment?.id, FragmentSummaryOnEventClosure2(this, event))
        }

    }

    /**
     * validate Adyen Transaction
     * The onEvent method is about ThreadMode.MAIN
     * @param event handled the Event3DSAuth
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEvent(event: Event3DSAuth) {
        // The sticky event is removed first, so it is handled only once even when its data is
        // incomplete.
        EventBus.getDefault().removeStickyEvent(event)
        if (event.md == null || event.paRes == null) {
            BackgroundExecutor.executeOnMainThread(Runnable {
                AlertDialog.Builder(requireContext())
                        .setTitle(getString("adyen_validation_error"))
                        .setMessage(getString("3ds_auth_error"))
                        .setNegativeButton(getString("ok"), null).show()
            })

        } else {
            showLoader("loading")

            // md and paResponse are posted to the authorize3d endpoint of the current payment; the
            // double bang throws when no payment exists.
            val paymentObject = JsonObject()
            paymentObject.addProperty("md", event.md)
            paymentObject.addProperty("paResponse", event.paRes)

            val backend = Backend.getDefault()
            backend.post("payments", paymentObject, mPayment!!.id + "/authorize3d", FragmentSummaryOnEventClosure3(this))
        }
    }

    /**
     * draw the route lines of the directions result
     * @param addPolyLineEvent
     */
    @Subscribe
    fun onEvent(addPolyLineEvent: AddPolyLineEvent) {
        // The directions request is marked finished only while the activity is alive.
        if (activity != null && !activity!!.isFinishing) {
            isGettingDirections = false
        }
        // The new lines replace the list, so addRoute will redraw them after the next map clear
        // instead of requesting directions again.
        mPolyLineList = ArrayList()
        for (polylineOptions in addPolyLineEvent.mLineList) {
            val polyline = mGoogleMap.addPolyline(polylineOptions)
            mPolyLineList?.add(polyline)
        }
    }

    companion object {
        /**
         * Creates an empty fragment; the caller must set arguments containing the ride before
         * onCreate runs.
         */
        fun getInstance(): FragmentSummary {
            return FragmentSummary()
        }
    }

    override fun onDestroyView() {
        // the view is gone by onDestroy, so its map view is destroyed with it here
        view?.findViewById<MapView>(R.id.map_view)?.onDestroy()
        super.onDestroyView()
    }
}
