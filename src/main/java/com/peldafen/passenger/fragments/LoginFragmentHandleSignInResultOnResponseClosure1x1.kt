/*
 * OkHttp callback that stores the raw response body as the company JSON preference, which
 * closeAppBlocked later reads; failures are ignored and leave the preference unchanged.
 */
package com.peldafen.passenger.fragments

import com.peldafen.passenger.R
import com.peldafen.passenger.base.Application
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class LoginFragmentHandleSignInResultOnResponseClosure1x1 internal constructor() : Callback {
    override fun onResponse(call: Call, response: Response) {
        Application.setPrefString(R.string.shared_pref_company, response.body!!.string())
    }

    override fun onFailure(call: Call, e: IOException) {}
}
