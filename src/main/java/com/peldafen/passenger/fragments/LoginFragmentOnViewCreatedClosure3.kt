package com.peldafen.passenger.fragments

import android.text.Editable
import android.text.TextWatcher

/** Watcher on the login phone number; it is given nothing to act on, so it leaves the text as typed. */
class LoginFragmentOnViewCreatedClosure3 : TextWatcher {

    override fun afterTextChanged(s: Editable?) {}

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
