/*
 * Handles the backend's reply to a Google sign-in exchange as an OkHttp callback. On success it
 * reads the user and access token from the reply and stores them in SnappyDB and preferences, then
 * starts a company request without waiting for it. A blocked user gets closeAppBlocked; any other
 * user is routed on, after a language patch when the device language differs from the profile. A
 * phone-verified user opens MainActivity, and any other user gets a sticky event to the phone
 * validation screen. A failure is parsed into an APIError and handed to
 * LoginFragmentHandleSignInResultOnFailureClosure1x1 on the main thread.
 */
package com.peldafen.passenger.fragments

import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.gson.JsonObject
import com.snappydb.SnappydbException
import com.peldafen.passenger.MainActivity
import com.peldafen.passenger.R
import com.peldafen.passenger.base.Application
import com.peldafen.passenger.base.BackgroundExecutor
import com.peldafen.passenger.data.NavigationType
import com.peldafen.passenger.data.Utils
import com.peldafen.passenger.data.managers.Backend
import com.peldafen.passenger.data.models.APIError
import com.peldafen.passenger.data.models.User
import com.peldafen.passenger.events.NavigationEvent
import com.peldafen.passenger.managers.NavigationManager
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.greenrobot.eventbus.EventBus
import java.io.IOException
import java.util.Locale

/**
 * fragment is the target of every UI step: the loader, string lookups, starting activities and the
 * animation list for navigation.
 */
class LoginFragmentHandleSignInResultClosure(val fragment: LoginFragment, val task: Task<com.google.android.gms.auth.api.signin.GoogleSignInAccount>) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        // The exception message is read as a JSON error body. Its handling, including any dialog,
        // is left to the main-thread closure.
        val error = Utils.fromJson(e.message, APIError::class.java)

        BackgroundExecutor.executeOnMainThread(LoginFragmentHandleSignInResultOnFailureClosure1x1(this, error))

    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        // The body is asserted non-null, so a reply without one throws here. The JSON must carry a
        // nested "user" object and a top-level "id".
        val jsonResponse = Utils.fromJson(response.body!!.string(), JsonObject::class.java)
        // The nested "user" element is serialized back to text so that fromJson can map it onto
        // User.
        val u = Utils.fromJson(jsonResponse.get("user").toString(), User::class.java)

        try {
            // setPrefString sits inside the same try. If the SnappyDB write throws, the
            // current-user-id preference is not updated either, but login goes on.
            Application.snappyDB.put(u.id, u)
            Application.setPrefString(R.string.shared_pref_current_user_id, u.id)
        } catch (e: SnappydbException) {
            e.printStackTrace()
        }

        // This is outside the try, so the token from the reply's "id" is saved even when the
        // database write failed.
        Application.setPrefString(R.string.property_access_token, jsonResponse.get("id").asString)

        // The company request runs on its own, handled by
        // LoginFragmentHandleSignInResultOnResponseClosure1x1. Routing below does not wait for it.
        Backend.getDefault().get("users", u.id, "company", LoginFragmentHandleSignInResultOnResponseClosure1x1())
        if (!u.isBlocked) {
            Log.d("LoginFragment", "onSuccess: backend login ")

            // The loader is hidden only on the unblocked path. The blocked branch leaves it to
            // closeAppBlocked.
            fragment.hideLoader("loading")

            val currentLocale = Locale.getDefault()
            // The comparison ignores case. For example, device "en" against profile "EN" skips the
            // patch, while device "de" against "EN" sends "DE".
            val oldLanguage = currentLocale.language
            // Push the device language to the profile when it differs, then navigate once the update returns
            if (oldLanguage.isNotEmpty() && !oldLanguage.equals(u.language, ignoreCase = true)) {
                // The patch body is a fresh User with only language set. It targets
                // userManager.currentUserId rather than u.id.
                val user: User = User()
                user.language = oldLanguage.uppercase()
                Backend.getDefault().patch("users", user,
                        Backend.getDefault().userManager.currentUserId,
                        object : Callback {
                            @Throws(IOException::class)
                            override fun onResponse(call: Call, response: Response) {
                                // The patch reply shadows the outer u. Its isPhoneVerified decides
                                // the route, and it replaces the stored copy.
                                val u = Utils.fromJson(response.body!!.string(), User::class.java)
                                try {
                                    Application.snappyDB.put(u.id, u)
                                } catch (e: SnappydbException) {
                                    e.printStackTrace()
                                }

                                if (u.isPhoneVerified) {
                                    val i = Intent(fragment.context, MainActivity::class.java)
                                    // CLEAR_TOP with NEW_TASK, followed by finish(), leaves no
                                    // login screen to return to.
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                                    fragment.startActivity(i)
                                    fragment.requireActivity().finish()
                                } else {
                                    val bundle = Bundle()
                                    bundle.putString(fragment.getString(R.string.bundle_phone_number), u.phoneNumber)
                                    // The verify-only flag tells the validation screen the phone
                                    // number is already known.
                                    bundle.putBoolean(fragment.getString(R.string.bundle_phone_verify_only), true)
                                    // The navigation manager registers on EventBus only when
                                    // nothing listens yet. postSticky keeps the event for a
                                    // subscriber that registers later.
                                    if (!EventBus.getDefault().hasSubscriberForEvent(NavigationEvent::class.java))
                                        NavigationManager.getinstance(fragment.activity).registerEB()
                                    EventBus.getDefault().postSticky(NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container, fragment.animlist, true, bundle))
                                }
                            }

                            // the profile keeps its old language: go on as without the update
                            override fun onFailure(call: Call, e: IOException) {
                                // Here the outer u, from the login reply, decides the route, since
                                // the patch returned nothing.
                                if (u.isPhoneVerified) {
                                    val i = Intent(fragment.context, MainActivity::class.java)
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                                    fragment.startActivity(i)
                                    fragment.requireActivity().finish()
                                } else {
                                    val bundle = Bundle()
                                    bundle.putString(fragment.getString(R.string.bundle_phone_number), u.phoneNumber)
                                    bundle.putBoolean(fragment.getString(R.string.bundle_phone_verify_only), true)
                                    if (!EventBus.getDefault().hasSubscriberForEvent(NavigationEvent::class.java))
                                        NavigationManager.getinstance(fragment.activity).registerEB()
                                    EventBus.getDefault().postSticky(NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container, fragment.animlist, true, bundle))
                                }
                            }
                        })
            } else if (u.isPhoneVerified) {
                val i = Intent(fragment.context, MainActivity::class.java)
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                fragment.startActivity(i)
                fragment.requireActivity().finish()
            } else {
                val bundle = Bundle()
                bundle.putString(fragment.getString(R.string.bundle_phone_number), u.phoneNumber)
                bundle.putBoolean(fragment.getString(R.string.bundle_phone_verify_only), true)
                if (!EventBus.getDefault().hasSubscriberForEvent(NavigationEvent::class.java))
                    NavigationManager.getinstance(fragment.activity).registerEB()
                EventBus.getDefault().postSticky(NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container, fragment.animlist, true, bundle))

            }
        } else {
            // Closing for a blocked user is posted to the main thread.
            BackgroundExecutor.executeOnMainThread { fragment.closeAppBlocked() }
        }
    }
}
