/*
 * Handles the backend's reply to a Facebook login exchange, given jsonObject with the profile
 * fields name, email and id. Success works like the Google path: it saves the user, the token and
 * the company reply, then closes the app for a blocked user. Otherwise it routes the user, after
 * patching the language when it differs, either to MainActivity or to phone validation. On the
 * main thread, a failure hides the loader and acts on a parsed APIError. A 401 status offers a
 * register dialog that fills a bundle from the Facebook data, and with no error a connection
 * dialog is shown only when the device is offline.
 */
package com.peldafen.passenger.fragments

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.google.gson.JsonObject
import com.snappydb.SnappydbException
import com.peldafen.passenger.MainActivity
import com.peldafen.passenger.R
import com.peldafen.passenger.base.Application
import com.peldafen.passenger.base.BackgroundExecutor
import com.peldafen.passenger.base.BaseActivity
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
import org.json.JSONObject
import java.io.IOException
import java.util.Locale

/**
 * owner.result supplies the Facebook access token. owner.owner.owner is used for the loader,
 * dialogs, string lookups, starting activities and navigation.
 */
class LoginFragmentOnCreateOnSuccessRequestOnCompletedClosure1x1x1(private val owner: FacebookRequestCallback, private val jsonObject: JSONObject?) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        // The exception message is treated as a JSON error body. error stays null when it is not
        // one, and the else branch then checks connectivity.
        val error = Utils.fromJson(e.message, APIError::class.java)

        BackgroundExecutor.executeOnMainThread(object : Runnable{
            override fun run(){
                // The loader is hidden on every failure path before any dialog.
                owner.owner.owner.hideLoader("loading")
                if (error != null) {
                    // A missing statusCode ends run with no dialog. Any status other than 401 also
                    // shows nothing.
                    val status = error.statusCode ?: return
                    // 401: no account for this Facebook user yet, offer to register with the profile data
                    if (401 == status) {
                        // Registering before the dialog opens means the event posted by the
                        // Register button has a subscriber.
                        if (!EventBus.getDefault().hasSubscriberForEvent(NavigationEvent::class.java))
                            NavigationManager.getinstance(owner.owner.owner.activity).registerEB()
                        AlertDialog.Builder(owner.owner.owner.activity)
                                .setMessage(owner.owner.owner.getString("error_no_account"))
                                .setPositiveButton(owner.owner.owner.getString("button_register")) { _, _ ->
                                    val array = jsonObject?.optString("name")?.split(" ".toRegex())?.toTypedArray()
                                    // The bundle is built only when the Register button is tapped,
                                    // not when the dialog opens.
                                    val bundle = Bundle()
                                    // array is null when jsonObject is null. Then nothing is
                                    // posted, and tapping Register only closes the dialog.
                                    if (array != null) {
                                        // The first space-separated word of "name" becomes the
                                        // first name.
                                        bundle.putString(owner.owner.owner.getString(R.string.bundle_first_name), array[0])
                                        // For "Ana Maria Lopez Diaz", size 4, i runs 2..4 and
                                        // writes array[1], array[2], then array[3]. Each write
                                        // replaces the last, so the last name ends as "Diaz" and
                                        // the middle words are not kept.
                                        if (array.size > 2) {
                                            for (i in 2..array.size) {
                                                bundle.putString(owner.owner.owner.getString(R.string.bundle_last_name), array[i - 1])
                                            }
                                        } else if (array.size == 2) {
                                            // For two words, the second is the last name. A single
                                            // word sets no last name.
                                            bundle.putString(owner.owner.owner.getString(R.string.bundle_last_name), array[1])
                                        }
                                        bundle.putString(owner.owner.owner.getString(R.string.bundle_email), jsonObject?.optString("email"))
                                        bundle.putString(owner.owner.owner.getString(R.string.bundle_facebook_id), jsonObject?.optString("id"))
                                        // The token comes from owner.result, not from jsonObject,
                                        // so it is passed on even if the profile lacks fields.
                                        bundle.putString(owner.owner.owner.getString(R.string.bundle_facebook_token), owner.result.accessToken.token)
                                        bundle.putBoolean(owner.owner.owner.getString(R.string.bundle_facebook_login), true)
                                        // The validation screen opens with the Facebook-login flag
                                        // set, so it knows the prefilled data came from Facebook.
                                        EventBus.getDefault().postSticky(NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_fragment, R.id.container, owner.owner.owner.animlist, true, bundle))
                                    }

                                }.setNegativeButton(owner.owner.owner.getString("button_cancel"), null).show()
                    }
                }else{
                    // The activity must be a BaseActivity for this cast. While online, an
                    // unparsable failure shows no dialog.
                    if(!(owner.owner.owner.activity as BaseActivity).isOnline()) {
                        AlertDialog.Builder(owner.owner.owner.activity)
                                .setMessage(owner.owner.owner.getString("error_no_connection"))
                                .setNeutralButton(android.R.string.ok, null)
                                .show()
                    }
                }
            }
        })
    }

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        // The body is asserted non-null. The JSON must hold a nested "user" object and a top-level
        // "id", which is stored as the token below.
        val jsonResponse = Utils.fromJson(response.body!!.string(), JsonObject::class.java)
        val u = Utils.fromJson(jsonResponse.get("user").toString(), User::class.java)

        try {
            // If the put throws, the current-user-id preference is skipped too. The error is
            // printed and login continues.
            Application.snappyDB.put(u.id, u)
            Application.setPrefString(R.string.shared_pref_current_user_id, u.id)
        } catch (e: SnappydbException) {
            e.printStackTrace()
        }

        // The token is saved even when the database write failed, since this line is outside the
        // try.
        Application.setPrefString(R.string.property_access_token, jsonResponse.get("id").asString)

        // The company body is saved as raw text under shared_pref_company. On failure the
        // preference is left unchanged. Routing below does not wait for this request.
        Backend.getDefault().get("users", u.id, "company", object : Callback{
            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                Application.setPrefString(R.string.shared_pref_company, response.body!!.string())
            }

            override fun onFailure(call: Call, e: IOException) {

            }
        })
        if (!u.isBlocked) {
            Log.d("LoginFragment", "onSuccess: backend login ")

            // The loader is hidden only for an unblocked user.
            owner.owner.owner.hideLoader("loading")

            val currentLocale = Locale.getDefault()
            // The match ignores case, so device "fr" against profile "FR" skips the patch, while
            // "fr" against "EN" sends "FR".
            val oldLanguage = currentLocale.language
            // Push the device language to the profile when it differs, then navigate once the update returns
            if (oldLanguage.isNotEmpty() && !oldLanguage.equals(u.language, ignoreCase = true)) {
                // Only language is set, so the patch changes that field. It is sent for
                // userManager.currentUserId.
                val user: User = User()
                user.language = oldLanguage.uppercase()
                Backend.getDefault().patch("users", user,
                        Backend.getDefault().userManager.currentUserId,
                        object : Callback {
                            @Throws(IOException::class)
                            override fun onResponse(call: Call, response: Response) {
                                // This u is the patched profile. It overrides the login reply for
                                // storage and for the phone check.
                                val u = Utils.fromJson(response.body!!.string(), User::class.java)
                                try {
                                    Application.snappyDB.put(u.id, u)
                                } catch (e: SnappydbException) {
                                    e.printStackTrace()
                                }

                                if (u.isPhoneVerified) {
                                    val i = Intent(owner.owner.owner.context, MainActivity::class.java)
                                    // The new task with a cleared top, plus finish(), removes the
                                    // login screen from the back stack.
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                                    owner.owner.owner.startActivity(i)
                                    owner.owner.owner.requireActivity().finish()
                                } else {
                                    val bundle = Bundle()
                                    bundle.putString(owner.owner.owner.getString(R.string.bundle_phone_number), u.phoneNumber)
                                    bundle.putBoolean(owner.owner.owner.getString(R.string.bundle_phone_verify_only), true)
                                    // The manager is registered only when no NavigationEvent
                                    // subscriber exists. The sticky post reaches one that
                                    // registers afterwards.
                                    if (!EventBus.getDefault().hasSubscriberForEvent(NavigationEvent::class.java))
                                        NavigationManager.getinstance(owner.owner.owner.activity).registerEB()
                                    EventBus.getDefault().postSticky(NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container, owner.owner.owner.animlist, true, bundle))
                                }
                            }

                            // the profile keeps its old language: go on as without the update
                            override fun onFailure(call: Call, e: IOException) {
                                // A failed patch leaves the login reply's u to decide between
                                // MainActivity and phone validation.
                                if (u.isPhoneVerified) {
                                    val i = Intent(owner.owner.owner.context, MainActivity::class.java)
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                                    owner.owner.owner.startActivity(i)
                                    owner.owner.owner.requireActivity().finish()
                                } else {
                                    val bundle = Bundle()
                                    bundle.putString(owner.owner.owner.getString(R.string.bundle_phone_number), u.phoneNumber)
                                    bundle.putBoolean(owner.owner.owner.getString(R.string.bundle_phone_verify_only), true)
                                    if (!EventBus.getDefault().hasSubscriberForEvent(NavigationEvent::class.java))
                                        NavigationManager.getinstance(owner.owner.owner.activity).registerEB()
                                    EventBus.getDefault().postSticky(NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container, owner.owner.owner.animlist, true, bundle))
                                }
                            }
                        })
            } else if (u.isPhoneVerified) {
                val i = Intent(owner.owner.owner.context, MainActivity::class.java)
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                owner.owner.owner.startActivity(i)
                owner.owner.owner.requireActivity().finish()
            } else {
                val bundle = Bundle()
                bundle.putString(owner.owner.owner.getString(R.string.bundle_phone_number), u.phoneNumber)
                bundle.putBoolean(owner.owner.owner.getString(R.string.bundle_phone_verify_only), true)
                if (!EventBus.getDefault().hasSubscriberForEvent(NavigationEvent::class.java))
                    NavigationManager.getinstance(owner.owner.owner.activity).registerEB()
                EventBus.getDefault().postSticky(NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container, owner.owner.owner.animlist, true, bundle))

            }
        } else {
            // The blocked-account close is run on the main thread.
            BackgroundExecutor.executeOnMainThread { owner.owner.owner.closeAppBlocked() }
        }
    }
}
