/*
 * Runs the ride-ordering screen: a map child fragment, the pickup and destination fields and a
 * pickup-time picker, with onward navigation to address selection or the summary. Arguments read
 * in onCreate pick the mode: time-only with a ride passed in, edit-pickup-time that reports the
 * chosen time through a sticky event, or normal, which asks the order manager for a new ride.
 * Pickup addresses arrive as OrderAddressEvent, are stored in mPickupAddress and trigger an ETA
 * request once mRide is initialized. mSelectingTime and mOnlyDateSelect together decide what the
 * back press and the menu button do.
 */
package com.peldafen.passenger.fragments

import android.animation.ObjectAnimator
import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentManager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.peldafen.passenger.R
import com.peldafen.passenger.base.Application
import com.peldafen.passenger.base.BackgroundExecutor
import com.peldafen.passenger.base.BaseFragment
import com.peldafen.passenger.data.Utils
import com.peldafen.passenger.data.managers.Backend
import com.peldafen.passenger.data.managers.OrderManager
import com.peldafen.passenger.data.models.Address
import com.peldafen.passenger.data.models.Ride
import com.peldafen.passenger.events.CloseAppEvent
import com.peldafen.passenger.events.DrawerEvent
import com.peldafen.passenger.events.EventPickupTimeEdit
import com.peldafen.passenger.events.OrderAddressEvent
import java.util.Locale
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat

class FragmentOrder : BaseFragment() {

    /**
     * Time passed in under bundle_time; it seeds both selectedDate and selectedTime only when
     * mEditPickupTime is also true.
     */
    internal var mEditTime: DateTime? = null
    /**
     * Set by initDateSelect and cleared when back or the menu button returns to ride info; while
     * true, address events are ignored and back/menu leave time selection instead of closing the
     * app or opening the drawer.
     */
    private var mSelectingTime = false
    /**
     * Filled by onEvent; copied into mRide.departure before address selection and sent as
     * coordinates in getETA.
     */
    internal var mPickupAddress: Address? = null
    /**
     * In time-only mode this comes from the arguments; goToAddressSelection, goToSummary and
     * onEvent check isInitialized before relying on it.
     */
    internal lateinit var mRide: Ride

    /**
     * When true, confirming a time posts EventPickupTimeEdit and pops back instead of writing the
     * time into mRide.
     */
    internal var mEditPickupTime = false
    /**
     * Time-only mode: the view opens straight into time selection, and back/menu pop the back
     * stack.
     */
    internal var mOnlyDateSelect = false

    /**
     * Only hour and minute are taken from this in the confirm handler, and only year, month and
     * day from selectedDate.
     */
    var selectedTime: DateTime? = null
    var selectedDate: DateTime? = null
    /**
     * Lower bound for the confirmed time; Joda's isBefore treats a null argument as the current
     * instant.
     */
    var minimumOrderTime: DateTime? = null

    /**
     * Prints the medium date and the short time, both in the Europe/Amsterdam zone and the default
     * locale, joined by the string looked up under "at", giving the shape "<date> <at> <time>".
     */
    fun formatDateTime(dateTime: DateTime): String {
        return "%s %s %s".format(
                DateTimeFormat
                        .mediumDate()
                        .withZone(DateTimeZone.forID("Europe/Amsterdam"))
                        .withLocale(Locale.getDefault())
                        .print(dateTime),
                getString("at"),
                DateTimeFormat
                        .shortTime()
                        .withZone(DateTimeZone.forID("Europe/Amsterdam"))
                        .withLocale(Locale.getDefault())
                        .print(dateTime)
        )
    }

    /**
     * params and values are parallel lists, so each name must sit at the same index as its value.
     * If mPickupAddress is null, both coordinates become the text "null", because Kotlin's
     * toString on a null receiver yields that.
     */
    fun getETA() {
        val params = arrayListOf(
            "departureLat",
            "departureLng",
        )
        val values = arrayListOf(
            mPickupAddress?.latitude.toString(),
            mPickupAddress?.longitude.toString()
        )
        // The backend pair is appended to both lists together so they stay aligned.
        if (!Utils.isNull("dispatchApi")) {
            params.add("backend")
            values.add("dispatchApi")
        }
        // The reply goes to FragmentOrderGetETAClosure, which holds a reference to this fragment.
        Backend.getDefault().get("eta", params, values, FragmentOrderGetETAClosure(this))
    }

