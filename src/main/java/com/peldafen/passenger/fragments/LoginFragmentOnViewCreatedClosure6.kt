/*
 * Checks the typed phone number. If it passes, stores the country and posts a sticky navigation
 * event to the SMS-code screen carrying the formatted number with verify-only set to false.
 */
package com.peldafen.passenger.fragments

import android.os.Bundle
import android.view.View
import com.google.android.material.textfield.TextInputEditText
import com.peldafen.passenger.R
import com.peldafen.passenger.base.Application
import com.peldafen.passenger.data.NavigationType
import com.peldafen.passenger.events.NavigationEvent
import org.greenrobot.eventbus.EventBus

/** "Next" of the phone login: a valid number (E.164) goes to the SMS-code screen, which logs in with it. */
class LoginFragmentOnViewCreatedClosure6(private val fragment: LoginFragment) : View.OnClickListener {

    override fun onClick(v: View) {
        val phoneView = fragment.requireView().findViewById<TextInputEditText>(R.id.phone_number)
        val phoneNumber = fragment.formatNumber(phoneView.text.toString().trim())
        // phoneIsFormatted is read only after formatNumber has run on the trimmed text, so this
        // order matters. An invalid number shows a message and leaves the field as typed.
        if (!fragment.phoneIsFormatted) {
            fragment.showMessage(fragment.getString("error_invalid_phonenumber"))
            return
        }
        phoneView.setText(phoneNumber)

        // ValidatePhoneNumberFragment.formatNumber reads this stored country as the default region
        // when parsing numbers without a plus.
        Application.setPrefString(R.string.phone_country, fragment.mCountry)
        val bundle = Bundle()
        bundle.putString(fragment.getString(R.string.bundle_phone_number), phoneNumber)
        bundle.putBoolean(fragment.getString(R.string.bundle_phone_verify_only), false)
        // Sticky, so a subscriber that registers after this post still receives the event.
        EventBus.getDefault().postSticky(NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container, fragment.animlist, true, bundle))
    }
}
