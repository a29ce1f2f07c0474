/*
 * Moves from the summary to the active ride screen. run posts its work to the main thread, builds
 * the arguments from the fragment's current mRide and a true menu flag, clears the back stack,
 * then replaces the container with the active ride fragment.
 */
package com.peldafen.passenger.fragments

import android.os.Bundle
import androidx.fragment.app.FragmentManager
import com.peldafen.passenger.R
import com.peldafen.passenger.base.BackgroundExecutor

class FragmentSummaryProcessOrderOnResponseClosure1x1(private val outer: FragmentSummaryProcessOrderClosure) : Runnable{

    override fun run() {
        BackgroundExecutor.executeOnMainThread(object : Runnable {
            override fun run() {
                val bundle = Bundle()//define the bundle to pass parameters to fragment
                bundle.putSerializable(outer.summary.getString(R.string.bundle_ride), outer.summary.mRide)
                bundle.putBoolean(outer.summary.getString(R.string.bundle_menu_burger), true)
                val rideActive = ActiveRideFragment.getInstance()//Get instance of fragment
                rideActive.arguments = bundle //Add the bundle to the fragmentsView
                //Clear the back stack before adding the active ride
                // (the manager is taken first: popping detaches the summary from its activity)
                val fragmentManager = outer.summary.activity?.supportFragmentManager
                fragmentManager?.popBackStackImmediate(0,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE)
                //Add the fragment to the Fragment back stack
                fragmentManager!!
                    .beginTransaction()
                    .setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit, R.anim.fragment_enter_backstack, R.anim.fragment_exit_backstack)
                    .replace(R.id.container, rideActive)
                    .commit()//launch the transaction
            }
        })
    }
}
