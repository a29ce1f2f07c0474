package com.peldafen.passenger.fragments

import androidx.appcompat.widget.AppCompatEditText
import com.peldafen.passenger.R
import okhttp3.Callback

/**
 * Response of the registration (POST users): handled as RegisterUserCallback does for an edited user
 * (store the user, then validate the phone number with the phone-login request id).
 */
internal class RegisterUserFragmentOnViewCreatedClosure8x8(clickListener: RegisterUserFragmentOnViewCreatedClosure8) : Callback by RegisterUserCallback(
        clickListener,
        clickListener.registerFragment.requireView().findViewById<AppCompatEditText>(R.id.register_phone_number).text.toString().trim())
