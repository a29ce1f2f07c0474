/*
 * Builds a sign-up form for first name, last name, phone number and email, which turns into a
 * profile edit form when a user is already logged in. onCreate works out the phone region from the
 * SIM, falling back to a default resource, and reads the current user and launch arguments;
 * onViewCreated depends on those values being set first. onViewCreated sets the labels, attaches
 * text and focus listeners that keep the four validity flags current, and then fills the fields
 * from the arguments and the current user. Phone numbers are checked against mCountry by
 * formatNumber. The continue button and the flag icon hand their clicks to closure classes that
 * receive this fragment.
 */
package com.peldafen.passenger.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.telephony.TelephonyManager
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.squareup.picasso.Picasso
import com.peldafen.passenger.R
import com.peldafen.passenger.base.BaseFragment
import com.peldafen.passenger.data.ToolbarMode
import com.peldafen.passenger.data.Utils
import com.peldafen.passenger.data.adapters.FlagAdapter
import com.peldafen.passenger.data.managers.Backend
import com.peldafen.passenger.data.models.User
import com.peldafen.passenger.views.MenuToolbar
import java.util.Locale

class RegisterUserFragment : BaseFragment(){

    // Textfields
    internal var mValidFirstName = false
    /**
     * Validity flags for each form field, kept current by the text watchers and by formatNumber.
     * They are internal, so other classes in the module can read them.
     */
    internal var mValidLastName = false
    internal var mValidPhoneNumber = false
    internal var mValidEmail = false