    /**
     * The pickup flag tells the selection screen which address is being chosen. When a ride
     * exists, the current pickup address is copied into its departure first, so the ride handed
     * over carries it. A promotion coupon in this fragment's arguments is passed on unchanged.
     */
    private fun goToAddressSelection(pickup: Boolean) {
        val frag = FragmentAddressSelection.getInstance()
        val args = Bundle()
        args.putBoolean(getString(R.string.bundle_pickup_selection), pickup)
        if (this::mRide.isInitialized) {
            if (mPickupAddress != null) {
                mRide.departure = mPickupAddress
            }
            args.putSerializable(getString(R.string.bundle_ride), mRide)
        }

        if (arguments != null && arguments!!.containsKey(getString(R.string.bundle_promotion_coupon))) {
            args.putString(getString(R.string.bundle_promotion_coupon), requireArguments().getString(getString(R.string.bundle_promotion_coupon)))
        }
        frag.arguments = args
        // The !! below throws if the fragment is no longer attached to an activity.
        val fm = activity?.supportFragmentManager
        fm!!.beginTransaction().setCustomAnimations(
                R.anim.fragment_enter, R.anim.fragment_exit,
                R.anim.fragment_enter_backstack,
                R.anim.fragment_exit_backstack)
                .replace(R.id.container, frag)
                .addToBackStack(getString(R.string.backstack_address_selection))
                .commit()
    }

    /**
     * The ride is put into args before the departure check. If the check returns early, those args
     * are dropped and address selection opens with pickup set to false.
     */
    private fun goToSummary() {
        val frag = FragmentSummary.getInstance()
        val args = Bundle()
        args.putSerializable(getString(R.string.bundle_ride), mRide)
        if (this::mRide.isInitialized && mRide.departure == null) {
            goToAddressSelection(false)
            return
        }

        if (arguments != null && arguments!!.containsKey(getString(R.string.bundle_promotion_coupon))) {
            args.putString(getString(R.string.bundle_promotion_coupon), requireArguments().getString(getString(R.string.bundle_promotion_coupon)))
        }

        frag.arguments = args
        val fm = activity?.supportFragmentManager
        fm!!.beginTransaction().setCustomAnimations(
                R.anim.fragment_enter, R.anim.fragment_exit,
                R.anim.fragment_enter_backstack,
                R.anim.fragment_exit_backstack)
                .replace(R.id.container, frag)
                .addToBackStack(getString(R.string.backstack_summary))
                .commit()
    }

    /**
     * Animates the "textSize" property from the current pixel size divided by display density to
     * scaleFrom, reversing forever. For example, 42 px at density 3 starts at 14.
     */
    fun TextInputEditText.sizeScaleAnimation(scaleFrom: Float, duration: Long) {
        val ani = ObjectAnimator.ofFloat(this, "textSize" ,textSize / resources.displayMetrics.density, scaleFrom)
        ani.duration = duration
        ani.repeatCount = ObjectAnimator.INFINITE
        ani.repeatMode = ObjectAnimator.REVERSE
        ani.start()
    }

    /**
     * The layout and the edit text get the same listener so a tap anywhere on a field reacts. This
     * runs from onViewCreated and again when the menu button leaves time selection.
     */
    private fun initClickListeners() {
        requireView().findViewById<TextInputLayout>(R.id.pickup_inputlayout).setOnClickListener {
            goToAddressSelection(true)
        }
        requireView().findViewById<TextInputEditText>(R.id.pickup_address).setOnClickListener {
            goToAddressSelection(true)
        }
        requireView().findViewById<TextInputLayout>(R.id.destination_inputlayout).setOnClickListener {
            goToAddressSelection(false)
        }
        requireView().findViewById<TextInputEditText>(R.id.destination_address).setOnClickListener {
            goToAddressSelection(false)
        }
        requireView().findViewById<TextInputLayout>(R.id.time_inputlayout).setOnClickListener {
            initDateSelect()
        }
        requireView().findViewById<TextInputEditText>(R.id.pickup_time_text).setOnClickListener {
            initDateSelect()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_order_new, container, false)
    }

