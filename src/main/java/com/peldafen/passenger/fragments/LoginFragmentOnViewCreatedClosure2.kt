/*
 * Shows the fragment's country adapter in a dialog. The picked entry becomes mCountry, sets the
 * flag drawable and triggers a re-format of the phone field.
 */
package com.peldafen.passenger.fragments

import android.app.AlertDialog
import android.view.View
import android.widget.ImageView
import com.google.android.material.textfield.TextInputEditText
import com.peldafen.passenger.R

/** Country flag picker of the phone login: sets the country and the flag, and re-formats the number. */
class LoginFragmentOnViewCreatedClosure2(private val fragment: LoginFragment) : View.OnClickListener {

    override fun onClick(v: View) {
        AlertDialog.Builder(fragment.activity).setAdapter(fragment.mAdapter) { _, which ->
            fragment.mCountry = fragment.mAdapter.getItem(which)
            fragment.requireView().findViewById<ImageView>(R.id.flag).setImageResource(fragment.mAdapter.getResId(fragment.mCountry, "drawable"))
            val phoneNumber = fragment.requireView().findViewById<TextInputEditText>(R.id.phone_number)
            // Blank input is left untouched. mCountry is already updated when formatNumber runs on
            // the trimmed text.
            if (phoneNumber.text.toString().trim().isNotEmpty())
                phoneNumber.setText(fragment.formatNumber(phoneNumber.text.toString().trim()))
        }.show()
    }
}
