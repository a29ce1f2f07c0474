/*
 * Shows the fragment's country list in a dialog. The picked entry has its flag drawable loaded
 * into the registration flag view with Picasso, becomes mCountry, and a non-blank phone number is
 * rewritten through formatNumber.
 */
package com.peldafen.passenger.fragments

import android.app.AlertDialog
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatEditText
import com.squareup.picasso.Picasso
import com.peldafen.passenger.R

/** Country flag picker of the registration form: sets the country and re-formats the phone number. */
internal class RegisterUserFragmentOnViewCreatedClosure(private val registerFragment: RegisterUserFragment) : View.OnClickListener {

    override fun onClick(v: View) {
        AlertDialog.Builder(registerFragment.activity).setAdapter(registerFragment.mAdapter) { _, which ->
            Picasso.with(registerFragment.activity).load(registerFragment.mAdapter.getResId(registerFragment.mAdapter.getItem(which), "drawable"))
                    .into(registerFragment.requireView().findViewById<ImageView>(R.id.register_phone_flag))
            // Set before formatNumber runs below on the trimmed number. A blank field is never
            // rewritten.
            registerFragment.mCountry = registerFragment.mAdapter.getItem(which)
            val phoneNumber = registerFragment.requireView().findViewById<AppCompatEditText>(R.id.register_phone_number)
            if (phoneNumber.text.toString().trim().isNotEmpty())
                phoneNumber.setText(registerFragment.formatNumber(phoneNumber.text.toString().trim()))
        }.show()
    }
}