    /**
     * Read once in onCreate; when it is non-null, onViewCreated switches the form to edit mode.
     */
    internal var currentUser : User? = null
    internal var verifyRequestId: String? = null
    // region Country flag /
    internal var mCountry: String? = null
    /**
     * lateinit, assigned in onCreate; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var mAdapter: FlagAdapter
    // endregion

    fun formatNumber(number : String) : String {

        // Number formatting
        var phoneNumber = number
        // libphonenumber exposes a single shared instance, so getting it here on every call is
        // cheap.
        val phoneUtil = PhoneNumberUtil.getInstance()
        try {
            // mCountry is the default region for numbers typed without a leading "+". A number
            // written with "+" carries its own country code.
            val num = phoneUtil.parse(number, mCountry)
            // The number must be valid and must also belong to mCountry. A number that is valid
            // elsewhere, such as "+<other code>…", still takes the red branch and shows the region
            // message.
            if(phoneUtil.isValidNumberForRegion(num, mCountry)){
                mValidPhoneNumber = true
                requireView().findViewById<AppCompatEditText>(R.id.register_phone_number)?.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_default))
                // E.164 is "+" followed by the country code and national number, with no spaces,
                // so a national-form entry gains its country prefix.
                phoneNumber = phoneUtil.format(num, PhoneNumberUtil.PhoneNumberFormat.E164)
            }else{
                mValidPhoneNumber = false
                requireView().findViewById<AppCompatEditText>(R.id.register_phone_number)?.setTextColor(ContextCompat.getColor(requireContext(), R.color.red))
                showMessage(getString("error_invalid_phonenumber_region"))
            }
        } catch (e: NumberParseException) {
            // The text could not be parsed as a number at all. The field turns red, but unlike the
            // region case no message is shown.
            mValidPhoneNumber = false
            requireView().findViewById<AppCompatEditText>(R.id.register_phone_number)?.setTextColor(ContextCompat.getColor(requireContext(), R.color.red))
        }
        return phoneNumber
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The flag adapter is built from the countries string array.
        mAdapter = FlagAdapter(activity, activity?.resources?.getStringArray(R.array.countries))
        val telephonyManager = activity?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // The SIM ISO code is uppercased so libphonenumber can use it as a region code.
        mCountry = telephonyManager.simCountryIso.uppercase(Locale.ROOT)
        // When Utils.isNull reports that no usable SIM country exists, the region comes from the
        // default_country resource instead.
        if(Utils.isNull(mCountry)){
            mCountry = getString(R.string.default_country)
        }

        currentUser = Backend.getDefault().userManager.currentUser

        // The request id arrives under the bundle_phone_login_request_id key and is null when
        // absent.
        verifyRequestId = arguments?.getString(getString(R.string.bundle_phone_login_request_id), null)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The social login row and the referral field are hidden, so only the manual fields
        // remain.
        requireView().findViewById<LinearLayout>(R.id.social_container).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.register_text).text = getString("register_email")
        requireView().findViewById<TextView>(R.id.register_google_text).text = getString("login_google")
        requireView().findViewById<TextView>(R.id.register_facebook_text).text = getString("login_facebook")
        requireView().findViewById<AppCompatEditText>(R.id.referral_code).visibility = View.GONE

        // region Country flag /
        Picasso.with(activity).load(resources.getIdentifier(mCountry?.lowercase(Locale.ROOT), "drawable", requireContext().packageName)).into(requireView().findViewById<ImageView>(R.id.register_phone_flag))
        // The flag drawable loaded just above is found by resource name, using the lowercased
        // mCountry. Taps on the flag go to RegisterUserFragmentOnViewCreatedClosure.
        requireView().findViewById<ImageView>(R.id.register_phone_flag).setOnClickListener(RegisterUserFragmentOnViewCreatedClosure(this@RegisterUserFragment))
        // endregion

        // region First Name
        requireView().findViewById<AppCompatEditText>(R.id.register_firstname).hint = getString("first_name_empty")
        requireView().findViewById<AppCompatEditText>(R.id.register_firstname).addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                // A name must have at least two characters after trimming spaces and control
                // characters from both ends. For example, "  A " becomes "A", with length 1, so it
                // fails.
                mValidFirstName = s.toString().trim { it <= ' ' }.length >= 2
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        // endregion

        // region Last Name
        requireView().findViewById<AppCompatEditText>(R.id.register_lastname).hint = getString("last_name_empty")
        requireView().findViewById<AppCompatEditText>(R.id.register_lastname).addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                mValidLastName = s.toString().trim { it <= ' ' }.length >= 2
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        // endregion

        // region Phone Number
        requireView().findViewById<AppCompatEditText>(R.id.register_phone_number).hint = getString("gsm_number")
        requireView().findViewById<AppCompatEditText>(R.id.register_phone_number).addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                // This watcher does not touch mValidPhoneNumber. It only resets the red colour
                // once the field is cleared.
                if(s?.isEmpty() == true){
                    requireView().findViewById<AppCompatEditText>(R.id.register_phone_number).setTextColor(ContextCompat.getColor(activity!!, R.color.text_default))
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        requireView().findViewById<AppCompatEditText>(R.id.register_phone_number).onFocusChangeListener = object : View.OnFocusChangeListener{
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                // Reformatting happens only when focus leaves the field and the activity is still
                // alive. While the user is typing, mValidPhoneNumber keeps its last value.
                if (!hasFocus && activity != null && !activity?.isFinishing!!) {
                    if (requireView().findViewById<AppCompatEditText>(R.id.register_phone_number) != null) {
                        // setText replaces the text with formatNumber's result: the E.164 form if
                        // valid, or the trimmed input if not. The new text is non-empty, so the
                        // watcher leaves the colour set by formatNumber alone.
                        requireView().findViewById<AppCompatEditText>(R.id.register_phone_number).setText(formatNumber("${requireView().findViewById<AppCompatEditText>(R.id.register_phone_number)?.text}".trim { it <= ' ' }))
                    }
                }
            }
        }
        // endregion

        // region Email
        requireView().findViewById<AppCompatEditText>(R.id.register_email).hint = getString("email_empty")
        requireView().findViewById<AppCompatEditText>(R.id.register_email).addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                // The email is lowercased and trimmed, then matched against Android's
                // EMAIL_ADDRESS pattern.
                mValidEmail = android.util.Patterns.EMAIL_ADDRESS.matcher(s.toString().lowercase(Locale.ROOT).trim { it <= ' ' }).matches()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        // endregion

        // Terms and Conditions
        requireView().findViewById<RelativeLayout>(R.id.terms_container).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Tapping anywhere in the terms row toggles the checkbox.
                requireView().findViewById<CheckBox>(R.id.terms_checkbox).isChecked = !requireView().findViewById<CheckBox>(R.id.terms_checkbox).isChecked
            }
        })

        // LinkMovementMethod makes the links in the HTML text below clickable.
        requireView().findViewById<TextView>(R.id.terms_condition_text).movementMethod = LinkMovementMethod.getInstance()

        // The placeholders are replaced with the link strings before the text is parsed as HTML.
        val html = getString("register_checkbox_html")
            .replace("{{terms_condition_text}}", getString("terms_condition_text_link"))
            .replace("{{privacy}}", getString("privacy_link"))
        // API 24 and later need the flags overload; older versions only have the one-argument
        // fromHtml.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            requireView().findViewById<TextView>(R.id.terms_condition_text).text = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
        }else{
            requireView().findViewById<TextView>(R.id.terms_condition_text).text = Html.fromHtml(html)
        }

        requireView().findViewById<Button>(R.id.register_continue).text = getString("button_register")
        // The continue button hands its clicks to RegisterUserFragmentOnViewCreatedClosure8 along
        // with this fragment.
        requireView().findViewById<Button>(R.id.register_continue).setOnClickListener(RegisterUserFragmentOnViewCreatedClosure8(this@RegisterUserFragment))

        // Setup toolbar.
        requireView().findViewById<MenuToolbar>(R.id.menu_toolbar).setTitle(getString("title_register"))
        requireView().findViewById<MenuToolbar>(R.id.menu_toolbar).setLogo(R.drawable.back_arrow)
        requireView().findViewById<MenuToolbar>(R.id.menu_toolbar).setMode(ToolbarMode.BACK)

        // Top Text.
        requireView().findViewById<TextView>(R.id.register_text).text = getString("register_email_top_text")

        // region BUNDLE /
        // Set phone number.
        if(requireView().findViewById<AppCompatEditText>(R.id.register_phone_number) != null){
            // The phone number is prefilled from the bundle_phone_login_number argument, or left
            // empty when absent.
            val phoneNumber: String = arguments?.getString(getString(R.string.bundle_phone_login_number), "") ?: ""
            requireView().findViewById<AppCompatEditText>(R.id.register_phone_number).setText(phoneNumber)
        }
        // The return value is not used here. The call only sets mValidPhoneNumber and the field
        // colour, and may show the region message.
        if(requireView().findViewById<AppCompatEditText>(R.id.register_phone_number).text?.isNotEmpty() == true){
            formatNumber(requireView().findViewById<AppCompatEditText>(R.id.register_phone_number).text?.trim().toString())
        }

        // Is logged in: edit the existing user.
        if(currentUser != null){
            if(requireView().findViewById<TextView>(R.id.register_text) != null){
                requireView().findViewById<TextView>(R.id.register_text).visibility = View.GONE
            }
            if(requireView().findViewById<RelativeLayout>(R.id.terms_container) != null){
                requireView().findViewById<RelativeLayout>(R.id.terms_container).visibility = View.GONE
            }
            if(requireView().findViewById<CheckBox>(R.id.terms_checkbox) != null){
                requireView().findViewById<CheckBox>(R.id.terms_checkbox).isChecked = true
            }
            requireView().findViewById<MenuToolbar>(R.id.menu_toolbar)?.setTitle(getString("title_edit"))
            if(requireView().findViewById<AppCompatEditText>(R.id.register_firstname) != null){
                requireView().findViewById<AppCompatEditText>(R.id.register_firstname).setText(currentUser!!.fname)
            }
            if(requireView().findViewById<AppCompatEditText>(R.id.register_lastname) != null){
                requireView().findViewById<AppCompatEditText>(R.id.register_lastname).setText(currentUser!!.lastName)
            }
            if(requireView().findViewById<AppCompatEditText>(R.id.register_phone_number) != null){
                // This replaces the number taken from the arguments. formatNumber is not called
                // again, so mValidPhoneNumber still reflects the number that was checked above.
                requireView().findViewById<AppCompatEditText>(R.id.register_phone_number).setText(currentUser!!.phoneNumber)
            }
            if(requireView().findViewById<AppCompatEditText>(R.id.register_email) != null){
                requireView().findViewById<AppCompatEditText>(R.id.register_email).setText(currentUser!!.email)
            }
            if(requireView().findViewById<Button>(R.id.register_continue) != null){
                requireView().findViewById<Button>(R.id.register_continue).text = getString("button_save")
            }
        }

        // Hide the password field.
        if(requireView().findViewById<AppCompatEditText>(R.id.register_password) != null){
            requireView().findViewById<AppCompatEditText>(R.id.register_password).visibility = View.GONE
        }

        // When the terms text resolves to empty, the terms row is hidden and the checkbox is
        // pre-checked.
        if("" == getString("register_checkbox_html")) {
            if(requireView().findViewById<RelativeLayout>(R.id.terms_container) != null){
                requireView().findViewById<RelativeLayout>(R.id.terms_container).visibility = View.GONE
            }
            if(requireView().findViewById<CheckBox>(R.id.terms_checkbox) != null){
                requireView().findViewById<CheckBox>(R.id.terms_checkbox).isChecked = true
            }
        }

        if(requireView().findViewById<AppCompatEditText>(R.id.register_email) != null){
            // This runs last, so the bundle_email argument replaces any email filled in from
            // currentUser, and writes empty text when the argument is absent. The email watcher
            // then recomputes mValidEmail.
            requireView().findViewById<AppCompatEditText>(R.id.register_email).setText(arguments?.getString(getString(R.string.bundle_email), "") ?: "")
        }
        // endregion

    }

    /**
     * The layout is inflated with attachToRoot set to false, because the fragment manager attaches
     * the view itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_register, container, false)
    }

    /**
     * This only forwards to the superclass.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        private const val TAG : String = "REGISTEREMAILFRAGMENT"

        @JvmStatic
        fun getInstance() : RegisterUserFragment{
            return RegisterUserFragment()
        }

    }

}
