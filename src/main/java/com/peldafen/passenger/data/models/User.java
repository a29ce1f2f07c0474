package com.peldafen.passenger.data.models;

import android.text.TextUtils;

import com.peldafen.passenger.data.managers.Backend;

import okhttp3.Callback;

/**
 * Class representing a user
 */
public class User extends Model {

	private String addressId;
	private boolean blocked = false;
    private String email;
    private String facebookId;
    private String facebookToken;
	private String fname;
    private String googleId;
    private String googleToken;
    private String language;
	private String lname;
    private String password;
	private String phoneNumber;
	private boolean phoneVerified;
    private String referralCode;
    private String referrerCode;
	private String type;

	/**
	 * User constructor
	 */
	public User() {
	}

	/**
	 * User constructor
	 * @param fname the user's first name
     * @param lname the user's last name
     * @param email the user's email
     * @param phoneNumber the user's phone number
	 */
	public User(String fname, String lname, String email, String phoneNumber) {
        setLname(lname);
        setFname(fname);
        setEmail(email);
        setPhoneNumber(phoneNumber);
	}

    /**
     * Get the address id
     * @return address id
     */
	public String getAddressId() {
		return addressId;
	}

    /**
     * Get user e-mail address
     * @return e-mail address
     */
    public String getEmail() {
        return email;
    }

    /**
     * Get facebook id, in case of user registered with facebook
     * @return facebook id
     */
    public String getFacebookId() {
        return facebookId;
    }

    public String getFacebookToken() {
        return facebookToken;
    }

    /**
     * Get user's first name
     * @return user's first name
     */
	public String getFname() {
		return fname;
	}

    /**
     * Get user's full name
     * @return user's full name
     */
    public String getFullName() {
        if(TextUtils.isEmpty(lname) && TextUtils.isEmpty(fname)) {
            return null;
        } else if(TextUtils.isEmpty(lname) && !TextUtils.isEmpty(fname)) {
            return fname;
        } else if(!TextUtils.isEmpty(lname) && TextUtils.isEmpty(fname)) {
            return lname;
        } else {
            return fname + " " + lname;
        }
    }

    /**
     * Get user's first name
     * @return user's first name
     */
    public String getFirstName() {
        return fname;
    }

    /**
     * Get google id, in case of user registered with google
     * @return google id
     */
    public String getGoogleId() {
        return googleId;
    }

    public String getGoogleToken() {
        return googleToken;
    }

    /**
     * Get preferred user language
     * @return preferred user language
     */
    public String getLanguage() {
        return language;
    }

    /**
     * Get user's last name
     * @return user's last name
     */
	public String getLname() {
		return lname;
	}

    /**
     * Get user's last name
     * @return user's last name
     */
    public String getLastName() {
        return lname;
    }

    /**
     * Get user password
     * @return user password
     */
    public String getPassword() {
        return password;
    }

    /**
	 * Get user's phone number
	 * @return user's phone number
	 */
	public String getPhoneNumber() {
		return phoneNumber;
	}

    /**
     * Get referral code
     * @return referral code
     */
    public String getReferralCode() {
        return referralCode;
    }

    /**
     * Get referrer code
     * @return referrer code
     */
    public String getReferrerCode() {
        return referrerCode;
    }
    
    /**
     * Get user type
     * @return user type
     */
	public String getType() {
		return type;
	}

    /**
     * Whether this user is blocked or not
     * @return blocked user
     */
	public boolean isBlocked() {
		return blocked;
	}

    /**
     * Get boolean if user phone number has been verified or not
     * @return phone verification status
     */
	public boolean isPhoneVerified() {
		return phoneVerified;
	}

    /**
     * Set address id
     * @param addressId address id
     */
	public void setAddressId(String addressId) {
		this.addressId = addressId;
	}

    /**
     * Set blocked status
     * @param blocked blocked status
     */
	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}

    /**
     * Set user e-mail address
     * @param email e-mail address
     */
	public void setEmail(String email) {
		this.email = email;
	}

    /**
     * Set facebook id, in case of user registered with facebook
     * @param facebookId facebook id
     */
    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public void setFacebookToken(String token) {
        this.facebookToken = token;
    }

    /**
     * Set user's first name
     * @param firstName user's first name
     */
	public void setFirstName(String firstName) {
		this.fname = firstName;
	}

    /**
     * Set user's first name
     * @param fname user's first name
     */
	public void setFname(String fname) {
		this.fname = fname;
	}

    /**
     * Set google id, in case of user registered with google
     * @param googleId google id
     */
    public void setGoogleId(String googleId) {
        this.googleId = googleId;
    }

    public void setGoogleToken(String googleToken) {
        this.googleToken = googleToken;
    }

    /**
     * Set preferred user language
     * @param language preferred user language
     */
    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * Set user's last name
     * @param lastName user's last name
     */
	public void setLastName(String lastName) {
		this.lname = lastName;
	}

    /**
     * Set user's last name
     * @param lname user's last name
     */
	public void setLname(String lname) {
		this.lname = lname;
	}

    /**
     * Set user password
     * @param password user password
     */
    public void setPassword(String password) {
        this.password = password;
    }
    
    /**
     * Set user's phone number
     * @param phoneNumber user's phone number
     */
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

    /**
     * Set phone verification status
     * @param verified phone verification status
     */
	public void setPhoneVerified(boolean verified) {
		this.phoneVerified = verified;
	}

    /**
     * Set referral code
     * @param referralCode referral code
     */
    public void setReferralCode(String referralCode) {
        this.referralCode = referralCode;
    }

    /**
     * Set referrer code
     * @param referrerCode referrer code
     */
    public void setReferrerCode(String referrerCode) {
        this.referrerCode = referrerCode;
    }

    /**
     * Set user type
     * @param type user type
     */
	public void setType(String type) {
		this.type = type;
	}

    /**
     * Verify user phone using the received verification code
     * @param token verification code
     * @param callback asynchronously verify code
     */
	public void verifyPhone(String token, Callback callback) {
		Backend.getDefault().post("users", String.format("%s/verifyPhone/%s", getId(), token), callback);
	}
	
}
