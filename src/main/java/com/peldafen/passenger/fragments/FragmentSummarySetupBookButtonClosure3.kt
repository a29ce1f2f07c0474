package com.peldafen.passenger.fragments

import android.view.View

// Click listener that ignores clicks
internal object FragmentSummarySetupBookButtonClosure3 : View.OnClickListener {
    override fun onClick(view: View) {}
}
