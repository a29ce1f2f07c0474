/*
 * Handles the server's reply to a phone-number login and decides where the app goes next. A
 * failure turns the exception message into an APIError and passes both to a closure that runs on
 * the main thread. On success it caches the returned user in snappyDB and preferences, saves the
 * access token and starts a company request. It then branches on the user's state. A blocked user
 * triggers closeAppBlocked. Otherwise, if the device language differs from the user's language, a
 * PATCH is sent and its callback navigates to main; if the languages match, it navigates only when
 * the phone is verified.
 */
package com.peldafen.passenger.fragments

import com.google.gson.JsonObject
import com.snappydb.SnappydbException
import com.peldafen.passenger.LoginActivity
import com.peldafen.passenger.R
import com.peldafen.passenger.base.Application
import com.peldafen.passenger.base.BackgroundExecutor
import com.peldafen.passenger.data.NavigationType
import com.peldafen.passenger.data.Utils
import com.peldafen.passenger.data.managers.Backend
import com.peldafen.passenger.data.models.APIError
import com.peldafen.passenger.data.models.User
import com.peldafen.passenger.events.NavigationEvent
import java.io.IOException
import java.util.Locale
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.greenrobot.eventbus.EventBus

class ValidatePhoneNumberFragmentPhoneNumberLoginClosure(internal val fragment: ValidatePhoneNumberFragment) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        // The error is declared nullable, so the closure gets whatever the parse yields, together
        // with the raw exception.
        val error: APIError? = Utils.fromJson(e.message, APIError::class.java)
        BackgroundExecutor.executeOnMainThread(ValidatePhoneNumberFragmentPhoneNumberLoginOnFailureClosure1x1(this, error, e))
    }

    override fun onResponse(call: Call, response: Response) {

        // The body can be read only once. The same JSON object supplies both the nested "user" and
        // the top-level token, so it is parsed once and kept.
        val json: JsonObject = Utils.fromJson(response.body!!.string(), JsonObject::class.java)
        // The "user" element is turned back into text so the shared fromJson helper can map it to
        // User.
        val user: User = Utils.fromJson(json["user"].toString(), User::class.java)

        // A storage failure is only logged, and the token save and navigation below still run.
        try {
            Application.snappyDB.put(user.id, user)
            Application.setPrefString(R.string.shared_pref_current_user_id, user.id)


        } catch (e: SnappydbException) {
            e.printStackTrace()
        }

        // The top-level "id" is the access token, which is separate from user.id.
        val accessToken = json["id"].asString
        Application.setPrefString(R.string.property_access_token, accessToken)

        fragment.hideLoader("loading")
        // Get Companies
        Backend.getDefault().get("users", user.id, "company", LoginFragmentHandleSignInResultOnResponseClosure1x1());
        // A blocked user skips all navigation and goes straight to closeAppBlocked.
        if (!user.isBlocked) {
            val locale: Locale = Locale.getDefault()
            val language = locale.language
            // The comparison ignores case. For example, device "fr" and stored "FR" count as
            // equal, so no patch is sent, while "de" against "EN" sends one.
            if(language.isNotEmpty() && !language.equals(user.language, ignoreCase = true)) {
                val newUser = User()
                // The patch body is a fresh User with only language assigned, upper-cased, so "de"
                // is sent as "DE".
                newUser.language = language.uppercase(Locale.getDefault())

                // The user id for the patch comes from the user manager, not from the user parsed
                // above.
                Backend.getDefault().patch("users", newUser, Backend.getDefault().userManager.currentUserId, object : Callback {
                    // Navigation happens even when the patch fails, so a failed language update
                    // does not stop login.
                    override fun onFailure(call: Call, e: IOException) {
                        // A LoginActivity host navigates directly. Any other host gets a sticky
                        // NavigationEvent, which a subscriber can still receive after registering
                        // later.
                        if (fragment.activity is LoginActivity)
                            (fragment.activity as LoginActivity?)!!.gotoMain()
                        else
                            EventBus.getDefault().postSticky(NavigationEvent(NavigationType.ACTIVITY, R.string.nav_main_activity, fragment.activity?.applicationContext))

                    }

                    override fun onResponse(call: Call, response: Response) {
                        // The reply is the updated user. It overwrites the entry cached earlier
                        // under the same id.
                        val user: User = Utils.fromJson(response.body!!.string(), User::class.java)
                        try {
                            Application.snappyDB.put(user.id, user)
                        } catch (e: SnappydbException) {
                            e.printStackTrace()
                        }
                        if (fragment.activity is LoginActivity)
                            (fragment.activity as LoginActivity?)!!.gotoMain()
                        else
                            EventBus.getDefault().postSticky(NavigationEvent(NavigationType.ACTIVITY, R.string.nav_main_activity, fragment.activity?.applicationContext))
                    }
                })
            }
            else {
                // When the languages already match and the phone is not verified, nothing more
                // happens in this callback.
                if (user.isPhoneVerified) {

                    if (fragment.activity is LoginActivity)
                        (fragment.activity as LoginActivity?)!!.gotoMain()
                    else
                        EventBus.getDefault()
                            .postSticky(
                                NavigationEvent(
                                    NavigationType.ACTIVITY,
                                    R.string.nav_main_activity,
                                    fragment.activity?.applicationContext
                                )
                            )

                }
            }
        } else
            fragment.closeAppBlocked()

    }

}
