/*
 * Supplies the rows of an auto-complete text field, mixing three kinds of item in one list: the
 * user's home Address, locally stored POIs and Google Places predictions. Typing runs the
 * adapter's Filter, which matches POI names locally. publishResults then rebuilds mDataList with
 * the home address first and the POI matches after it, and starts a Places query whose predictions
 * are appended later if it is still the latest request. The home address arrives on its own
 * through two chained backend calls made at construction. EventBus delivers BoundsEvent updates
 * that bias later Places queries.
 */
package com.peldafen.passenger.data.adapters

import android.content.Context
import android.text.TextPaint
import android.text.style.CharacterStyle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.model.RectangularBounds
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse
import com.snappydb.SnappydbException
import com.peldafen.passenger.R
import com.peldafen.passenger.base.Application
import com.peldafen.passenger.base.BackgroundExecutor
import com.peldafen.passenger.data.Utils
import com.peldafen.passenger.data.managers.Backend
import com.peldafen.passenger.data.models.Address
import com.peldafen.passenger.data.models.POI
import com.peldafen.passenger.data.models.User
import com.peldafen.passenger.events.BoundsEvent
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * When loadUser is true, construction reads the stored POI list and starts loading the home
 * address; otherwise both stay empty and only Places predictions can appear.
 */
