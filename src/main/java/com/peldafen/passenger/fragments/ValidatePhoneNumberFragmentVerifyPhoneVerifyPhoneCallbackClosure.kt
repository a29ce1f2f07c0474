/*
 * Handles the server's reply to a submitted phone verification code. Both outcomes move to the
 * main thread, hide the loader and re-enable the code field. A failure shows an error dialog. A
 * reply whose user has isPhoneVerified set marks and caches the fragment's current user, then
 * navigates. In verify-only mode it goes to the profile fragment inside MainActivity, or to main
 * from LoginActivity. Otherwise it goes to payment settings.
 */
package com.peldafen.passenger.fragments

import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import com.snappydb.SnappydbException
import com.peldafen.passenger.LoginActivity
import com.peldafen.passenger.MainActivity
import com.peldafen.passenger.R
import com.peldafen.passenger.base.Application
import com.peldafen.passenger.base.BackgroundExecutor
import com.peldafen.passenger.data.NavigationType
import com.peldafen.passenger.data.Utils
import com.peldafen.passenger.data.models.User
import com.peldafen.passenger.events.NavigationEvent
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.greenrobot.eventbus.EventBus

class ValidatePhoneNumberFragmentVerifyPhoneVerifyPhoneCallbackClosure(private val fragment: ValidatePhoneNumberFragment) : Callback {

    override fun onFailure(call: Call, e: IOException) {

        // OkHttp calls this off the main thread, so the dialog and view changes are posted to the
        // main thread.
        BackgroundExecutor.executeOnMainThread {
            fragment.hideLoader("loading")
            AlertDialog.Builder(fragment.requireContext())
                .setTitle(fragment.getString("error_title"))
                .setMessage(fragment.getString("error_wrong_code"))
                .setPositiveButton(fragment.getString("ok")) { dialog, which ->
                    dialog.dismiss()
                }
                .show()

            // The field is re-enabled so another code can be entered after the dialog is
            // dismissed.
            fragment.view!!.findViewById<AppCompatEditText>(R.id.validate_code)?.isEnabled = true
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // The body is read and parsed on the callback thread, and only the parsed user is captured
        // by the main-thread block.
        val user: User = Utils.fromJson(response.body!!.string(), User::class.java)
        BackgroundExecutor.executeOnMainThread {
            fragment.hideLoader("loading")
            fragment.view!!.findViewById<AppCompatEditText>(R.id.validate_code)?.isEnabled = true
            // If the returned user is still unverified, there is no message and no navigation;
            // only the loader and the field are reset.
            if (user.isPhoneVerified) {

                Toast.makeText(fragment.context, "Success", Toast.LENGTH_SHORT).show()
                // The fragment's own user is updated and cached, not the parsed one. The safe
                // calls skip the flag when currentUser is null.
                fragment.currentUser?.isPhoneVerified = true
                try {
                    Application.snappyDB.put(fragment.currentUser?.id, fragment.currentUser)
                }
                catch (e:SnappydbException){
                    e.printStackTrace()
                }

                // In verify-only mode, a host that is neither MainActivity nor LoginActivity gets
                // no navigation. The payment-settings event in the other branch passes true as its
                // last argument, where the profile event passes false.
                if (fragment.mVerifyOnly) {
                    if (fragment.activity is MainActivity)
                        EventBus.getDefault().postSticky(
                            NavigationEvent(
                                NavigationType.REPLACEFRAGMENT,
                                R.string.nav_profile_fragment,
                                R.id.container,
                                fragment.animlist,
                                false
                            )
                        )
                    else if (fragment.activity is LoginActivity)
                        (fragment.activity as LoginActivity?)!!.gotoMain()
                } else
                    EventBus.getDefault().postSticky(
                        NavigationEvent(
                            NavigationType.REPLACEFRAGMENT,
                            R.string.nav_paymentsettings_fragment,
                            R.id.container,
                            fragment.animlist,
                            true
                        )
                    )

            }
        }

    }
}
