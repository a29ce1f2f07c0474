package com.peldafen.passenger.data.managers;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Scope;
import com.google.gson.JsonObject;
import com.snappydb.SnappydbException;
import com.stripe.android.CustomerSession;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.models.User;

import java.io.EOFException;
import java.io.IOException;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class UserManager {

    public enum LoginProvider {
        email,
        google,
        facebook,
        phoneNumber
    }

    public User getCurrentUser() {
        try {
            return Application.snappyDB.get(getCurrentUserId(), User.class);
        } catch (SnappydbException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getCurrentUserId() {
        return Application.getPrefString(R.string.shared_pref_current_user_id, null);
    }

    public void loginDefault(String phoneNumber, String token, String verifyRequestId, String pin, Callback callback) {
        loginUser(LoginProvider.phoneNumber, phoneNumber, token, verifyRequestId, pin, callback);
    }

    public void loginEmail(String email, String password, Callback callback) {
        loginUser(LoginProvider.email, email, password, null, null, callback);
    }

    public void loginFacebook(String id, String token, Callback callback) {
        loginUser(LoginProvider.facebook, id, token, null, null, callback);
    }

    public void loginGoogle(String id, String token, Callback callback) {
        loginUser(LoginProvider.google, id, token, null, null, callback);
    }

    /**
     * Logs in a user with an
     * {@link LoginProvider auth provider}
     *
     * @param provider         The {@link LoginProvider auth provider}
     * @param authId           The auth id of this user for the given {@link LoginProvider auth provider}
     * @param authSecret       The auth token of this user for the given {@link LoginProvider auth provider}
     * @param verifyRequestId: Request id received from the PIN code request
     * @param clientPin:       PIN code received by user when requesting
     * @param callback         The {@link Callback callback} to execute when operation completes
     */
    public void loginUser(LoginProvider provider, String authId, String authSecret,
                   String verifyRequestId, String
                           clientPin, Callback callback) {

        JsonObject loginObject = new JsonObject();
        JsonObject user = new JsonObject();

        switch (provider) {
            default:
            case phoneNumber:
                user.addProperty("phoneNumber", authId);
                user.addProperty("token", authSecret);
                user.addProperty("verifyRequestId", verifyRequestId);
                user.addProperty("pin", clientPin);
                user.addProperty("companyId", "YOUR_COMPANY_ID");
                loginObject.add("mobile", user);
                break;
            case email:
                loginObject.addProperty("companyId", "YOUR_COMPANY_ID");
                user.addProperty("email", authId);
                user.addProperty("password", authSecret);
                loginObject.add("password", user);
                break;
            case facebook:
                loginObject.addProperty("companyId", "YOUR_COMPANY_ID");
                user.addProperty("id", authId);
                user.addProperty("token", authSecret);
                loginObject.add("facebook", user);
                break;
            case google:
                loginObject.addProperty("companyId", "YOUR_COMPANY_ID");
                user.addProperty("id", authId);
                user.addProperty("token", authSecret);
                loginObject.add("google", user);
                break;
        }

        Backend.getDefault().post("users", loginObject, "login?include=user", callback);
    }

    public void logout(final Callback callback) {
        Backend.getDefault().post("users", "logout", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestScopes(new Scope(Scopes.PROFILE))
                        .requestEmail()
                        .requestIdToken(Application.getSharedInstance().getString(R.string.google_login_token))
                        .build();
                GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(Application.getSharedInstance(), gso);

                mGoogleSignInClient.signOut();
                try {
                    Application.snappyDB.del(getCurrentUserId());
                } catch (SnappydbException e1) {
                    e1.printStackTrace();
                }
                LoginManager.getInstance().logOut();
                Application.clearPrefs();
                callback.onFailure(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!Utils.isNull(Application.getSharedInstance().getString(R.string.stripe_live_key)) ||
                        !Utils.isNull(Application.getSharedInstance().getString(R.string.stripe_test_key))) {
                    CustomerSession.endCustomerSession();
                }
                try {
                    Application.snappyDB.del(getCurrentUserId());
                } catch (SnappydbException e) {
                    e.printStackTrace();
                }
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestScopes(new Scope(Scopes.PROFILE))
                        .requestEmail()
                        .requestIdToken(Application.getSharedInstance().getString(R.string.google_login_token))
                        .build();
                GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(Application.getSharedInstance(), gso);

                mGoogleSignInClient.signOut();
                LoginManager.getInstance().logOut();
                Application.clearPrefs();
                callback.onResponse(call, response);
            }
        });
    }

    public void registerFacebookUser(String firstName, String lastName, String email, String phoneNumber,
                                     String id, String token, String referralCode, Callback callback) {
        User user = new User(firstName, lastName, email, phoneNumber);
        user.setFacebookId(id);
        user.setFacebookToken(token);
        user.setType("facebook");

        if (referralCode != null) {
            user.setReferrerCode(referralCode);
        }

        registerUser(user, callback);
    }

    public void registerGoogleUser(String firstName, String lastName, String email, String phoneNumber,
                                   String id, String token, String referralCode, Callback callback) {
        User user = new User(firstName, lastName, email, phoneNumber);
        user.setGoogleId(id);
        user.setGoogleToken(token);
        user.setType("google");

        if (referralCode != null) {
            user.setReferrerCode(referralCode);
        }
        registerUser(user, callback);
    }

    /**
     * Registers a user with the default
     * {@link LoginProvider default provider}
     *
     * @param firstName   The {@link User user's} first name
     * @param lastName    The {@link User user's} last name
     * @param email       The {@link User user's} email
     * @param phoneNumber The {@link User user's} phone
     * @param referralCode The {@link User referral code} to use for referral program
     * @param callback    The {@link Callback callback} to execute when operation completes
     */
    public void registerUser(String firstName, String lastName, String email, String phoneNumber, String referralCode, Callback callback) {
        User user = new User(firstName, lastName, email, phoneNumber);
        user.setType("phoneNumber");
        if (referralCode != null) {
            user.setReferrerCode(referralCode);
        }
        registerUser(user, callback);
    }

    /**
     * Requests a password reset for a user
     *
     * @param email:    The {@link User user's} email
     * @param callback: The {@link Callback callback} to execute when operation completes
     */
    public void resetPassword(String email, Callback callback) {
        JsonObject emailObject = new JsonObject();
        emailObject.addProperty("email", email);
        Backend.getDefault().post("users", emailObject, "reset", callback);
    }

    /**
     * Registers a {@link User user}
     *
     * @param user     The user to register
     * @param callback The {@link Callback callback} to execute when operation completes
     */
    public void registerUser(User user, Callback callback) {
        String language = Locale.getDefault().getLanguage();
        if (!"NL".equalsIgnoreCase(language) && !"EN".equalsIgnoreCase(language))
            language = "EN";
        user.setLanguage(language);
        Backend.getDefault().post("users", user, callback);
    }
}
