/*
 * Handles the OkHttp result of the user PATCH started by
 * RegisterUserFragmentOnViewCreatedClosure8, and reaches the fragment through that listener's
 * registerFragment. On failure it tries to read the exception message as an APIError, then shows
 * an error on the main thread. On success it parses the body into a User and caches it in SnappyDB
 * as the current user. It then saves the chosen country and, on the main thread, moves to
 * ValidatePhoneNumberFragment.
 */
package com.peldafen.passenger.fragments

import android.os.Bundle
import com.snappydb.SnappydbException
import com.peldafen.passenger.R
import com.peldafen.passenger.base.Application
import com.peldafen.passenger.base.BackgroundExecutor
import com.peldafen.passenger.data.Utils
import com.peldafen.passenger.data.models.APIError
import com.peldafen.passenger.data.models.User
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class RegisterUserCallback internal constructor(private val clickListener: RegisterUserFragmentOnViewCreatedClosure8, private val phone: String) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        // regError is null when the message cannot be read as an APIError, which leads to the
        // raw-exception fallback below.
        val regError = Utils.fromJson(e.message, APIError::class.java)

        clickListener.registerFragment.hideLoader("loading")

        BackgroundExecutor.executeOnMainThread {
            // The raw exception is shown both when no APIError was parsed and when
            // showError(regError) returns null.
            if (regError == null || clickListener.registerFragment.showError(regError) == null) {
                clickListener.registerFragment.showError(e)
            }
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // The body must be present or this throws, and string() consumes it, so it can be read
        // only once.
        val jsonData = response.body!!.string()
        clickListener.registerFragment.currentUser = Utils.fromJson(jsonData, User::class.java)

        try {
            // The user is stored under its own id, and that id becomes the current-user
            // preference. A SnappydbException is only logged, so a storage failure does not stop
            // the flow.
            Application.snappyDB.put(clickListener.registerFragment.currentUser!!.id, clickListener.registerFragment.currentUser)
            Application.setPrefString(R.string.shared_pref_current_user_id, clickListener.registerFragment.currentUser!!.id)
        } catch (ex: SnappydbException) {
            ex.printStackTrace()
        }

        clickListener.registerFragment.hideLoader("loading")
        // A detached fragment cannot call getString or open a fragment, so the rest is skipped.
        if (!clickListener.registerFragment.isAdded) return

        val bundle = Bundle()
        bundle.putString(clickListener.registerFragment.getString(R.string.bundle_phone_number), phone)
        if ("" == Application.getPrefString(R.string.shared_pref_default_paymentmethod, "")) {
            bundle.putBoolean(clickListener.registerFragment.getString(R.string.bundle_phone_verify_only), false)
        } else {
            bundle.putBoolean(clickListener.registerFragment.getString(R.string.bundle_phone_verify_only), true)
        }

        Application.setPrefString(R.string.phone_country, clickListener.registerFragment.mCountry)

        BackgroundExecutor.executeOnMainThread {
            clickListener.registerFragment.hideLoader("loading")
            // isAdded is checked again because the fragment may detach before this posted block
            // runs.
            if (!clickListener.registerFragment.isAdded) return@executeOnMainThread
            val validatePhoneFragment = ValidatePhoneNumberFragment.getInstance()
            val bundle = Bundle()
            // The phone number comes from the server's parsed user, not from the typed text, and
            // may be null.
            bundle.putString(clickListener.registerFragment.getString(R.string.bundle_phone_login_number), clickListener.registerFragment.currentUser?.phoneNumber)
            bundle.putString(clickListener.registerFragment.getString(R.string.bundle_phone_login_request_id), clickListener.registerFragment.verifyRequestId)

            validatePhoneFragment.arguments = bundle
            // commitAllowingStateLoss lets the replace go through even after the activity has
            // saved its state.
            clickListener.registerFragment.activity?.supportFragmentManager!!.beginTransaction().setCustomAnimations(
                    R.anim.fragment_enter,
                    R.anim.fragment_exit,
                    R.anim.fragment_enter_backstack,
                    R.anim.fragment_exit_backstack)
                    .replace(R.id.container, validatePhoneFragment)
                    .commitAllowingStateLoss()
        }
    }
}
