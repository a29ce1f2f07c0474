package com.peldafen.passenger.fragments

import android.view.View

/** Back button of the address selection: hides the keyboard and goes back. */
class BackButtonListener(private val fragment: FragmentAddressSelection, private val view: View) : View.OnClickListener {

    override fun onClick(v: View) {
        fragment.mInputMethodManager?.hideSoftInputFromWindow(view.windowToken, 0)
        fragment.requireActivity().supportFragmentManager.popBackStack()
    }
}
