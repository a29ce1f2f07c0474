/*
 * Drives SMS-code phone checks in a fixed order. onCreate reads the arguments, picks login or
 * verify mode, normalizes the number and may start the code request. onViewCreated then shows the
 * number and wires the button to checkCode. mVerifyRequestId is the state shared by the two
 * requests: requestCode's response stores it on a network thread, and checkCode reads it at click
 * time.
 */
package com.peldafen.passenger.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import com.google.gson.JsonObject
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.peldafen.passenger.R
import com.peldafen.passenger.base.Application
import com.peldafen.passenger.base.BackgroundExecutor
import com.peldafen.passenger.base.BaseFragment
import com.peldafen.passenger.data.Utils
import com.peldafen.passenger.data.managers.Backend
import com.peldafen.passenger.data.models.APIError
import com.peldafen.passenger.data.models.Company
import com.peldafen.passenger.data.models.User
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * The SMS-code screen. It asks the backend to text a code to the phone number (POST users/phoneLogin,
 * which answers the verifyRequestId) unless its caller already holds a request id, then checks the
 * entered code: without a logged-in user, or when the caller passes a phone-login number, it logs in
 * with the code (UserManager.loginDefault); otherwise it verifies the number of the current user
 * (User.verifyPhone).
 */
class ValidatePhoneNumberFragment : BaseFragment() {

    /**
     * Taken from the bundle_model argument when it holds a User, otherwise the manager's current
     * user when an id is set. A null value forces login mode.
     */
    var currentUser: User? = null
    internal var mVerifyOnly = false
    internal var mPhoneNumber: String? = null
    internal var mVerifyRequestId: String? = null
    private var mLogin = false

    /**
     * Posts a non-cancelable dialog to the main thread. Any button click dismisses it, and the
     * dismiss listener finishes the activity, so Call also closes the screen after starting the
     * dialer.
     */
    fun closeAppBlocked() {
        BackgroundExecutor.executeOnMainThread {
            AlertDialog.Builder(requireContext())
                    .setNegativeButton(getString("call")) { _, _ ->
                        val company: Company? = Utils.fromJson(Application.getPrefString(R.string.shared_pref_company, ""), Company::class.java)
                        // With no stored company or phone number, the dial URI is "tel:" with no
                        // digits.
                        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + (company?.phoneNumber ?: "")))
                        // Required because the activity is started from the application context,
                        // not from an Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        Application.getSharedInstance().startActivity(intent)
                    }
                    .setPositiveButton(getString("close")) { _, _ -> activity?.finish() }
                    .setMessage(getString("blocked_user_message"))
                    .setCancelable(false)
                    .setOnDismissListener { activity?.finish() }
                    .show()
        }
    }

    /** E.164 form of [number], parsed with the country stored under phone_country when it has no "+". */
    private fun formatNumber(number: String?): String? {
        if (number == null) return null
        val phoneUtil = PhoneNumberUtil.getInstance()
        // A number starting with "+" ignores the stored region, e.g. "+31 6 12345678" becomes
        // "+31612345678". An unparsable number is returned unchanged, so the result is not always
        // E.164.
        return try {
            val phone = phoneUtil.parse(number, Application.getPrefString(R.string.phone_country, getString(R.string.default_country)))
            phoneUtil.format(phone, PhoneNumberUtil.PhoneNumberFormat.E164)
        } catch (e: NumberParseException) {
            number
        }
    }

    private fun requestCode() {
        val body = JsonObject()
        body.addProperty("phoneNumber", mPhoneNumber)
        body.addProperty("companyId", "YOUR_COMPANY_ID")
        Backend.getDefault().post("users", body, "phoneLogin", object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                val error = Utils.fromJson(e.message, APIError::class.java)
                BackgroundExecutor.executeOnMainThread {
                    if (error == null || showError(error) == null) showError(e)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // Runs on the network thread and makes no UI change. A body without
                // verifyRequestId sets the id to null.
                val json: JsonObject? = Utils.fromJson(response.body!!.string(), JsonObject::class.java)
                mVerifyRequestId = json?.get("verifyRequestId")?.asString
            }
        })
    }

    private fun checkCode() {
        val codeView = requireView().findViewById<AppCompatEditText>(R.id.validate_code)
        val code = codeView.text.toString().trim()
        // An empty code or an already showing loader stops here, so repeated taps send one
        // request.
        if (code.isEmpty() || isLoaderShowing("loading")) return
        codeView.isEnabled = false
        showLoader("loading")
        // mLogin is false only when onCreate found a currentUser, which verify mode needs.
        if (mLogin)
            Backend.getDefault().userManager.loginDefault(mPhoneNumber, null, mVerifyRequestId, code, ValidatePhoneNumberFragmentPhoneNumberLoginClosure(this))
        else
            currentUser!!.verifyPhone(code, ValidatePhoneNumberFragmentVerifyPhoneVerifyPhoneCallbackClosure(this))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments act as an empty Bundle, so every lookup falls back to its default.
        val args = arguments ?: Bundle()
        mVerifyOnly = args.getBoolean(getString(R.string.bundle_phone_verify_only), false)
        val userManager = Backend.getDefault().userManager
        currentUser = args.getSerializable(getString(R.string.bundle_model)) as? User ?: if (userManager.currentUserId != null) userManager.currentUser else null
        val loginNumber = args.getString(getString(R.string.bundle_phone_login_number))
        // Verify mode applies only when a user exists and no phone-login number was passed.
        mLogin = loginNumber != null || currentUser == null
        mVerifyRequestId = args.getString(getString(R.string.bundle_phone_login_request_id))
        // Uses the first non-null of the phone-login number, bundle_phone_number and the user's
        // own number. For example, the phone login passes only bundle_phone_number, so with no
        // current user that number is used in login mode.
        mPhoneNumber = formatNumber(loginNumber ?: args.getString(getString(R.string.bundle_phone_number)) ?: currentUser?.phoneNumber)
        // Skipped when the caller already holds a request id, so no second code is requested.
        if (mVerifyRequestId == null && mPhoneNumber != null) requestCode()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_validate_phone, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (mPhoneNumber != null) view.findViewById<TextView>(R.id.validate_text).append("\n" + mPhoneNumber)
        view.findViewById<Button>(R.id.validate_button).text = getString("button_validate_code")
        view.findViewById<Button>(R.id.validate_button).setOnClickListener { checkCode() }
    }

    companion object {
        /**
         * Lets Java callers write ValidatePhoneNumberFragment.getInstance() without going through
         * Companion.
         */
        @JvmStatic
        fun getInstance(): ValidatePhoneNumberFragment = ValidatePhoneNumberFragment()
    }
}
