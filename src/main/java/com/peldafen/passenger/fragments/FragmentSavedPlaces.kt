/*
 * Shows the user's saved places in a vertical list where each row can be picked, edited or
 * removed, with a button to add a new one. Picking a row posts a sticky EventSavedPlace with the
 * place and the pickup flag read in onCreate, then pops this screen. The row menu either removes
 * the place through Utils and reloads the list, or opens FragmentAddSavedPlace with the place and
 * its position as arguments. The adapter is built in onViewCreated, and onResume reloads it from
 * Utils so that changes made on the add screen show on return.
 */
package com.peldafen.passenger.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.peldafen.passenger.R
import com.peldafen.passenger.base.BaseFragment
import com.peldafen.passenger.data.ToolbarMode
import com.peldafen.passenger.data.Utils
import com.peldafen.passenger.data.adapters.AdapterSavedPlaces
import com.peldafen.passenger.events.EventSavedPlace
import kotlinx.android.synthetic.main.fragment_saved_places.*
import org.greenrobot.eventbus.EventBus

class FragmentSavedPlaces : BaseFragment() {
    companion object {
        fun getInstance(): FragmentSavedPlaces {
            return FragmentSavedPlaces()
        }
    }

    /**
     * Assigned in onViewCreated, which runs before onResume reads it.
     */
    lateinit var mAdapter: AdapterSavedPlaces

    var mIsPickup: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Falls back to false when there are no arguments or the key is absent; the flag is passed
        // on with the picked place.
        mIsPickup = arguments?.getBoolean(getString(R.string.bundle_pickup_selection), false) ?: false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_saved_places, container, false)
    }

    /**
     * Runs again when this screen returns from the back stack, so places added or edited meanwhile
     * are shown.
     */
    override fun onResume() {
        super.onResume()
        val savedPlaces = Utils.getSavedPlaces()
        mAdapter.setNewData(savedPlaces)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val savedPlaces = Utils.getSavedPlaces()

        mAdapter =
            AdapterSavedPlaces(savedPlaces, requireContext(), View.OnClickListener { v ->
                val holder = v.tag as AdapterSavedPlaces.ViewHolder

                // The cast above needs the adapter to set the ViewHolder as the clicked view's
                // tag. The event is sticky, so a subscriber that registers after this screen is
                // popped still receives it.
                EventBus.getDefault().postSticky(
                    EventSavedPlace(
                        mAdapter.getItem(holder.layoutPosition),
                        mIsPickup
                    )
                )

                // Close this screen after a place was picked
                activity?.supportFragmentManager?.popBackStack()
            }, View.OnClickListener { v ->
                val holder = v.tag as AdapterSavedPlaces.ViewHolder

                val menu = PopupMenu(requireContext(), v)
                // Only item id 1 means remove; every other id, here only 0, goes to the edit
                // branch.
                menu.menu.add(0, 0, 0, getString("edit"))
                menu.menu.add(0, 1, 0, getString("remove"))

                menu.setOnMenuItemClickListener { item -> 
                    if (item.itemId == 1){
                        // Removes by row position, which matches the stored index only while the
                        // adapter shows the Utils list in the same order.
                        Utils.removeSavedPlace(holder.layoutPosition)
                        mAdapter.setNewData(Utils.getSavedPlaces())
                    } else {
                        // Open the add saved place fragment with extras:
                        val fragment = FragmentAddSavedPlace.getInstance()

                        val extras = Bundle()
                        // Specify we are editing a saved place
                        extras.putBoolean(getString(R.string.bundle_edit_saved_place), true)
                        extras.putSerializable(
                            getString(R.string.bundle_saved_place),
                            mAdapter.getItem(holder.layoutPosition)
                        )
                        // The position goes along so that the edit screen can refer to the same
                        // index in the stored list.
                        extras.putInt(
                            getString(R.string.bundle_saved_place_position),
                            holder.layoutPosition
                        )
    
                        fragment.arguments = extras
    
                        // The !! throws if the fragment is no longer attached to an activity when
                        // the item is chosen.
                        activity?.supportFragmentManager!!
                            .beginTransaction()
                            .setCustomAnimations(
                                R.anim.fragment_enter,
                                R.anim.fragment_exit,
                                R.anim.fragment_enter_backstack,
                                R.anim.fragment_exit_backstack
                            )
                            .replace(R.id.container, fragment)
                            .addToBackStack(null)
                            .commit()
                    }

                    // Returning false reports the menu click as not consumed.
                    return@setOnMenuItemClickListener false
                }

                menu.show()

            })

        saved_places.setAdapter(mAdapter)

        saved_places.setLayoutManager(LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false))
        saved_places.addItemDecoration(DividerItemDecoration(requireContext(), RecyclerView.VERTICAL))

        saved_places_button.setOnClickListener {
            // This is the same transaction as the edit path but without arguments, so the edit
            // flag and place are absent.
            val fragment = FragmentAddSavedPlace.getInstance()

            activity?.supportFragmentManager!!
                .beginTransaction()
                .setCustomAnimations(
                    R.anim.fragment_enter,
                    R.anim.fragment_exit,
                    R.anim.fragment_enter_backstack,
                    R.anim.fragment_exit_backstack
                )
                .replace(R.id.container, fragment)
                .addToBackStack(null)
                .commit()
        }

        title.text = getString("add_saved_place")
        sub_title.text = getString("add_saved_place_info")
        add_header.text = getString("add_new_header")
        saved_places_header.text = getString("saved_places_header")

        // In back mode the toolbar shows the back arrow set below, and its call control is hidden.
        toolbar.setMode(ToolbarMode.BACK)
        toolbar.setLogo(R.drawable.back_arrow)
        toolbar.setCallVisablility(false)
        toolbar.setTitle(getString("saved_places"))
    }

    /**
     * Only calls super; nothing is cleared here.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

}
