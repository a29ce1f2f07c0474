/*
 * Opens the phone dialer for the company stored as JSON in shared preferences, prefilled with that
 * company's phone number.
 */
package com.peldafen.passenger.fragments

import android.content.Intent
import android.net.Uri
import android.view.View
import com.peldafen.passenger.R
import com.peldafen.passenger.base.Application
import com.peldafen.passenger.data.Utils
import com.peldafen.passenger.data.models.Company

/**
 * Description: Dial company click listener
 */

internal object FragmentOrderOnViewCreatedClosure5 : View.OnClickListener {

    /** On view click */
    override fun onClick(view: View) {

        // –––––––––– LOCAL –––––––––– //

        val companyString = Application.getPrefString(R.string.shared_pref_company, "")
        val company = Utils.fromJson(companyString, Company::class.java)

        // –––––––––– LOCAL –––––––––– //

        // –––––––––– START DIAL ACTIVITY –––––––––– //

        val uri = "tel:${company?.phoneNumber}"

        // The activity is started from the application context rather than from an activity, which
        // Android allows only when FLAG_ACTIVITY_NEW_TASK is set.
        Intent(Intent.ACTION_DIAL, Uri.parse(uri)).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }.also {
            Application.getSharedInstance().startActivity(it)
        }

        // –––––––––– START DIAL ACTIVITY –––––––––– //
    }

}