    /**
     * Shows the loader, enters time-selection state and turns the menu icon into a back arrow.
     * With no current order id, a new ride is created first and the minimal-date callback is
     * passed into that closure. Otherwise the backend is asked directly for
     * orders/<id>/minimalRequestdate. The loader and the result are left to those closures.
     */
    private fun initDateSelect() {
        showLoader("loading")
        mSelectingTime = true
        requireView().findViewById<FloatingActionButton>(R.id.menu_button).apply {
            setImageResource(R.drawable.back_arrow)
        }
        val getMinimalRequestDateCallback = FragmentOrderInitDateSelectCallBackClosure(this@FragmentOrder)
        if (Utils.isNull(OrderManager.getInstance().currentOrder?.id)) {
            Backend.getDefault().orderManager.newRide(FragmentOrderInitDateSelectClosure(this@FragmentOrder, getMinimalRequestDateCallback), false)
        } else {
            Backend.getDefault().get("orders", OrderManager.getInstance().currentOrder.id, "minimalRequestdate", getMinimalRequestDateCallback)
        }
    }

    /**
     * Three cases: outside time selection the app is asked to close; in time-only mode this screen
     * is popped; otherwise ride info is shown again. Unlike the menu button, this path sets
     * ic_action_menu and does not rerun initClickListeners.
     */
    fun backPressed() {
        if (!mSelectingTime) {
            EventBus.getDefault().post(CloseAppEvent())
        } else if (mOnlyDateSelect) {
            activity?.supportFragmentManager?.popBackStack()
        } else {
            requireView().findViewById<FloatingActionButton>(R.id.menu_button).apply {
                setImageResource(R.drawable.ic_action_menu)
            }
            requireView().findViewById<ConstraintLayout>(R.id.pickup_time_container).apply {
                visibility = View.GONE
            }
            requireView().findViewById<ConstraintLayout>(R.id.ride_info_container).apply {
                visibility = View.VISIBLE
            }
            if (mSelectingTime) {
                mSelectingTime = false
            }
        }
    }

