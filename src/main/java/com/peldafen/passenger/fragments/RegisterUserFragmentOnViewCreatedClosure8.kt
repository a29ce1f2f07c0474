/*
 * Handles clicks on the register screen's submit button, using the validity flags and form fields
 * of RegisterUserFragment. If the input is acceptable and no "loading" loader is showing, it
 * requires the terms checkbox. It then either PATCHes the existing user through
 * RegisterUserCallback or registers a new user through userManager. Otherwise it shows one message
 * for the first failing check, in the order terms, name, phone, email. Each request first calls
 * showLoader("loading"), and the isLoaderShowing check then blocks repeat submits until a callback
 * hides it.
 */
package com.peldafen.passenger.fragments

import android.view.View
import android.widget.CheckBox
import androidx.appcompat.widget.AppCompatEditText
import com.peldafen.passenger.R
import com.peldafen.passenger.data.managers.Backend
import com.peldafen.passenger.data.models.User
import java.util.Locale

internal class RegisterUserFragmentOnViewCreatedClosure8(val registerFragment: RegisterUserFragment) : View.OnClickListener {

    override fun onClick(v: View) {
        // An existing currentUser skips the four field flags. For example, mValidEmail false with
        // currentUser set still goes on to the terms check.
        if(
            (
                (registerFragment.mValidFirstName &&
                    registerFragment.mValidLastName &&
                    registerFragment.mValidPhoneNumber &&
                    registerFragment.mValidEmail ) ||
                registerFragment.currentUser != null
            ) &&
            !registerFragment.isLoaderShowing("loading")
        ) {
            if (registerFragment.requireView().findViewById<CheckBox>(R.id.terms_checkbox).isChecked) {
                // trim { it <= ' ' } drops spaces and ASCII control characters at both ends, like
                // Java's String.trim.
                val phone = registerFragment.requireView().findViewById<AppCompatEditText>(R.id.register_phone_number).text.toString().trim { it <= ' ' }
                val user = User()
                user.firstName = registerFragment.requireView().findViewById<AppCompatEditText>(R.id.register_firstname).text.toString().trim { it <= ' ' }
                user.lastName = registerFragment.requireView().findViewById<AppCompatEditText>(R.id.register_lastname).text.toString().trim { it <= ' ' }
                user.phoneNumber = phone
                // Locale.ROOT keeps the lowercasing independent of the device language, for
                // example the Turkish dotted and dotless i.
                user.email = registerFragment.requireView().findViewById<AppCompatEditText>(R.id.register_email).text.toString().lowercase(Locale.ROOT).trim { it <= ' ' }

                // Only this freshly built User is sent as the PATCH body, addressed by the stored
                // user's id.
                if (registerFragment.currentUser != null) {
                    val callback = RegisterUserCallback(this, phone)
                    registerFragment.showLoader("loading")
                    Backend.getDefault().patch("users", user, registerFragment.currentUser!!.id, callback)
                }else{
                    if (registerFragment.mValidPhoneNumber) {
                        registerFragment.showLoader("loading")

                        // referral stays null when the field is blank after trimming, so an empty
                        // code is never passed.
                        var referral: String? = null

                        if (registerFragment.requireView().findViewById<AppCompatEditText>(R.id.referral_code).text.toString().trim().isNotEmpty()) {
                            referral = registerFragment.requireView().findViewById<AppCompatEditText>(R.id.referral_code).text.toString().trim()
                        }
                        // The fields are read again from the views with the same trimming and
                        // lowercasing, instead of using the user object built above.
                        Backend.getDefault().userManager.registerUser(
                            registerFragment.requireView().findViewById<AppCompatEditText>(R.id.register_firstname).text.toString().trim { it <= ' ' },
                            registerFragment.requireView().findViewById<AppCompatEditText>(R.id.register_lastname).text.toString().trim { it <= ' ' },
                            registerFragment.requireView().findViewById<AppCompatEditText>(R.id.register_email).text.toString().lowercase(
                                Locale.ROOT
                            ).trim { it <= ' ' }, phone.trim { it <= ' ' },
                            referral,
                            RegisterUserFragmentOnViewCreatedClosure8x8(this)
                        )
                    }
                }
            } else {
                registerFragment.showMessage(registerFragment.getString("terms_condition_text_not_accepted"))
            }
        } else {
            // This branch also runs when every flag is valid but a loader is showing. If terms are
            // then checked, no message appears and the click is ignored.
            if (!registerFragment.requireView().findViewById<CheckBox>(R.id.terms_checkbox).isChecked) {
                registerFragment.showMessage(registerFragment.getString("terms_condition_text_not_accepted"))
            }else if (!registerFragment.mValidLastName || !registerFragment.mValidFirstName) {
                // One shared message covers an invalid first name, an invalid last name, or both.
                registerFragment.showMessage(registerFragment.getString("error_invalid_name"))
            }else if (!registerFragment.mValidPhoneNumber) {
                registerFragment.showMessage(registerFragment.getString("error_invalid_phonenumber"))
            }else if (!registerFragment.mValidEmail) {
                registerFragment.showMessage(registerFragment.getString("error_invalid_email"))
            }
        }
    }
}
