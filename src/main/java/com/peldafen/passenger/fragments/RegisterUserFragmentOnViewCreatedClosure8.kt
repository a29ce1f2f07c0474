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
            if ((registerFragment.requireView().findViewById<View>(R.id.terms_checkbox) as CheckBox).isChecked) {
                val phone = (registerFragment.requireView().findViewById<View>(R.id.register_phone_number) as AppCompatEditText).text.toString().trim { it <= ' ' }
                val user = User()
                user.firstName = (registerFragment.requireView().findViewById<View>(R.id.register_firstname) as AppCompatEditText).text.toString().trim { it <= ' ' }
                user.lastName = (registerFragment.requireView().findViewById<View>(R.id.register_lastname) as AppCompatEditText).text.toString().trim { it <= ' ' }
                user.phoneNumber = phone
                user.email = (registerFragment.requireView().findViewById<View>(R.id.register_email) as AppCompatEditText).text.toString().lowercase(Locale.ROOT).trim { it <= ' ' }

                if (registerFragment.currentUser != null) {
                    val callback = RegisterUserCallback(this, phone)
                    registerFragment.showLoader("loading")
                    Backend.getDefault().patch("users", user, registerFragment.currentUser!!.id, callback)
                }else{
                    if (registerFragment.mValidPhoneNumber) {
                        registerFragment.showLoader("loading")

                        var referral: String? = null

                        if ((registerFragment.requireView().findViewById<View>(R.id.referral_code) as AppCompatEditText).text.toString().trim().isNotEmpty()) {
                            referral = (registerFragment.requireView().findViewById<View>(R.id.referral_code) as AppCompatEditText).text.toString().trim()
                        }
                        Backend.getDefault().userManager.registerUser(
                            (registerFragment.requireView().findViewById<View>(R.id.register_firstname) as AppCompatEditText).text.toString().trim { it <= ' ' },
                            (registerFragment.requireView().findViewById<View>(R.id.register_lastname) as AppCompatEditText).text.toString().trim { it <= ' ' },
                            (registerFragment.requireView().findViewById<View>(R.id.register_email) as AppCompatEditText).text.toString().lowercase(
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
            if (!(registerFragment.requireView().findViewById<View>(R.id.terms_checkbox) as CheckBox).isChecked) {
                registerFragment.showMessage(registerFragment.getString("terms_condition_text_not_accepted"))
            }else if (!registerFragment.mValidLastName || !registerFragment.mValidFirstName) {
                registerFragment.showMessage(registerFragment.getString("error_invalid_name"))
            }else if (!registerFragment.mValidPhoneNumber) {
                registerFragment.showMessage(registerFragment.getString("error_invalid_phonenumber"))
            }else if (!registerFragment.mValidEmail) {
                registerFragment.showMessage(registerFragment.getString("error_invalid_email"))
            }
        }
    }
}