    /**
     * The edit time only seeds the selections when the edit flag is also set. Time-only mode casts
     * the bundled ride with a plain as, which throws if it is missing. The bus registration here
     * pairs with the guarded re-registration in onResume and the removal in onStop.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mOnlyDateSelect = arguments?.getBoolean(getString(R.string.bundle_select_time), false) ?: false
        mEditTime = arguments?.getSerializable(getString(R.string.bundle_time)) as? DateTime
        mEditPickupTime = arguments?.getBoolean(getString(R.string.bundle_edit_pickup_time), false) ?: false
        if (mEditTime != null && mEditPickupTime) {
            selectedDate = mEditTime
            selectedTime = mEditTime
        }
        if (!mOnlyDateSelect) {
            Backend.getDefault().orderManager.newRide(FragmentOrderOnCreateClosure(this@FragmentOrder), false)
        } else {
            mRide = arguments?.getSerializable(getString(R.string.bundle_ride)) as Ride
        }
        EventBus.getDefault().register(this)
    }

    /**
     * Ignored in time-only mode and during time selection. When the event carries a platform
     * address, its fields are copied one by one, skipping empty values, and the city falls back
     * from locality to subLocality. Otherwise the ready-made address model is used as is.
     */
    @Subscribe
    fun onEvent(event: OrderAddressEvent) {
        if (!mOnlyDateSelect && !mSelectingTime) {
            val address = Address()
            if (event.mAddress != null) {
                if (event.mAddress.locality != null) {
                    address.city = event.mAddress.locality
                } else if (event.mAddress.subLocality != null) {
                    address.city = event.mAddress.subLocality
                }
                if (!Utils.isNull(event.mAddress.thoroughfare)) {
                    address.streetName = event.mAddress.thoroughfare
                }
                if (!Utils.isNull(event.mAddress.postalCode)) {
                    address.postalCode = event.mAddress.postalCode
                }
                if (!Utils.isNull(event.mAddress.subThoroughfare)) {
                    address.houseNumber = event.mAddress.subThoroughfare
                }
                if (!Utils.isNull(event.mAddress.countryCode)) {
                    address.countryCode = event.mAddress.countryCode
                }
                if (!Utils.isNull(event.mAddress.latitude)) {
                    address.latitude = event.mAddress.latitude
                }
                if (!Utils.isNull(event.mAddress.longitude)) {
                    address.longitude = event.mAddress.longitude
                }
                if (!Utils.isNull(event.mAddress.getAddressLine(0))) {
                    address.internationalAlias = event.mAddress.getAddressLine(0)
                }
                mPickupAddress = address
            } else {
                mPickupAddress = event.mAddressModel
            }
            // The text update is routed through executeOnMainThread, and findViewById's ?. skips
            // it if the view has no such field.
            BackgroundExecutor.executeOnMainThread(Runnable {
                requireView().findViewById<TextInputEditText>(R.id.pickup_address)?.apply {
                    setText(mPickupAddress?.addressLine)
                }
            })
            // getETA needs no ride itself, but it is only requested once mRide is initialized.
            if (this::mRide.isInitialized) {
                getETA()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Subscribers stop at onStop, so this restores delivery when the fragment comes back. The
        // check avoids registering twice right after onCreate.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onStop() {
        super.onStop()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The map goes into the child fragment manager, so it lives inside this fragment's view
        // under R.id.container, separate from the activity container used for navigation.
        val frag = MapFragment.getInstance()
        val args = Bundle()
        args.putBoolean("functionalMap", true)
        args.putBoolean("setLocation", true)
        frag.arguments = args
        childFragmentManager.beginTransaction().replace(R.id.container, frag).commit()

        // Mirrors backPressed, except that outside time selection it opens the drawer. On return
        // to ride info it also sets the burger icon and reattaches the field listeners.
        requireView().findViewById<FloatingActionButton>(R.id.menu_button).setOnClickListener {
            if (!mSelectingTime) {
                EventBus.getDefault().post(DrawerEvent(true))
            } else if (mOnlyDateSelect) {
                activity?.supportFragmentManager?.popBackStack()
            } else {
                requireView().findViewById<FloatingActionButton>(R.id.menu_button).apply {
                    setImageResource(R.drawable.ic_menu_burger)
                }
                requireView().findViewById<ConstraintLayout>(R.id.pickup_time_container).apply {
                    visibility = View.GONE
                }
                requireView().findViewById<ConstraintLayout>(R.id.ride_info_container).apply {
                    visibility = View.VISIBLE
                }
                if (mSelectingTime) {
                    mSelectingTime = false
                }
                initClickListeners()
            }
        }

        requireView().findViewById<TextInputLayout>(R.id.pickup_inputlayout).apply {
            hint = getString("pickup_location")
        }

        requireView().findViewById<TextInputLayout>(R.id.destination_inputlayout).apply {
            hint = getString("destination")
        }

        requireView().findViewById<TextInputEditText>(R.id.destination_address).apply {
            setText(getString("where_to"))
        }

        requireView().findViewById<TextInputLayout>(R.id.time_inputlayout).apply {
            hint = getString("time")
        }

        requireView().findViewById<TextView>(R.id.button_title).apply {
            text = getString("confirm_pickup_time")
        }

        val anim = AlphaAnimation(0.85f, 1.0f).apply {
            repeatMode = Animation.REVERSE
            repeatCount = Animation.INFINITE
        }

        // Pulses the destination dot from 1 to 1.15 around its centre, 350 ms each way, without
        // end.
        val scaleAnimation = ScaleAnimation(1f, 1.15f, 1f, 1.15f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f).apply {
            repeatMode = Animation.REVERSE
            repeatCount = Animation.INFINITE
            duration = 350
        }

        requireView().findViewById<ImageView>(R.id.destination_dot).apply {
            startAnimation(scaleAnimation)
        }

        // The pivot is at x 0, so the destination text grows to the right from its left edge. Its
        // 350 ms duration comes from the AnimationSet, which also shares one interpolator.
        val scaleAnimationDest = ScaleAnimation(1f, 1.15f, 1f, 1.15f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.5f).apply {
            repeatMode = Animation.REVERSE
            repeatCount = Animation.INFINITE
        }

        val animationSet = AnimationSet(true).apply {
            duration = 350
            addAnimation(anim)
            addAnimation(scaleAnimationDest)
        }

        requireView().findViewById<TextInputEditText>(R.id.destination_address).apply {
            startAnimation(animationSet)
        }
        // Opening straight into time selection covers time-only mode and a view rebuilt while
        // mSelectingTime was still true.
        if (!mOnlyDateSelect && !mSelectingTime) {
            initClickListeners()
        } else {
            initDateSelect()
        }

        requireView().findViewById<TextView>(R.id.pickup_date).apply {
            setOnClickListener(FragmentOrderOnViewCreatedClosure2(this@FragmentOrder))
        }

        requireView().findViewById<TextView>(R.id.pickup_time).apply {
            setOnClickListener(FragmentOrderOnViewCreatedClosure3(this@FragmentOrder))
        }

        requireView().findViewById<ConstraintLayout>(R.id.confirm_pickup_time).apply {
            setOnClickListener {
                // Each date field comes from selectedDate, then minimumOrderTime, then now. Each
                // time field comes from selectedTime, then minimumOrderTime plus 3 minutes, then
                // now, always with second 1 and millisecond 0. For example, with no selection and
                // a minimum of 14:58, this gives 15:01:01 on the minimum's date, which passes the
                // check below.
                val currentDateTime = DateTime.now()
                val localDateTime = DateTime().withZone(DateTimeZone.forID("Europe/Amsterdam"))
                var dateTime: DateTime = localDateTime.withDate(
                        selectedDate?.year ?: minimumOrderTime?.year ?: currentDateTime.year,
                        selectedDate?.monthOfYear ?: minimumOrderTime?.monthOfYear ?: currentDateTime.monthOfYear,
                        selectedDate?.dayOfMonth ?: minimumOrderTime?.dayOfMonth ?: currentDateTime.dayOfMonth)
                dateTime = dateTime.withTime(
                        selectedTime?.hourOfDay ?: minimumOrderTime?.plusMinutes(3)?.hourOfDay ?: currentDateTime.hourOfDay,
                        selectedTime?.minuteOfHour ?: minimumOrderTime?.plusMinutes(3)?.minuteOfHour ?: currentDateTime.minuteOfHour,
                        1, 0)
                // The dialog shows the minimum as a short Amsterdam time and cannot be dismissed
                // except through its button.
                if (dateTime.isBefore(minimumOrderTime)) {
                    AlertDialog.Builder(requireContext())
                            .setMessage("%s %s".format(Application.getSharedInstance().getString("invalid_time"),
                                    DateTimeFormat.shortTime().withZone(DateTimeZone.forID("Europe/Amsterdam"))
                                            .withLocale(Locale.getDefault()).print(minimumOrderTime)))
                            .setNeutralButton(Application.getSharedInstance().getString("ok"), null)
                            .setCancelable(false)
                            .show()
                } else {
                    // Posting the event sticky lets a subscriber that registers after this pop
                    // still receive it. The pop is inclusive, so the edit-address entry itself is
                    // removed too.
                    if (mEditPickupTime) {
                        EventBus.getDefault().postSticky(EventPickupTimeEdit(dateTime))
                        activity?.supportFragmentManager!!.popBackStack(getString(R.string.backstack_edit_address), FragmentManager.POP_BACK_STACK_INCLUSIVE)
                    } else {
                        // Check destination
                        val address = mRide.destination
                        // Both branches mark the ride as scheduled and store the time as Joda's
                        // ISO-8601 text. A destination with no address line still needs choosing,
                        // so address selection opens; otherwise the summary opens.
                        if (address.addressLine == null) {
                            mRide.onDemand = false
                            mRide.requestedDate = dateTime.toString()
                            goToAddressSelection(false)
                        } else {
                            mRide.onDemand = false
                            mRide.requestedDate = dateTime.toString()
                            goToSummary()
                        }
                    }
                }
            }
        }
        requireView().findViewById<FloatingActionButton>(R.id.call_button).apply {
            setOnClickListener(FragmentOrderOnViewCreatedClosure5)
        }
        // Fills the pickup field if an address arrived before this view existed, since onEvent's
        // own update finds no view then.
        if (mPickupAddress != null) {
            requireView().findViewById<TextInputEditText>(R.id.pickup_address)?.apply {
                setText(mPickupAddress?.addressLine)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Returns a fresh fragment with no arguments, so the caller must set any arguments before
         * it is added.
         */
        fun getInstance(): FragmentOrder {
            return FragmentOrder()
        }
    }
}
