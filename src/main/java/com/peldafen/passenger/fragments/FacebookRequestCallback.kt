package com.peldafen.passenger.fragments

import com.facebook.login.LoginResult

/**
 * Facebook sign-in chain of [LoginFragment] (not reachable: the Facebook button is hidden): the
 * profile request made after a successful Facebook login, holding that login's [result]. Its
 * [owner] is the login callback, whose owner is the fragment.
 */
class FacebookRequestCallback(internal val owner: LoginCallback, internal val result: LoginResult) {

    /** The Facebook login callback of [owner]. */
    class LoginCallback(internal val owner: LoginFragment)
}
