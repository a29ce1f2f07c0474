/*
 * Login screen that lets the user enter a phone number, sign in with Google or switch to email
 * login. onCreate clears stored preferences, reopens the local database and picks a country code
 * from the SIM or a default resource. That code chooses the flag image and is the default region
 * when formatNumber parses the phone field, which happens when the field loses focus. A Google
 * login starts in performGoogleLogin and its result comes back through onActivityResult to
 * handleSignInResult. handleSignInResult hands the account to the backend together with a closure
 * that holds this fragment and the task.
 */
package com.peldafen.passenger.fragments

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.telephony.TelephonyManager
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.Scopes
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task
import com.google.android.material.textfield.TextInputEditText
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.peldafen.passenger.R
import com.peldafen.passenger.base.Application
import com.peldafen.passenger.base.BaseFragment
import com.peldafen.passenger.data.Utils
import com.peldafen.passenger.data.adapters.FlagAdapter
import com.peldafen.passenger.data.managers.Backend
import com.peldafen.passenger.data.models.Company
import com.peldafen.passenger.managers.NavigationManager
import com.peldafen.passenger.views.MenuToolbar
import androidx.core.content.ContextCompat
import com.facebook.CallbackManager

class LoginFragment : BaseFragment() {

    private var mCallbackManager: CallbackManager? = null
    internal lateinit var mAdapter: FlagAdapter
    /**
     * Upper-cased country code from the SIM or the default_country resource, set in onCreate; it
     * is the default region when parsing numbers written without a leading plus.
     */
    internal var mCountry: String? = null
    /**
     * True only when the last formatNumber call parsed a number that is valid for mCountry; both
     * other outcomes reset it to false.
     */
    internal var phoneIsFormatted: Boolean = false
    /**
     * Null until the first Google tap, then replaced on every tap; internal so the failure closure
     * can sign out through it.
     */
    internal var googleSignInClient: GoogleSignInClient? = null

    /**
     * Builds a fresh client that asks for profile scope, email and an ID token for the configured
     * server id, then starts the picker with RC_SIGN_IN so onActivityResult can route the result
     * back.
     */
    private val performGoogleLogin = Runnable {
        googleSignInClient = GoogleSignIn.getClient(requireContext(),
                GoogleSignInOptions
                        .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestScopes(Scope(Scopes.PROFILE))
                        .requestEmail()
                        .requestIdToken(getString(R.string.google_login_token))
                        .build())
        googleSignInClient?.signInIntent?.let { startActivityForResult(it, RC_SIGN_IN) }
    }

