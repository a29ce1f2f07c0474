/*
 * Lets the passenger choose a pickup and a destination address by typing into two autocomplete
 * fields, tapping a recent address, opening the saved places list or picking a point on the map.
 * Each route fills mPickupAddress or mDestinationAddress and then calls checkContinue. Once both
 * are set, checkContinue writes them into mRide and either posts an edit event and pops the back
 * stack or opens the summary or time selection fragment. Results from other screens arrive as
 * sticky EventBus events. The fragment therefore registers in onCreate and onResume, unregisters
 * in onStop, and removes each sticky event after handling it. Chosen addresses are also kept in a
 * recent list stored as JSON in the app preferences.
 */
package com.peldafen.passenger.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AutoCompleteTextView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.maps.model.LatLng
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.peldafen.passenger.R
import com.peldafen.passenger.base.Application
import com.peldafen.passenger.base.BackgroundExecutor
import com.peldafen.passenger.base.BaseFragment
import com.peldafen.passenger.data.Utils
import com.peldafen.passenger.data.adapters.AdapterRecentAddresses
import com.peldafen.passenger.data.adapters.AutoCompleteAdapter
import com.peldafen.passenger.data.managers.Backend
import com.peldafen.passenger.data.models.Address
import com.peldafen.passenger.data.models.Ride
import com.peldafen.passenger.events.BoundsEvent
import com.peldafen.passenger.events.EventAddressEdit
import com.peldafen.passenger.events.EventSavedPlace
import com.peldafen.passenger.events.OrderAddressEvent
import com.peldafen.passenger.views.CustomAutoComplete

import java.util.Locale

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat

class FragmentAddressSelection : BaseFragment() {

    /**
     * True when the caller asked to select the pickup. It decides which field gets focus first and
     * which address an edit event carries.
     */
    private var mPickupSelection: Boolean = false
    /**
     * Edit flow flag from the arguments. It preloads the destination, makes the pickup time
     * tappable, and makes checkContinue pop the back stack instead of moving forward.
     */
    private var mEditAddress: Boolean = false
    /**
     * Both addresses stay null until chosen, and checkContinue does nothing until both are
     * non-null. The clear buttons reset them to null.
     */
    @JvmField var mPickupAddress: Address? = null
    @JvmField var mDestinationAddress: Address? = null
    lateinit var mPickupAdapter: AutoCompleteAdapter
    lateinit var mDestinationAdapter: AutoCompleteAdapter
    /**
     * Which field last gained focus. The two focus listeners set it, and the map button reads it
     * to tell the map screen which side to fill.
     */
    private var hasPickUpFocus: Boolean = false
    private lateinit var mAdapterRecentAddresses: AdapterRecentAddresses
    /**
     * Recent addresses, loaded from the R.string.recent preference in onCreate and written back as
     * JSON by recentAdd.
     */
    private lateinit var mRecentItems: ArrayList<Address?>
    /**
     * Ride passed in through the arguments, or a new Ride when there is none. It carries the
     * chosen addresses to the next screen.
     */
    lateinit var mRide: Ride

    // Callback when item has been clicked from the recent items
    private val mOnClickListener: View.OnClickListener = object : View.OnClickListener {
        // The tapped row's holder sits in the view tag, and its layoutPosition indexes the
        // adapter. The item fills whichever field has focus, and goes to the destination whenever
        // the pickup field does not have focus.
        override fun onClick(view: View?) {
            // mButtonClicks is true only from here until the end of the block, so a call arriving
            // while it is set is ignored.
            if (!mButtonClicks) {
                mButtonClicks = true

                val item = mAdapterRecentAddresses.getItem((view?.tag as AdapterRecentAddresses.Holder).layoutPosition)

                if (requireView().findViewById<CustomAutoComplete>(R.id.pickup_address).hasFocus()) {
                    requireView().findViewById<AutoCompleteTextView>(R.id.pickup_address).setText(item?.addressLine?:"")
                    mPickupAddress = item
                } else {
                    requireView().findViewById<AutoCompleteTextView>(R.id.destination_address).setText(item?.addressLine?:"")
                    mDestinationAddress = item
                }

                checkContinue()
                mButtonClicks = false
            }
        }
    }

    private var mButtonClicks = false
    /**
     * When an OrderAddressEvent carries no isPickup value, this flag decides whether the address
     * goes to the pickup.
     */
    var mGetPlaceIsPickUp: Boolean = false
    /**
     * Fetched once in onCreate; every keyboard call checks it for null first.
     */
    var mInputMethodManager: InputMethodManager? = null

