/*
 * Handles a failed phone-code login for the fragment held by the callback. It hides the "loading"
 * loader and re-enables the code field. It then chooses one outcome from the APIError. When the
 * account is missing, it opens the registration screen, passing the fragment's mPhoneNumber and
 * mVerifyRequestId. When the code is wrong, it shows a dialog. In every other case it shows an
 * error.
 */
package com.peldafen.passenger.fragments

import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import com.peldafen.passenger.R
import com.peldafen.passenger.data.models.APIError
import java.io.IOException

/**
 * Failed phone login. No account for this number (USER_NOT_FOUND, 404): opens the registration with the
 * number and the request id, so the new account can log in with the same code. A wrong code
 * (VERIFICATION_ERROR): the wrong-code message. Otherwise the error.
 */
class ValidatePhoneNumberFragmentPhoneNumberLoginOnFailureClosure1x1(private val callback: ValidatePhoneNumberFragmentPhoneNumberLoginClosure, private val error: APIError?, private val e: IOException) : Runnable {

    override fun run() {
        val fragment = callback.fragment
        fragment.hideLoader("loading")
        // The loader is hidden before this check, so it goes away even when the fragment has lost
        // its activity or view. Past this point, requireView and requireActivity would throw
        // without them.
        if (fragment.activity == null || fragment.view == null) return
        // The field is re-enabled so another code can be typed. The safe call skips this when the
        // view has no such field.
        fragment.requireView().findViewById<AppCompatEditText>(R.id.validate_code)?.isEnabled = true

        // The branches are tested in order. So a 404 that also carries VERIFICATION_ERROR opens
        // the registration screen, not the wrong-code dialog.
        if (error != null && (error.statusCode == 404 || error.hasCode("USER_NOT_FOUND"))) {
            val bundle = Bundle()
            bundle.putString(fragment.getString(R.string.bundle_phone_login_number), fragment.mPhoneNumber)
            bundle.putString(fragment.getString(R.string.bundle_phone_login_request_id), fragment.mVerifyRequestId)
            val registerFragment = RegisterUserFragment.getInstance()
            registerFragment.arguments = bundle
            // The registration screen replaces the one in R.id.container and goes on the back
            // stack, so back returns to the code screen.
            fragment.requireActivity().supportFragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit, R.anim.fragment_enter_backstack, R.anim.fragment_exit_backstack)
                    .replace(R.id.container, registerFragment)
                    .addToBackStack(null)
                    .commit()
        } else if (error != null && error.hasCode("VERIFICATION_ERROR")) {
            AlertDialog.Builder(fragment.requireContext())
                    .setTitle(fragment.getString("error_title"))
                    .setMessage(fragment.getString("error_wrong_code"))
                    .setPositiveButton(fragment.getString("ok")) { dialog, _ -> dialog.dismiss() }
                    .show()
        } else if (error == null || fragment.showError(error) == null) {
            // The IOException is shown when there is no APIError, or when showError for the
            // APIError returns null.
            fragment.showError(e)
        }
    }
}