    /**
     * Returns E.164 only for a number valid in mCountry, for example "06 12345678" with region NL
     * gives "+31612345678"; otherwise it returns the input unchanged. An invalid number also turns
     * the text red and shows a message, while an unparseable one changes nothing on screen.
     */
    internal fun formatNumber(number: String): String {
        var formattedNumber = number
        val phoneUtil = PhoneNumberUtil.getInstance()

        try {
            val phone = phoneUtil.parse(number, mCountry)
            if (phoneUtil.isValidNumberForRegion(phone, mCountry)) {

                phoneIsFormatted = true
                requireView().findViewById<TextInputEditText>(R.id.phone_number)?.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_app_primary))
                formattedNumber = phoneUtil.format(phone, PhoneNumberUtil.PhoneNumberFormat.E164)
            } else {
                phoneIsFormatted = false
                requireView().findViewById<TextInputEditText>(R.id.phone_number)?.setTextColor(ContextCompat.getColor(requireContext(), R.color.red))
                showMessage(getString("error_invalid_phonenumber_region"))
            }

        } catch (e: NumberParseException) {
            phoneIsFormatted = false
        }

        return formattedNumber
    }

    /**
     * On success this shows a loader and needs both the account id and the ID token; the closure
     * passed along later receives the backend's answer. On failure it only logs and alerts, and no
     * loader is shown.
     */
    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        if (completedTask.isSuccessful) {
            showLoader("loading")
            Backend.getDefault().userManager.loginGoogle(completedTask.result.id, completedTask.result?.idToken!!, LoginFragmentHandleSignInResultClosure(this, completedTask))
        } else {
            Log.e(TAG, "handleSignInResult: FAILED " + completedTask.exception?.localizedMessage)
            AlertDialog.Builder(activity)
                    .setMessage(getString("error_google_login_failed"))
                    .setNeutralButton(getString("ok"), null)
                    .show()
        }
    }

    /**
     * Shows a dialog the user can't cancel. Because a button click dismisses an AlertDialog, the
     * dismiss listener finishes the activity after either button.
     */
    fun closeAppBlocked() {
        androidx.appcompat.app.AlertDialog.Builder(requireContext())
                .setNegativeButton(getString("call")) { _, _ ->
                    val company: Company? = Utils.fromJson(Application.getPrefString(R.string.shared_pref_company, ""), Company::class.java)

                    // With no stored company the URI is just "tel:", so the dialer opens with an
                    // empty number.
                    val phone = "tel:" + (company?.phoneNumber ?: "")
                    val intent = Intent(Intent.ACTION_DIAL, Uri.parse(phone))
                    // NEW_TASK is needed because the dial intent is started from the application
                    // context rather than from an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    Application.getSharedInstance().startActivity(intent)
                }
                .setPositiveButton(getString("close")) { dialog, which ->
                    activity?.finish()
                }
                .setMessage(getString("blocked_user_message"))
                .setCancelable(false)
                .setOnDismissListener { dialog ->
                    activity?.finish()
                }
                .show()

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Skips setting the title while the activity is finishing.
        if (activity?.isFinishing == false) requireView().findViewById<MenuToolbar>(R.id.menu_toolbar)
                .setTitle(getString("title_login"))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other request code is passed to super only.
        if (requestCode == RC_SIGN_IN) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleSignInResult(task)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each new login fragment wipes all stored preferences, including the company JSON, and
        // recreates the local database; the destroy must come before the reopen.
        Application.clearPrefs()
        Application.snappyDB.destroy()
        Application.openSnappy(Application.getSharedInstance().baseContext)
        // The safe cast yields null when there is no activity, and then the default country is
        // used.
        val tm = activity?.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        mCountry = tm?.simCountryIso?.uppercase()

        if (Utils.isNull(mCountry))
            mCountry = getString(R.string.default_country)

        mAdapter = FlagAdapter(activity, activity?.resources?.getStringArray(R.array.countries))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_login_new, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.google_text).text = getString("login_google")
        requireView().findViewById<TextView>(R.id.facebook_text).text = getString("login_facebook")
        requireView().findViewById<TextView>(R.id.email_text).text = getString("login_password")
        requireView().findViewById<TextView>(R.id.phone_login_header).text = getString("top_login_title")
        requireView().findViewById<TextView>(R.id.social_login_header).text = getString("login_social_header")

        requireView().findViewById<ConstraintLayout>(R.id.facebook_container).visibility = View.GONE

        // Looks up a drawable named after the lower-cased country, so NL gives "nl"; R.drawable.nl
        // is used when the activity is null.
        requireView().findViewById<ImageView>(R.id.flag)
                .setImageResource(activity?.resources?.getIdentifier(mCountry?.lowercase(), "drawable", activity?.packageName) ?: R.drawable.nl)

        requireView().findViewById<ConstraintLayout>(R.id.phone_flag_container).setOnClickListener(LoginFragmentOnViewCreatedClosure2(this))

        requireView().findViewById<TextInputEditText>(R.id.phone_number).addTextChangedListener(LoginFragmentOnViewCreatedClosure3())
        // Clearing focus on Done triggers the focus listener below, which formats the number, and
        // then the keyboard is hidden; returning false leaves the default action handling in
        // place.
        requireView().findViewById<TextInputEditText>(R.id.phone_number).setOnEditorActionListener(TextView.OnEditorActionListener { v: TextView, actionId: Int, event: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                v.clearFocus()
                val imm = activity?.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(v.windowToken, InputMethodManager.SHOW_IMPLICIT)
            }
            return@OnEditorActionListener false
        })
        requireView().findViewById<TextInputEditText>(R.id.phone_number).onFocusChangeListener = View.OnFocusChangeListener { v: View, hasFocus: Boolean ->
            if (!hasFocus) {
                // A blank field is skipped, so leaving an empty field shows no error; any other
                // text is replaced by the result of formatNumber.
                if (requireView().findViewById<TextInputEditText>(R.id.phone_number).text.toString().trim().length > 0)
                    requireView().findViewById<TextInputEditText>(R.id.phone_number).setText(formatNumber(requireView().findViewById<TextInputEditText>(R.id.phone_number).text.toString()))
            }
        }

        requireView().findViewById<Button>(R.id.button_continue).setText(getString("next"))
        requireView().findViewById<Button>(R.id.button_continue).setOnClickListener(LoginFragmentOnViewCreatedClosure6(this))

        requireView().findViewById<ConstraintLayout>(R.id.google_container)?.setOnClickListener {
            performGoogleLogin.run()
        }

        // Replaces the shared container with the email login screen and puts the step on the back
        // stack, so Back returns here.
        requireView().findViewById<ConstraintLayout>(R.id.email_container)?.setOnClickListener {
            val fragment = LoginEmailFragment.getInstance()
            activity?.supportFragmentManager!!.beginTransaction()
                    .setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit, R.anim.fragment_enter_backstack, R.anim.fragment_exit_backstack)
                    .replace(R.id.container, fragment)
                    .addToBackStack(getString(R.string.backstack_time_selection))
                    .commit()
        }

        // Registers the navigation manager on the event bus so that later navigation events, such
        // as the registration jump after a failed Google login, are handled.
        NavigationManager.getinstance(activity).registerEB()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        private const val TAG = "LoginFragment"
        @JvmStatic
        fun getInstance(): LoginFragment = LoginFragment()

        /**
         * Request code that performGoogleLogin sends and onActivityResult matches.
         */
        const val RC_SIGN_IN = 9001
    }

}