    /**
     * Moves on only once both addresses are set and otherwise returns without doing anything, so
     * every selection path can call it after each choice.
     */
    private fun checkContinue() {
        if (mPickupAddress != null && mDestinationAddress != null) {
            mRide.departure = mPickupAddress
            mRide.destination = mDestinationAddress

            // Hides the keyboard using the focused view's window token, or the root view's token
            // when nothing has focus.
            if (mInputMethodManager != null) {
                val focusedView = view?.findFocus()

                mInputMethodManager!!.hideSoftInputFromWindow(focusedView?.windowToken ?: view?.windowToken, 0)
            }

            // In edit mode only the side named by mPickupSelection is sent back. It goes as a
            // sticky event, so the previous screen receives it even if it registers later, and
            // then this screen is popped.
            if (mEditAddress) {
                val event = if (mPickupSelection)
                    EventAddressEdit(mPickupAddress, true)
                else
                    EventAddressEdit(mDestinationAddress, false)
                EventBus.getDefault().postSticky(event)

                requireActivity().supportFragmentManager.popBackStack()
            } else {
                // A ride that already has a requested date goes straight to the summary. One
                // without a date goes to time selection in FragmentOrder, starting from the
                // current time.
                if (mRide.requestedDate != null) {
                    val f = FragmentSummary.getInstance()

                    // Send the mRide Object to the next fragment
                    val bundle = Bundle()
                    bundle.putSerializable(getString(R.string.bundle_ride), mRide)

                    // A promotion coupon is forwarded only when this fragment's own arguments
                    // carry one.
                    if (arguments != null && arguments!!.containsKey(getString(R.string.bundle_promotion_coupon))) {
                        bundle.putString(getString(R.string.bundle_promotion_coupon), requireArguments().getString(getString(R.string.bundle_promotion_coupon)))
                    }

                    f.arguments = bundle

                    // Open the next Fragment and add it to the back stack
                    requireActivity().supportFragmentManager
                            .beginTransaction()
                            .setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit, R.anim.fragment_enter_backstack, R.anim.fragment_exit_backstack)
                            .replace(R.id.container, f)
                            .addToBackStack(getString(R.string.backstack_summary))
                            .commit()
                } else {
                    val f = FragmentOrder.getInstance()

                    // Send the mRide Object to the next fragment
                    val bundle = Bundle()
                    // Flag keys for FragmentOrder are given here as literals, beside the
                    // resource-named time flag and start time.
                    bundle.putBoolean("functionalMap", false)
                    bundle.putBoolean("setLocation", true)
                    bundle.putBoolean(getString(R.string.bundle_select_time), true)
                    bundle.putSerializable(getString(R.string.bundle_time), DateTime.now())
                    bundle.putSerializable(getString(R.string.bundle_ride), mRide)

                    if (arguments != null && arguments!!.containsKey(getString(R.string.bundle_promotion_coupon))) {
                        bundle.putString(getString(R.string.bundle_promotion_coupon), requireArguments().getString(getString(R.string.bundle_promotion_coupon)))
                    }

                    f.arguments = bundle

                    // Open the next Fragment and add it to the back stack
                    requireActivity().supportFragmentManager
                            .beginTransaction()
                            .setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit, R.anim.fragment_enter_backstack, R.anim.fragment_exit_backstack)
                            .replace(R.id.container, f)
                            .addToBackStack(getString(R.string.backstack_time_selection))
                            .commit()
                }
            }
        }
    }

    /**
     * Asks the backend for an arrival estimate at the pickup. A coordinate of exactly 0.0 on
     * either axis skips the request, which also covers a null coordinate because onEvent passes
     * 0.0 for it. keys and values are matched by index: lat 52.1 and lon 4.3 give the pairs
     * departureLat=52.1 and departureLng=4.3.
     */
    internal fun getETA(lat: Double, lon: Double) {
        if (lat != 0.0 && lon != 0.0) {
            // List with keys
            val keys = ArrayList<String>()
            keys.add("departureLat")
            keys.add("departureLng")

            // List with values
            val values = ArrayList<String>()
            values.add(lat.toString())
            values.add(lon.toString())

            // The backend pair is appended only when Utils.isNull reports false for that literal,
            // keeping both lists the same length.
            if (!Utils.isNull("dispatchApi")) {
                keys.add("backend")
                values.add("dispatchApi")
            }

            // The reply is handled by EtaResponseCallback, which is given this fragment.
            Backend.getDefault().get("eta", keys, values, EtaResponseCallback(this))
        }
    }

    /**
     * Appends an address at the end of the recent list and saves the whole list as JSON under
     * R.string.recent, so the next onCreate reads it back.
     */
    internal fun recentAdd(address: Address) {
        // Once the list holds more than 20 entries, the loop calls removeAt size - 20 times with
        // rising indexes before the new entry is appended.
        if (mRecentItems.size > 20) {
            for (i in 0 until mRecentItems.size - 20) {
                mRecentItems.removeAt(i)
            }
        }

        mRecentItems.add(mRecentItems.size, address)

        val gson = Gson()
        val stringRecent = gson.toJson(mRecentItems)

        Application.setPrefString(R.string.recent, stringRecent)
    }

    /**
     * Returns true when the item is null or already in the list, so callers add only new, non-null
     * addresses. An entry matches on equal latitude and longitude, on equal placesId, or on equal
     * addressLine. A matched entry is removed and the item is inserted at index 0.
     */
    internal fun recentContains(item: Any?): Boolean {
        if (item == null) {
            return true
        }

        for (address in mRecentItems) {
            if (item is Address) {
                if (address?.latitude == item.latitude && address?.longitude == item.longitude ||
                        address?.placesId == item.placesId || address?.addressLine == item.addressLine) {
                    // The list is changed inside the loop, but the return right after means the
                    // iteration never continues over the changed list.
                    mRecentItems.remove(address)
                    mRecentItems.add(0, item)
                    return true
                }
            }
        }

        return false
    }

    /**
     * Registers on the EventBus before the view exists, so sticky address events already posted
     * are delivered at once. It also reads the ride, the flags and the recent list from the
     * arguments and preferences.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        EventBus.getDefault().register(this)

        mRide = (arguments?.getSerializable(getString(R.string.bundle_ride)) as? Ride) ?: Ride()

        mEditAddress = arguments != null && arguments!!.getBoolean(getString(R.string.bundle_edit_address), false)

        mPickupSelection = arguments?.getBoolean(getString(R.string.bundle_pickup_selection)) ?: false

        // The pickup is always preloaded from the ride; the destination only when editing.
        mPickupAddress = mRide.departure
        if (mEditAddress) {
            mDestinationAddress = mRide.destination
        }

        // Falls back to an empty list when the preference result is null or is not an ArrayList.
        mRecentItems = (Utils.fromJson(
                Application.getPrefString(R.string.recent, ""),
                object : TypeToken<ArrayList<Address?>>() {}.type) as? ArrayList<Address?>) ?: ArrayList()

        if (mInputMethodManager == null) {
            mInputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        }
    }

    /**
     * Only inflates the layout; all wiring happens in onViewCreated.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_address_selection, container, false)
    }

    // Receives the address chosen for pickup or destination
    @Subscribe(sticky = true)
    fun onEvent(event: OrderAddressEvent) {
        // The work runs on the main thread because the handler touches views, while EventBus by
        // default delivers on the posting thread.
        BackgroundExecutor.executeOnMainThread(Runnable {
            if (event.mAddressModel != null) {
                // Set the address and close the keyboard
                if ((mGetPlaceIsPickUp && event.isPickup == null) || event.isPickup == true) {
                    mPickupAddress = event.mAddressModel
                    requireView().findViewById<AutoCompleteTextView>(R.id.pickup_address)?.setText(mPickupAddress?.addressLine?:"")
                    requireView().findViewById<AutoCompleteTextView>(R.id.pickup_address)?.clearFocus()
                    getETA(mPickupAddress?.latitude ?: 0.0, mPickupAddress?.longitude ?: 0.0)
                } else {
                    mDestinationAddress = event.mAddressModel
                    requireView().findViewById<AutoCompleteTextView>(R.id.destination_address)?.setText(mDestinationAddress?.addressLine?:"")
                    requireView().findViewById<AutoCompleteTextView>(R.id.destination_address)?.clearFocus()
                }

                if (mInputMethodManager != null) {
                    val focusedView = view?.findFocus()
                    mInputMethodManager!!.hideSoftInputFromWindow(focusedView?.windowToken ?: view?.windowToken, 0)
                }
            }

            // For a null address recentContains returns true, so the !! below is reached only with
            // a non-null address.
            if (!recentContains(event.mAddressModel)) {
                recentAdd(event.mAddressModel!!)
            }

            checkContinue()

            // Removing the sticky event keeps it from being delivered again when the fragment
            // re-registers in onResume.
            EventBus.getDefault().removeStickyEvent(event)
        })
    }

    /**
     * Re-registers after onStop. The isRegistered check avoids a second registration on the first
     * resume after onCreate, which EventBus rejects.
     */
    override fun onResume() {
        super.onResume()

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    /**
     * Stops delivery while the fragment is not visible; sticky events posted in the meantime wait
     * until onResume.
     */
    override fun onStop() {
        super.onStop()

        EventBus.getDefault().unregister(this)
    }

    /**
     * Wires every control, fills the labels, sets up the pickup time line and the recent list,
     * then focuses the requested field and posts the pickup position as map bounds.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<FloatingActionButton>(R.id.back).setOnClickListener(BackButtonListener(this, view))

        // Saved places button
        requireView().findViewById<ConstraintLayout>(R.id.saved_places_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Get the fragment for showing the saved places
                val f = FragmentSavedPlaces.getInstance()

                // Send extra arguments to the fragment
                val b = Bundle()
                // The saved places screen gets arguments, carrying the pickup flag, only when the
                // pickup field has focus; otherwise it gets none.
                if (requireView().findViewById<CustomAutoComplete>(R.id.pickup_address).hasFocus()) {
                    b.putBoolean(getString(R.string.bundle_pickup_selection), true)

                    f.arguments = b
                }

                // Open the fragment
                requireActivity().supportFragmentManager
                        .beginTransaction()
                        .setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit, R.anim.fragment_enter_backstack, R.anim.fragment_exit_backstack)
                        .replace(R.id.container, f)
                        .addToBackStack(getString(R.string.backstack_time_selection))
                        .commit()
            }
        })

        requireView().findViewById<TextView>(R.id.title).text = getString("saved_places")
        requireView().findViewById<TextView>(R.id.sub_title).text = getString("saved_places_sub_title")
        requireView().findViewById<TextView>(R.id.saved_places_header).text = getString("saved_places_header")
        requireView().findViewById<TextView>(R.id.recent_header).text = getString("recent_header")
        requireView().findViewById<TextInputLayout>(R.id.pickup_inputlayout).hint = getString("pickup_location")
        requireView().findViewById<TextInputLayout>(R.id.destination_inputlayout).hint = getString("destination")
        requireView().findViewById<TextView>(R.id.select_on_map_title).text = getString("set_location_on_map")
        requireView().findViewById<TextView>(R.id.select_on_map_sub_title).text = getString("set_location_on_map_description")

        requireView().findViewById<ImageButton>(R.id.clear_pickup).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                requireView().findViewById<CustomAutoComplete>(R.id.pickup_address).setText("")
                requireView().findViewById<CustomAutoComplete>(R.id.pickup_address).requestFocus()

                // Clearing empties the field, focuses it for new input and drops the chosen
                // pickup, so checkContinue cannot move on until a new one is chosen.
                mPickupAddress = null
            }
        })

        requireView().findViewById<ImageButton>(R.id.clear_destination).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                requireView().findViewById<CustomAutoComplete>(R.id.destination_address).setText("")
                requireView().findViewById<CustomAutoComplete>(R.id.destination_address).requestFocus()

                mDestinationAddress = null
            }
        })

        // A scheduled ride shows its requested time in a fixed time zone and the device locale,
        // and an on-demand ride shows the now label. Otherwise the time line keeps its layout
        // visibility.
        if (!Utils.isNull(mRide.requestedDate) && !mRide.onDemand) {
            requireView().findViewById<ImageView>(R.id.pickup_time_dot).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.pickup_time).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.pickup_time).text = DateTimeFormat.mediumDateTime().withZone(DateTimeZone.forID("Europe/Amsterdam")).withLocale(Locale.getDefault()).print(Utils.getReadableTime(mRide.requestedDate))
        } else if (mRide.onDemand) {
            requireView().findViewById<ImageView>(R.id.pickup_time_dot).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.pickup_time).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.pickup_time).text = getString("now")
        }

        // The adapter is given the mRecentItems reference and mOnClickListener to handle row taps.
        mAdapterRecentAddresses = AdapterRecentAddresses(requireContext(), mRecentItems, mOnClickListener)
        requireView().findViewById<RecyclerView>(R.id.recent_addresses).adapter = mAdapterRecentAddresses
        requireView().findViewById<RecyclerView>(R.id.recent_addresses).layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.recent_addresses).addItemDecoration(DividerItemDecoration(requireView().findViewById<RecyclerView>(R.id.recent_addresses).context, (requireView().findViewById<RecyclerView>(R.id.recent_addresses).layoutManager as LinearLayoutManager).orientation))

        requireView().findViewById<AutoCompleteTextView>(R.id.pickup_address).setText(mPickupAddress?.addressLine?:"")

        if (mEditAddress) {
            requireView().findViewById<AutoCompleteTextView>(R.id.destination_address).setText(mDestinationAddress?.addressLine?:"")
            // In edit mode, tapping the pickup time opens FragmentOrder to change it, starting
            // from the ride's parsed requested date.
            requireView().findViewById<TextView>(R.id.pickup_time).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val f = FragmentOrder.getInstance()

                    // Send the mRide Object to the next fragment
                    val bundle = Bundle()
                    bundle.putBoolean("functionalMap", false)
                    bundle.putBoolean("setLocation", true)
                    bundle.putBoolean(getString(R.string.bundle_edit_pickup_time), true)
                    bundle.putBoolean(getString(R.string.bundle_select_time), true)
                    bundle.putSerializable(getString(R.string.bundle_time), DateTime.parse(mRide.requestedDate).withZone(DateTimeZone.forID("Europe/Amsterdam")))
                    bundle.putSerializable(getString(R.string.bundle_ride), mRide)

                    f.arguments = bundle

                    // Open the next Fragment and add it to the back stack
                    requireActivity().supportFragmentManager
                            .beginTransaction()
                            .setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit, R.anim.fragment_enter_backstack, R.anim.fragment_exit_backstack)
                            .replace(R.id.container, f)
                            .addToBackStack(getString(R.string.backstack_time_selection))
                            .commit()
                }
            })
        }

        // diff is minus the old height and top - bottom is minus the new height, so the branch
        // runs when the view got shorter, for example when the keyboard opens. Old 1800 and new
        // 1000 give -1800 < -1000, and the view scrolls to the destination field.
        requireView().findViewById<NestedScrollView>(R.id.rootview).addOnLayoutChangeListener { _, _, top, _, bottom, _, oldTop, _, oldBottom -> val diff = oldTop - oldBottom
            if (diff < top - bottom) {
                requireView().findViewById<NestedScrollView>(R.id.rootview).scrollTo(0, requireView().findViewById<TextInputLayout>(R.id.destination_inputlayout).y.toInt())
            }
        }

        // Both suggestion dropdowns open shifted down by the measured height of
        // address_info_container.
        requireView().findViewById<AutoCompleteTextView>(R.id.pickup_address).dropDownVerticalOffset = requireView().findViewById<ConstraintLayout>(R.id.address_info_container).measuredHeight
        requireView().findViewById<AutoCompleteTextView>(R.id.destination_address).dropDownVerticalOffset = requireView().findViewById<ConstraintLayout>(R.id.address_info_container).measuredHeight
        mPickupAdapter = AutoCompleteAdapter(requireContext(), false)
        requireView().findViewById<AutoCompleteTextView>(R.id.pickup_address).setAdapter(mPickupAdapter)
        // Taps on pickup suggestions are handled by PickupItemClickListener, which is given this
        // fragment.
        requireView().findViewById<CustomAutoComplete>(R.id.pickup_address).onItemClickListener = PickupItemClickListener(this)

        requireView().findViewById<CustomAutoComplete>(R.id.pickup_address).onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                // Focusing the pickup marks it as the active side, shows its clear button and
                // takes focus from the destination. It also re-runs filtering on any existing text
                // so suggestions appear again, and forces the keyboard up.
                if (hasFocus) {
                    hasPickUpFocus = true

                    requireView().findViewById<ImageButton>(R.id.clear_pickup).visibility = View.VISIBLE
                    requireView().findViewById<CustomAutoComplete>(R.id.destination_address).clearFocus()

                    if (!requireView().findViewById<AutoCompleteTextView>(R.id.pickup_address).text.isBlank()) {
                        requireView().findViewById<CustomAutoComplete>(R.id.pickup_address).realPerformFiltering(requireView().findViewById<AutoCompleteTextView>(R.id.pickup_address).text, 0)
                    }

                    if (mInputMethodManager != null) {
                        mInputMethodManager!!.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
                    }
                } else {
                    // A clear button is visible only while its own field has focus.
                    requireView().findViewById<ImageButton>(R.id.clear_pickup).visibility = View.GONE
                }
            }
        }

        mDestinationAdapter = AutoCompleteAdapter(requireContext(), false)
        requireView().findViewById<AutoCompleteTextView>(R.id.destination_address).setAdapter(mDestinationAdapter)
        requireView().findViewById<CustomAutoComplete>(R.id.destination_address).onItemClickListener = DestinationItemClickListener(this)

        requireView().findViewById<CustomAutoComplete>(R.id.destination_address).onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                if (hasFocus) {
                    // Mirrors the pickup listener for the destination field, marking the
                    // destination as the active side.
                    hasPickUpFocus = false

                    requireView().findViewById<CustomAutoComplete>(R.id.pickup_address).clearFocus()
                    requireView().findViewById<ImageButton>(R.id.clear_destination).visibility = View.VISIBLE

                    if (!requireView().findViewById<AutoCompleteTextView>(R.id.destination_address).text.isBlank()) {
                        requireView().findViewById<CustomAutoComplete>(R.id.destination_address).realPerformFiltering(requireView().findViewById<AutoCompleteTextView>(R.id.destination_address).text, 0)
                    }

                    if (mInputMethodManager != null) {
                        mInputMethodManager!!.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
                    }
                } else {
                    requireView().findViewById<ImageButton>(R.id.clear_destination).visibility = View.GONE
                }
            }
        }

        requireView().findViewById<ConstraintLayout>(R.id.select_from_map_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Get the fragment for selecting the address on the map
                val f = FragmentAddressMapSelection.getInstance()

                // Send extra arguments to the fragment
                val b = Bundle()
                // The map screen learns which side to fill from the last focused field and
                // receives that side's current address, which may be null.
                b.putBoolean(getString(R.string.bundle_pickup_selection), hasPickUpFocus)
                b.putSerializable(getString(R.string.bundle_edit_address), if (hasPickUpFocus) mPickupAddress else mDestinationAddress)

                f.arguments = b

                // Open the fragment
                requireActivity().supportFragmentManager
                        .beginTransaction()
                        .setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit, R.anim.fragment_enter_backstack, R.anim.fragment_exit_backstack)
                        .replace(R.id.container, f)
                        .addToBackStack(null)
                        .commit()
            }
        })

        // Focus the field that is being selected
        if (mPickupSelection) {
            // setSelection(0) puts the cursor at the start of any preloaded text.
            requireView().findViewById<CustomAutoComplete>(R.id.pickup_address).requestFocus()
            requireView().findViewById<CustomAutoComplete>(R.id.pickup_address).setSelection(0)
        } else {
            requireView().findViewById<CustomAutoComplete>(R.id.destination_address).requestFocus()
            requireView().findViewById<CustomAutoComplete>(R.id.destination_address).setSelection(0)
        }

        // Latitude is checked for null while longitude is read with !!, so a pickup is expected to
        // have both coordinates or neither.
        if (mPickupAddress?.latitude != null) {
            EventBus.getDefault().post(BoundsEvent(LatLng(mPickupAddress!!.latitude!!, mPickupAddress!!.longitude!!)))
        }
    }

    // Receives the address chosen from the saved places
    @Subscribe(sticky = true)
    fun onEvent(event: EventSavedPlace) {
        // Unlike the OrderAddressEvent handler, this one runs on the delivering thread, sets no
        // field text and requests no ETA. isPickup is read directly, with no fallback.
        if (event.mAddressModel != null) {
            if (event.isPickup) {
                mPickupAddress = event.mAddressModel
            } else {
                mDestinationAddress = event.mAddressModel
            }
        }

        // As in the other handler, a null address makes recentContains return true, so recentAdd
        // is skipped.
        if (!recentContains(event.mAddressModel)) {
            recentAdd(event.mAddressModel!!)
        }

        // The sticky event is removed before checkContinue, which may replace or pop this
        // fragment.
        EventBus.getDefault().removeStickyEvent(event)

        checkContinue()
    }

    /**
     * The two autocomplete adapters are taken off the default EventBus when their view goes away;
     * the fragment itself was already unregistered in onStop.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(mPickupAdapter)
        EventBus.getDefault().unregister(mDestinationAdapter)
    }

    companion object {

        /**
         * Plain constructor; all input comes through the arguments the caller sets.
         */
        fun getInstance(): FragmentAddressSelection {
            return FragmentAddressSelection()
        }
    }
}