class AutoCompleteAdapter(
    context: Context,
    loadUser: Boolean
): BaseAdapter(), Filterable {
    /**
     * Holds Address, POI and AutocompletePrediction objects together; getItemViewType and getView
     * choose a layout by each item's runtime type.
     */
    private var mDataList = arrayListOf<Any>()
    /**
     * Stays null until onEvent receives non-null bounds, and is read only when the next request is
     * built.
     */
    private var mBounds: RectangularBounds? = null
    /**
     * getView compares against this exact instance to pick the home icon.
     */
    private var mHomeAddress: Address? = null
    private var mPOIList: ArrayList<POI>? = arrayListOf()
    /**
     * Holds the most recent request, so a success callback can tell whether its own query is still
     * current.
     */
    private var mRequest: FindAutocompletePredictionsRequest? = null
    private val mInflater: LayoutInflater

    init {
        mInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        if (loadUser) {
            try {
                // The list is stored under a key taken from a string resource; if the read throws,
                // the empty list set at declaration stays.
                mPOIList = Application.snappyDB.get(
                    context.getString(R.string.all_pois),
                    ArrayList::class.java
                ) as ArrayList<POI>?
            } catch (e: SnappydbException) {
                e.printStackTrace()
            }
            // Fetches the current user, then that user's address by addressId; a failure at either
            // step leaves the home address unset.
            Backend.getDefault().get("users", Backend.getDefault().userManager.currentUserId, object: Callback {
                override fun onFailure(call: Call, e: IOException) { }
                @Throws(IOException::class)
                override fun onResponse(call: Call, response: Response) {
                    val json = response.body!!.string()
                    val user = Utils.fromJson(json, User::class.java) as User
                    if (!Utils.isNull(user.addressId)) {
                        Backend.getDefault().get(
                            "addresses",
                            user.addressId,
                            object : Callback {
                                override fun onFailure(call: Call, e: IOException) {}
                                @Throws(IOException::class)
                                override fun onResponse(call: Call, response: Response) {
                                    val json = response.body!!.string()
                                    val address = Utils.fromJson(
                                        json,
                                        Address::class.java
                                    ) as? Address

                                    // The list change and notify are posted to the main thread,
                                    // the thread the list view reads the adapter on.
                                    BackgroundExecutor.executeOnMainThread(Runnable {
                                        if (address != null) {
                                            mHomeAddress = address
                                            // Index 0 puts the home row at the top; publishResults
                                            // also re-adds it there on every filter pass.
                                            mDataList.add(0, mHomeAddress!!)
                                            notifyDataSetChanged()
                                        }
                                    })
                                }
                            })
                    }
                }
            })
        }

        // From here on, every posted BoundsEvent reaches onEvent.
        EventBus.getDefault().register(this)
    }

    override fun getViewTypeCount(): Int {
        return 2
    }

    /**
     * Type 1 is used for POI rows and type 0 for everything else, matching the two counted in
     * getViewTypeCount.
     */
    override fun getItemViewType(position: Int): Int {
        return if (getItem(position) is POI) 1 else 0
    }

    /**
     * Builds a Places request from the typed text, the current bounds and the session token, and
     * sends it asynchronously.
     */
    fun getAutoComplete(constraint: CharSequence) {
        // Create a new programmatic Places SDK request.
        val request = FindAutocompletePredictionsRequest.builder()
            .setCountry("")
            .setLocationBias(mBounds)
            .setQuery(constraint.toString())
            .setSessionToken(Application.getSessionToken())
            .build()
        // This is stored before sending, so answers to earlier queries fail the identity check in
        // onSuccess.
        mRequest = request

        Application.getSharedInstance().placesClient.findAutocompletePredictions(request)
            .addOnSuccessListener(object: OnSuccessListener<FindAutocompletePredictionsResponse> {
                override fun onSuccess(response: FindAutocompletePredictionsResponse) {
                    // only the latest query's answer; an earlier one's list was cleared
                    if (request !== mRequest) return
                    // Predictions are appended rather than replacing the list, so the home and POI
                    // rows from publishResults stay above them.
                    mDataList.addAll(response.autocompletePredictions)
                    notifyDataSetChanged()
                }
            })
            .addOnFailureListener(object: OnFailureListener{
                override fun onFailure(exception: Exception) {
                    if (exception is ApiException) {
                        // Only ApiException failures are logged, with their status code; any other
                        // failure is ignored.
                        Log.e("PLACES", "Place not found: " + exception.statusCode)
                    }
                }
            })
    }

    override fun getCount(): Int {
        synchronized(mDataList) { return mDataList.size }
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * Gives the text placed in the field when a row is picked: the full prediction text,
             * the POI name or the address alias.
             */
            override fun convertResultToString(resultValue: Any): CharSequence {
                return when (resultValue) {
                    is AutocompletePrediction -> {
                        // Passing null returns the text without any styling spans.
                        resultValue.getFullText(null)
                    }
                    is POI -> {
                        resultValue.name
                    }
                    is Address -> {
                        resultValue.internationalAlias
                    }
                    else -> {
                        super.convertResultToString(resultValue)
                    }
                }
            }

            /**
             * Matches POI names as lowercase substrings; for example "air" matches "Central
             * Airport". POIs with a null name are skipped, and a null constraint returns results
             * with no values and a count of 0.
             */
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val filterResults = FilterResults()
                if (constraint != null) {
                    val matches = arrayListOf<POI>()
                    mPOIList?.let {
                        var lcSearchTerm = constraint.toString()
                        lcSearchTerm = lcSearchTerm.lowercase()

                        for (poi in it) {
                            val poiName = poi.name?.lowercase() ?: continue
                            if (poiName.contains(lcSearchTerm)) {
                                matches.add(poi)
                            }
                        }
                    }
                    filterResults.values = matches
                    filterResults.count = matches.size
                }
                return filterResults
            }

            /**
             * Rebuilds the list from the filter output, then asks Places for more rows. For
             * example, typing "ber" with two POI matches gives [home, poi1, poi2], and predictions
             * are appended when the query answers.
             */
            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                mDataList.clear()
                // Null results map to -1, so they fall into the no-match branch.
                val count = results?.count ?: -1

                if (count > 0) {
                    synchronized(mDataList) {
                        if (mHomeAddress != null) {
                            mDataList.add(0, mHomeAddress!!)
                        }
                        mDataList.addAll(results?.values as Collection<Any>)
                    }
                    notifyDataSetChanged()
                } else {
                    if (mHomeAddress != null) {
                        mDataList.add(mHomeAddress!!)
                    }
                    notifyDataSetInvalidated()
                }

                // An empty or null constraint sends no remote query, so only local rows show.
                if (constraint != null && constraint.isNotEmpty()) {
                    getAutoComplete(constraint)
                }
            }
        }
    }

    override fun getItem(i: Int): Any {
        synchronized(mDataList) { return mDataList.get(i) }
    }

    override fun getItemId(i: Int): Long {
        // The id is just the position, so it does not follow an item when the list is rebuilt.
        return i.toLong()
    }

    /**
     * Picks the layout and icon by item kind and reuses the Holder stored in a recycled view's
     * tag.
     */
    override fun getView(i: Int, convertView: View?, parent: ViewGroup): View {
        val item = getItem(i)
        val holder: Holder
        var view = convertView

        if (item is POI) {
            if (view == null) {
                view = mInflater.inflate(R.layout.listitem_poi, parent, false)
                holder = Holder(view)
            } else {
                holder = view.tag as Holder
            }

            // Known type strings get their own icon; any other value, including null, gets the
            // generic marker.
            when (item.type) {
                "airport" -> {
                    holder.mImgView.setImageResource(R.drawable.plane_search)
                }
                "trainStation" -> {
                    holder.mImgView.setImageResource(R.drawable.train_search)
                }
                else -> {
                    holder.mImgView.setImageResource(R.drawable.marker_search)
                }
            }

            holder.mTextview.text = item.name
        } else if (item is Address && item === mHomeAddress) {
            if (view == null) {
                view = mInflater.inflate(R.layout.listitem_poi, parent, false)
                holder = Holder(view)
            } else {
                holder = view.tag as Holder
            }

            holder.mImgView.setImageResource(R.drawable.home)
            holder.mTextview.text = item.internationalAlias
        } else {
            // Every remaining item is treated as a Places prediction.
            val prediction = item as AutocompletePrediction

            if (view == null) {
                view = mInflater.inflate(R.layout.listitem_autocomplete_new, parent, false)
                holder = Holder(view)
            } else {
                holder = view.tag as Holder
            }

            holder.mImgView.setImageResource(R.drawable.marker_search)

            // The no-op CharacterStyle leaves the text unchanged, and toString drops any spans.
            val titleTxt =
                prediction.getPrimaryText(object : CharacterStyle() {
                    override fun updateDrawState(tp: TextPaint) {}
                }).toString()

            val subTitle =
                prediction.getSecondaryText(object : CharacterStyle() {
                    override fun updateDrawState(tp: TextPaint) {}
                }).toString()

            val types = prediction.placeTypes
            val count = types.size
            // The marker set above is replaced by the plane icon if any of the place's types is
            // AIRPORT.
            for (j in 0 until count) {
                val type = prediction.placeTypes[j]
                if (type === Place.Type.AIRPORT) {
                    holder.mImgView.setImageResource(R.drawable.plane_search)
                }
            }

            holder.mTextview.text = titleTxt
            holder.mSubTitle.text = subTitle
        }

        return view!!
    }

    /**
     * Looks up the row's views once and stores itself in the view's tag, so later calls with a
     * recycled view can read it back.
     */
    inner class Holder(view: View) {
        var mImgView: ImageView = view.findViewById(R.id.icon)
        var mTextview: TextView = view.findViewById(R.id.title)
        var mSubTitle: TextView = view.findViewById(R.id.sub_title)

        init {
            view.tag = this
        }
    }

    @Subscribe
    fun onEvent(event: BoundsEvent) {
        // Events with null bounds are ignored and the previous bias is kept; a change affects only
        // the next request built.
        if (event.bounds != null) {
            mBounds = event.bounds
        }
    }
}
