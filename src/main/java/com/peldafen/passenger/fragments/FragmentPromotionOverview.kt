/*
 * Loads the promotions list from the backend once per fragment instance and shows it in a
 * RecyclerView, with an empty-state text and image when the list has no items. The request starts
 * in onCreate, so its response can arrive before or after the view exists. For that reason the
 * shared adapter field is attached in whichever comes later: the response handler on the main
 * thread, or onViewCreated. Tapping a promotion replaces the container with FragmentOrder, passing
 * the promotion's coupon in the arguments bundle.
 */
package com.peldafen.passenger.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.reflect.TypeToken
import com.peldafen.passenger.R
import com.peldafen.passenger.base.BackgroundExecutor
import com.peldafen.passenger.base.BaseFragment
import com.peldafen.passenger.data.Utils
import com.peldafen.passenger.data.adapters.AdapterPromotions
import com.peldafen.passenger.data.managers.Backend
import com.peldafen.passenger.data.models.Promotion
import com.peldafen.passenger.events.DrawerEvent
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.greenrobot.eventbus.EventBus
import java.io.IOException

class FragmentPromotionOverview : BaseFragment() {

    companion object {
        fun getInstance(): FragmentPromotionOverview = FragmentPromotionOverview()
    }

    /**
     * Assigned only in the response handler and read by both the click handler and onViewCreated,
     * which checks isInitialized because the response may not have arrived yet.
     */
    lateinit var adapter: AdapterPromotions

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Started in onCreate rather than onCreateView, so recreating the view does not fetch
        // again; the already-built adapter is reattached instead.
        Backend.getDefault().get("promotions", object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                BackgroundExecutor.executeOnMainThread { showError(e) }
            }

            override fun onResponse(call: Call, response: Response) {
                val body = response.body?.string()
                val listType = object : TypeToken<ArrayList<Promotion>>() {}.type
                val promotions = Utils.fromJson<ArrayList<Promotion>>(body, listType)

                // If the fragment is detached when the response arrives, this returns before the
                // adapter is built or any UI work is posted, leaving the field uninitialized.
                adapter = AdapterPromotions(promotions, context ?: return) { v ->
                    val holder = v.tag as AdapterPromotions.Holder
                    // The position comes from the tapped view's holder; getItem may return null,
                    // and in that case FragmentOrder opens with an empty bundle and no coupon.
                    val promotion = adapter.getItem(holder.layoutPosition)
                    val bundle = Bundle()
                    val fragment = FragmentOrder.getInstance()
                    promotion?.let { bundle.putString(getString(R.string.bundle_promotion_coupon), promotion.coupon) }
                    fragment.arguments = bundle
                    // The transaction replaces the container with FragmentOrder and is committed
                    // without adding anything to the back stack here.
                    activity?.supportFragmentManager?.beginTransaction()
                        ?.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit, R.anim.fragment_enter_backstack, R.anim.fragment_exit_backstack)
                        ?.replace(R.id.container, fragment)
                        ?.commit()
                }
                BackgroundExecutor.executeOnMainThread {
                    // The view may already be destroyed, or not yet created; in the latter case
                    // onViewCreated attaches the adapter later.
                    if (view == null) return@executeOnMainThread
                    requireView().findViewById<RecyclerView>(R.id.promotion_list)?.apply {
                        adapter = this@FragmentPromotionOverview.adapter
                    }
                    // Visibility changes only on a mismatch: 0 items with the text hidden shows
                    // both views; 3 items with the text visible hides both; otherwise nothing
                    // changes. The image always follows the text's state.
                    if (this@FragmentPromotionOverview.adapter.itemCount <= 0 && requireView().findViewById<TextView>(R.id.empty_text)?.visibility != View.VISIBLE) {
                        requireView().findViewById<TextView>(R.id.empty_text)?.visibility = View.VISIBLE
                        requireView().findViewById<ImageView>(R.id.empty_img)?.visibility = View.VISIBLE
                    } else
                        if (this@FragmentPromotionOverview.adapter.itemCount > 0 && requireView().findViewById<TextView>(R.id.empty_text)?.visibility == View.VISIBLE) {
                            requireView().findViewById<TextView>(R.id.empty_text)?.visibility = View.GONE
                            requireView().findViewById<ImageView>(R.id.empty_img)?.visibility = View.GONE
                        }
                }
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_promotion_overview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Posts DrawerEvent(true) on the default EventBus for whatever subscriber handles the
        // drawer.
        requireView().findViewById<FloatingActionButton>(R.id.menu_button).setOnClickListener {
            EventBus.getDefault().post(DrawerEvent(true))
        }

        // Skips reassigning when the list already holds this adapter, for example when the
        // response handler ran after the view existed.
        if (::adapter.isInitialized && requireView().findViewById<RecyclerView>(R.id.promotion_list).adapter != adapter)
            requireView().findViewById<RecyclerView>(R.id.promotion_list).adapter = adapter
        requireView().findViewById<TextView>(R.id.empty_text).text = getString("empty_test_promotions")
        // Layout manager and divider are set on every view creation, because each created view
        // gets a new RecyclerView.
        requireView().findViewById<RecyclerView>(R.id.promotion_list).layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.promotion_list).addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL))
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
