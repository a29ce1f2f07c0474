/*
 * Handles an APIError from a failed Google login on the backend and reaches the fragment and
 * Google task through the callback closure. A null error does nothing, and any other error first
 * hides the loader. A 401 status offers registration: the Google name, email, id and token are
 * packed into a Bundle and posted as a sticky navigation event to the validation screen.
 * Cancelling signs out of Google. For other statuses a no-connection alert appears only when the
 * activity reports it is offline.
 */
package com.peldafen.passenger.fragments

import android.app.AlertDialog
import android.os.Bundle
import com.peldafen.passenger.R
import com.peldafen.passenger.base.BaseActivity
import com.peldafen.passenger.data.NavigationType
import com.peldafen.passenger.data.models.APIError
import com.peldafen.passenger.events.NavigationEvent
import com.peldafen.passenger.managers.NavigationManager
import org.greenrobot.eventbus.EventBus

internal class LoginFragmentHandleSignInResultOnFailureClosure1x1(private val callback: LoginFragmentHandleSignInResultClosure, private val error: APIError?) : Runnable {

    override fun run() {
        error?.let {
            callback.fragment.hideLoader("loading")

            if (error.statusCode != null && 401 == error.statusCode) {
                AlertDialog.Builder(callback.fragment.activity)
                        .setMessage(callback.fragment.getString("error_no_account"))
                        .setPositiveButton(callback.fragment.getString("button_register")) { _, _ ->
                            val name = callback.task.result!!.displayName
                            // The name is split on single spaces. With "Ann Marie de Vries" the
                            // first name is "Ann", and the loop writes words 2 to 4 under the same
                            // last-name key, so "Vries" is kept. Two words give the second word,
                            // one word gives no last name, and a null name gives an empty array
                            // and a null first name.
                            val nameSplit = name?.split(" ".toRegex())?.toTypedArray() ?: arrayOf()
                            val bundle = Bundle()
                            bundle.putString(callback.fragment.getString(R.string.bundle_first_name), nameSplit.getOrNull(0))
                            if (nameSplit.size > 2)
                                for (i in 2..nameSplit.size)
                                    bundle.putString(callback.fragment.getString(R.string.bundle_last_name), nameSplit[i - 1])
                            else if (nameSplit.size == 2)
                                bundle.putString(callback.fragment.getString(R.string.bundle_last_name), nameSplit[1])
                            bundle.putString(callback.fragment.getString(R.string.bundle_email), callback.task.result!!.email)
                            bundle.putString(callback.fragment.getString(R.string.bundle_google_id), callback.task.result!!.id)
                            bundle.putString(callback.fragment.getString(R.string.bundle_google_token), callback.task.result!!.idToken)
                            bundle.putBoolean(callback.fragment.getString(R.string.bundle_google_login), true)

                            // Registers a subscriber if none exists; posting as sticky also lets a
                            // subscriber that registers later receive the event.
                            if (!EventBus.getDefault().hasSubscriberForEvent(NavigationEvent::class.java))
                                NavigationManager.getinstance(callback.fragment.activity).registerEB()
                            EventBus.getDefault().postSticky(NavigationEvent(NavigationType.REPLACEFRAGMENT,
                                    R.string.nav_validate_fragment,
                                    R.id.container,
                                    callback.fragment.animlist,
                                    true,
                                    bundle))
                        }
                        .setNegativeButton(
                                callback.fragment.getString("button_cancel")
                        ) { _, _ -> callback.fragment.googleSignInClient?.signOut() }
                        .show()
            } else if (!(callback.fragment.activity as BaseActivity).isOnline)
                // Reached only for non-401 errors while offline; any other error closes the loader
                // without a message.
                AlertDialog.Builder(callback.fragment.activity)
                        .setMessage(callback.fragment.getString("error_no_connection"))
                        .setNeutralButton(callback.fragment.getString("ok"), null)
                        .show()
        }
    }
}
