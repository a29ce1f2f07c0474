/*
 * Part of the stand-in for the app's REST backend (https://passengerapp.dispatchapi.io/v3/api): the English
 * texts behind GET translations/{LANG}. The keys are the ones the app asks for (getString("key") in its
 * fragments and activities, the vehicle-type and payment-method tags, the error codes it shows); a key
 * without a written text gets a readable one made from its words.
 */
package backend;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

final class Texts {

    private Texts() {
    }

    /** keys the app passes to getString("key") */
    private static final String KEYS = "3ds_auth_error about_links_html about_text add_coupon_top_text add_new_header "
            + "add_note_placeholder add_payment_method add_saved_place add_saved_place_info address address_empty "
            + "adyen_validation_error adyen_validation_message arrival arrived_destination arrived_pickup at attention "
            + "back_to_promotions back_validate_title back_validate_warning bike_taxi_area blocked_user_message "
            + "book_first_ride book_now book_without_coupon button_cancel button_confirm_destination "
            + "button_confirm_location button_continue button_continue_ordering button_finish_and_book button_login "
            + "button_register button_save button_select_home_address button_send button_validate_code "
            + "button_validate_number call cancel cancel_order cancel_ride cancelation_failed_payment cant_calc_eta "
            + "cant_connect_to_server card_holder cerditcard_dialog_titel close close_app "
            + "confirm_pickup_time contact coupon_add_title coupon_already_used coupon_applied coupon_code "
            + "coupon_customer_balance_empty coupon_customer_limit_reached coupon_depleted coupon_discount_text "
            + "coupon_ended coupon_expired coupon_failed coupon_limit_reached coupon_not_started coupon_not_validated "
            + "coupon_price_text coupon_unavailable creditcard creditcard_book_message creditcard_dialog_message "
            + "currency_code date_format debiteuren_hint debtor_name delete delete_paymentdata demo_payment_selected "
            + "description description_hint destination dialog_account_exists_already "
            + "dialog_account_exists_already_title direct_debit direct_debit_dialog_message direct_debit_dialog_titel "
            + "drawer_about drawer_logout drawer_order drawer_payment drawer_profile drawer_reservations driver "
            + "duplicate_paymentdata edit edittext_empty_rate_ride email_empty empty_test_promotions enter_coupon error "
            + "error_google_login_failed error_invalid_email error_invalid_name error_invalid_phonenumber "
            + "error_invalid_phonenumber_region error_next_possibility error_no_account error_no_connection "
            + "error_no_payment_method error_title error_unknown_host error_wrong_code estimated_price eta_asap "
            + "expire_date_title failed_login failed_login_unknown_error failed_to_connect failed_to_load_map "
            + "first_name_empty fixed_price flight_number foreign_id forgot_pw_info go_to_promotions gsm_number "
            + "invalid_date invalid_time invite_friends last_name_empty list_header_text "
            + "loading_paypal location_service_needed login_email login_email_hint login_facebook "
            + "login_forgot_password login_google login_password login_password_hint login_social_header min "
            + "name new_on_account_bot_text new_password_hint next no no_address_found no_debtor_code no_debtor_found "
            + "no_history no_network_available_message no_rating_msg no_rating_title no_vehicles_sub_title "
            + "no_vehicles_title now ok on_account on_account_call on_account_dialog_message on_account_dialog_titel "
            + "on_account_pending on_account_status on_account_top_text on_meter or or_pay_in_taxi "
            + "order_on_demand_button order_pre_book_button order_summ_active order_summ_history "
            + "order_summ_reservation password_check password_not_same password_too_short pasword_reset_successful "
            + "pay_in_app pay_in_taxi payment_available_while_booking_message "
            + "payment_available_while_booking_message_stripe payment_available_while_booking_title payment_failed "
            + "payment_failed_try_cash payment_in_progress payment_skip paymentdata_default paymentmethod_remove "
            + "personal phone_numeber_empty phone_validate_error pick_time pickup pickup_location privacy_link "
            + "processing_paymentdata profile_home profile_password_updated profile_updated promo_available_code "
            + "prompt_email rate rate_title rating_send rating_updated recent_header referral_link_text referral_text "
            + "register_checkbox_html register_email register_email_top_text register_facebook register_google "
            + "rekening remove request_on_account ride_accepted ride_active ride_canceled ride_completed "
            + "ride_matching ride_reserved ride_started ride_status saved_places saved_places_header "
            + "saved_places_sub_title search select_date select_payment_option select_time send_rating "
            + "set_as_default set_destination_location set_location_on_map set_location_on_map_description "
            + "set_pickup_location share share_msg share_ride_title share_with taxi_requested_info "
            + "terms_condition_text_link terms_condition_text_not_accepted terms_link terms_not_accepted "
            + "text_request_failed time time_min title_about title_add_payment title_canceled "
            + "title_creditcard_details title_edit title_forgot_password title_history title_ideal "
            + "title_ideal_detail title_login title_on_account_details title_on_account_request "
            + "title_orders_overview title_paymentdata title_paypal_detail title_pending title_pick_vehicle "
            + "title_profile title_register title_request_failed title_requested title_reservation "
            + "title_to_destination title_underway to_ride today top_login_title try_again unavailable_time "
            + "unknown_error update_paymentmethod use_coupon user_cancelled_payment user_not_found validated "
            + "vehicle vehicle_etp vehicle_max vehicle_only_prebook vehicle_people vehicletype_unavailable where_to "
            + "wrong_place yes";

    /** written texts; format keys keep the %s count the app passes */
    private static final String[][] TEXTS = {
            {"3ds_auth_error", "The card could not be verified. Please try again or choose another payment method."},
            {"about_links_html", "<a href=\"https://peldafen.example/terms\">Terms and conditions</a><br/><a href=\"https://peldafen.example/privacy\">Privacy policy</a>"},
            {"about_text", "Book a taxi in a few taps: choose your pickup and destination, pick a vehicle and pay in the app or in the taxi."},
            {"add_coupon_top_text", "Enter your coupon code to get a discount on your ride."},
            {"add_new_header", "Add new"},
            {"add_note_placeholder", "Add a note for the driver"},
            {"add_payment_method", "Add payment method"},
            {"add_saved_place", "Add a place"},
            {"add_saved_place_info", "Save the places you often go to, such as home or work."},
            {"address_empty", "Please enter an address."},
            {"adyen_validation_error", "Payment not verified"},
            {"adyen_validation_message", "Your payment could not be verified. Please try again or choose another payment method."},
            {"arrival", "Arrival in"},
            {"arrived_destination", "You have arrived at your destination."},
            {"arrived_pickup", "Your taxi has arrived at the pickup location."},
            {"at", "at"},
            {"back_to_promotions", "Back to promotions"},
            {"back_validate_title", "Stop validation?"},
            {"back_validate_warning", "If you go back now, your phone number is not validated and you will be logged out."},
            {"bike_taxi_area", "Only available in the city centre."},
            {"blocked_user_message", "Your account has been blocked. Please contact us."},
            {"book_first_ride", "Book your first ride"},
            {"book_now", "Book now"},
            {"book_without_coupon", "Book without coupon"},
            {"button_cancel", "Cancel"},
            {"button_confirm_destination", "Confirm destination"},
            {"button_confirm_location", "Confirm location"},
            {"button_continue", "Continue"},
            {"button_continue_ordering", "Continue ordering"},
            {"button_finish_and_book", "Finish and book"},
            {"button_login", "Log in"},
            {"button_register", "Register"},
            {"button_save", "Save"},
            {"button_select_home_address", "Select home address"},
            {"button_send", "Send"},
            {"button_validate_code", "Validate code"},
            {"button_validate_number", "Validate number"},
            {"cancel_order", "Cancel order"},
            {"cancel_ride", "Do you want to cancel this ride?"},
            {"cancelation_failed_payment", "This ride cannot be cancelled because the payment has already been processed."},
            {"cant_calc_eta", "The arrival time cannot be calculated."},
            {"cant_connect_to_server", "Cannot connect to the server. Please check your internet connection."},
            {"card_holder", "Card holder"},
            {"cerditcard_dialog_titel", "Credit card"},
            {"close_app", "Do you want to close the app?"},
            {"confirm_pickup_time", "Confirm pickup time"},
            {"coupon_add_title", "Add coupon"},
            {"coupon_already_used", "You have already used this coupon."},
            {"coupon_applied", "Coupon applied"},
            {"coupon_code", "Coupon code"},
            {"coupon_customer_balance_empty", "Your coupon balance is empty."},
            {"coupon_customer_limit_reached", "You have used this coupon the maximum number of times."},
            {"coupon_depleted", "This coupon has been used up."},
            {"coupon_discount_text", "Discount"},
            {"coupon_ended", "This coupon is no longer valid for the chosen date."},
            {"coupon_expired", "This coupon has expired."},
            {"coupon_failed", "This coupon code is not valid."},
            {"coupon_limit_reached", "This coupon has reached its usage limit."},
            {"coupon_not_started", "This coupon is not valid yet for the chosen date."},
            {"coupon_not_validated", "This coupon has not been validated yet."},
            {"coupon_price_text", "Price"},
            {"coupon_unavailable", "This coupon is not available."},
            {"creditcard", "Credit card"},
            {"creditcard_book_message", "The fare is reserved on your credit card and charged after the ride."},
            {"creditcard_dialog_message", "Do you want to add a credit card?"},
            {"currency_code", "EUR"},
            {"date_format", "dd-MM-yyyy"},
            {"debiteuren_hint", "Debtor code"},
            {"delete_paymentdata", "Do you want to remove this payment method?"},
            {"demo_payment_selected", "This payment method is for demonstration only. Please choose another one."},
            {"description_hint", "Enter a description"},
            {"dialog_account_exists_already", "An account with these details already exists. Please log in."},
            {"dialog_account_exists_already_title", "Account exists"},
            {"direct_debit", "Direct debit"},
            {"direct_debit_dialog_message", "You authorise %s to collect the fare of your rides by direct debit. %s charges a verification amount of 0.01 EUR."},
            {"direct_debit_dialog_titel", "Direct debit"},
            {"drawer_about", "About"},
            {"drawer_logout", "Log out"},
            {"drawer_order", "Book a ride"},
            {"drawer_payment", "Payment"},
            {"drawer_profile", "Profile"},
            {"drawer_reservations", "My rides"},
            {"duplicate_paymentdata", "This account has already been added."},
            {"edittext_empty_rate_ride", "Tell us about your ride"},
            {"email_empty", "Please enter your e-mail address."},
            {"empty_test_promotions", "There are no promotions at the moment."},
            {"enter_coupon", "Enter coupon"},
            {"error_google_login_failed", "Logging in with Google failed."},
            {"error_invalid_email", "Please enter a valid e-mail address."},
            {"error_invalid_name", "Please enter a valid name."},
            {"error_invalid_phonenumber", "Please enter a valid phone number."},
            {"error_invalid_phonenumber_region", "This phone number does not match the selected country."},
            {"error_next_possibility", "This time is not possible. The first possible pickup time is"},
            {"error_no_account", "There is no account for this login yet. Do you want to register?"},
            {"error_no_connection", "No internet connection."},
            {"error_no_payment_method", "Please choose a payment method."},
            {"error_title", "Error"},
            {"error_unknown_host", "The server cannot be reached."},
            {"error_wrong_code", "The code is not correct."},
            {"estimated_price", "Estimated price"},
            {"eta_asap", "As soon as possible"},
            {"expire_date_title", "Expiry date"},
            {"failed_login", "The e-mail address or password is not correct."},
            {"failed_login_unknown_error", "Logging in failed. Please try again."},
            {"failed_to_connect", "Failed to connect to the server."},
            {"failed_to_load_map", "The map could not be loaded."},
            {"first_name_empty", "Please enter your first name."},
            {"fixed_price", "Fixed price"},
            {"foreign_id", "Ride number"},
            {"forgot_pw_info", "Enter your e-mail address and we will send you a link to reset your password."},
            {"go_to_promotions", "Go to promotions"},
            {"gsm_number", "Mobile number"},
            {"invalid_date", "This date is not possible."},
            {"invalid_time", "The earliest possible time is"},
            {"invite_friends", "Invite friends"},
            {"last_name_empty", "Please enter your last name."},
            {"list_header_text", "Choose your vehicle"},
            {"loading_paypal", "Loading PayPal..."},
            {"location_service_needed", "Please turn on location services to find your pickup location."},
            {"login_email", "Log in with e-mail"},
            {"login_email_hint", "E-mail address"},
            {"login_facebook", "Log in with Facebook"},
            {"login_forgot_password", "Forgot password?"},
            {"login_google", "Log in with Google"},
            {"login_password", "Password"},
            {"login_password_hint", "Password"},
            {"login_social_header", "Or log in with"},
            {"min", "min"},
            {"or", "or"},
            {"new_on_account_bot_text", "Your request is sent to {{company}}, who will approve your account."},
            {"new_password_hint", "New password"},
            {"no_address_found", "No address found."},
            {"no_debtor_code", "Please enter a debtor code."},
            {"no_debtor_found", "No account was found for this debtor code."},
            {"no_history", "You have no rides yet."},
            {"no_network_available_message", "No network available."},
            {"no_rating_msg", "Please give the ride a score of 1 to 5 stars."},
            {"no_rating_title", "No score"},
            {"no_vehicles_sub_title", "Please choose another time or contact us."},
            {"no_vehicles_title", "No vehicles available"},
            {"ok", "OK"},
            {"on_account", "On account"},
            {"on_account_call", "Call us to request an account: "},
            {"on_account_dialog_message", "Do you want to pay on account?"},
            {"on_account_dialog_titel", "On account"},
            {"on_account_pending", "Pending approval"},
            {"on_account_status", "Status"},
            {"on_account_top_text", "Enter the debtor code of your company to pay on account."},
            {"on_meter", "On meter"},
            {"or_pay_in_taxi", "or pay in the taxi"},
            {"order_on_demand_button", "Book {{tag}} now"},
            {"order_pre_book_button", "Reserve {{tag}}"},
            {"order_summ_active", "Active"},
            {"order_summ_history", "History"},
            {"order_summ_reservation", "Reservations"},
            {"password_check", "Repeat password"},
            {"password_not_same", "The passwords are not the same."},
            {"password_too_short", "The password must have at least 6 characters."},
            {"pasword_reset_successful", "We have sent you an e-mail to reset your password."},
            {"pay_in_app", "Pay in the app"},
            {"pay_in_taxi", "Pay in the taxi"},
            {"payment_available_while_booking_message", "This payment method can be chosen while booking a ride."},
            {"payment_available_while_booking_message_stripe", "You can add a card while booking a ride."},
            {"payment_available_while_booking_title", "Payment method"},
            {"payment_failed", "The payment failed."},
            {"payment_failed_try_cash", "The payment failed. Please pay in the taxi."},
            {"payment_in_progress", "Payment in progress..."},
            {"payment_skip", "Skip"},
            {"paymentdata_default", "Default payment method"},
            {"paymentmethod_remove", "Remove payment method"},
            {"phone_numeber_empty", "Please enter your phone number."},
            {"phone_validate_error", "This phone number cannot be used."},
            {"pick_time", "Pick a time"},
            {"pickup_location", "Pickup location"},
            {"privacy_link", "<a href=\"https://peldafen.example/privacy\">privacy policy</a>"},
            {"processing_paymentdata", "Processing your payment details..."},
            {"profile_home", "Home address"},
            {"profile_password_updated", "Your password has been changed."},
            {"profile_updated", "Your profile has been saved."},
            {"promo_available_code", "Use code {{code}}"},
            {"prompt_email", "E-mail"},
            {"rate", "Rate"},
            {"rate_title", "Rate your ride"},
            {"rating_send", "Thank you for your rating."},
            {"rating_updated", "Your rating has been updated."},
            {"recent_header", "Recent"},
            {"referral_link_text", "Take a taxi with my code {{code}} and get a discount on your first ride."},
            {"referral_text", "Invite your friends and both get a discount."},
            {"register_checkbox_html", "I accept the terms and conditions and the {{privacy}}."},
            {"register_email", "Register with e-mail"},
            {"register_email_top_text", "Enter your details to create an account."},
            {"register_facebook", "Register with Facebook"},
            {"register_google", "Register with Google"},
            {"rekening", "Bank account"},
            {"request_on_account", "Request on account"},
            {"ride_accepted", "Your ride has been accepted."},
            {"ride_active", "Your taxi is on its way."},
            {"ride_canceled", "Your ride has been cancelled."},
            {"ride_completed", "Your ride is completed."},
            {"ride_matching", "Looking for a driver..."},
            {"ride_reserved", "Your ride is reserved."},
            {"ride_started", "Your ride has started."},
            {"ride_status", "Status"},
            {"saved_places_header", "Saved places"},
            {"saved_places_sub_title", "Your favourite places"},
            {"select_payment_option", "Select a payment method"},
            {"send_rating", "Send rating"},
            {"set_as_default", "Set as default"},
            {"set_destination_location", "Set destination"},
            {"set_location_on_map", "Set location on map"},
            {"set_location_on_map_description", "Move the map to put the pin on your location."},
            {"set_pickup_location", "Set pickup location"},
            {"share_msg", "Follow my ride:"},
            {"share_ride_title", "Share ride"},
            {"share_with", "Share with"},
            {"taxi_requested_info", "We are looking for a taxi for you."},
            {"terms_condition_text_link", "<a href=\"https://peldafen.example/terms\">terms and conditions</a>"},
            {"terms_condition_text_not_accepted", "Please accept the terms and conditions."},
            {"terms_link", "<a href=\"https://peldafen.example/terms\">terms and conditions</a>"},
            {"terms_not_accepted", "Please accept the terms and conditions."},
            {"text_request_failed", "No taxi could be found for your ride."},
            {"time_min", "min"},
            {"title_add_payment", "Add payment method"},
            {"title_canceled", "Cancelled"},
            {"title_creditcard_details", "Credit card"},
            {"title_edit", "Edit"},
            {"title_forgot_password", "Forgot password"},
            {"title_ideal", "iDEAL"},
            {"title_ideal_detail", "iDEAL"},
            {"title_on_account_details", "On account"},
            {"title_on_account_request", "Request on account"},
            {"title_orders_overview", "My rides"},
            {"title_paymentdata", "Payment methods"},
            {"title_paypal_detail", "PayPal"},
            {"title_login", "Log in"},
            {"title_pick_vehicle", "Pick a vehicle"},
            {"title_request_failed", "Request failed"},
            {"title_requested", "Requested"},
            {"title_to_destination", "To destination"},
            {"title_underway", "Underway"},
            {"to_ride", "To ride"},
            {"top_login_title", "Log in or register"},
            {"try_again", "Try again"},
            {"unavailable_time", "Available from %s at %s"},
            {"unknown_error", "Something went wrong. Please try again."},
            {"update_paymentmethod", "Update payment method"},
            {"use_coupon", "Use coupon"},
            {"user_cancelled_payment", "The payment was cancelled."},
            {"user_not_found", "No account was found for this e-mail address."},
            {"vehicle_etp", "Available from %s"},
            {"vehicle_max", "max."},
            {"vehicle_only_prebook", "Only for reservations"},
            {"vehicle_people", "people"},
            {"vehicletype_unavailable", "Not available"},
            {"where_to", "Where to?"},
            {"wrong_place", "Wrong place?"},
            // vehicle-type tags (and the "v" variant the vehicle list asks for) and payment-method tags
            {"taxi", "Taxi"}, {"taxiv", "Taxi"},
            {"taxi_xl", "Taxi XL"}, {"taxi_xlv", "Taxi XL"},
            {"bike_taxi", "Bike taxi"}, {"bike_taxiv", "Bike taxi"},
            {"cash_in_cab", "Cash in the taxi"},
            {"creditcard_in_cab", "Credit card in the taxi"},
            {"debitcard_in_cab", "Debit card in the taxi"},
            {"on_account_free", "On account (free)"},
            {"adyen_ideal_direct", "iDEAL"},
            {"stripe_direct", "Credit card"},
            {"stripe_ideal", "iDEAL (Stripe)"},
            {"moneta", "Credit card (3-D Secure)"},
            {"sign2pay", "Sign2Pay"},
            // error codes the app shows as getString(code)
            {"login_failed", "The e-mail address or password is not correct."},
            {"authorization_required", "Please log in again."},
            {"user_blocked", "Your account has been blocked."},
            {"verification_error", "The verification code is not correct."},
            {"email_exists", "An account with this e-mail address already exists."},
            {"no_cars_online", "There are no taxis available at the moment."},
            {"requested_date_not_allowed", "This pickup time is not possible."},
            {"not_allowed_sender_receiver_same", "Pickup and destination cannot be the same place."},
            {"payment_already_processed", "The payment has already been processed."},
            {"payment_not_authorised", "The payment has not been authorised."},
            {"model_not_found", "Not found."},
            {"debtor_not_found", "No account was found for this debtor code."},
            {"duplicate_onaccount_paymentdata", "This account has already been added."},
            {"invalid_address", "Please choose a pickup and destination address."},
            {"ride_not_cancelable", "This ride can no longer be cancelled."},
            {"phone_exists", "An account with this phone number already exists."},
            {"phone_blocked", "This phone number cannot be used."},
            {"invalid_email", "Please enter a valid e-mail address."},
            {"account_exists", "An account for this login already exists."},
            {"referrer_not_found", "This referral code is not known."},
            {"coupon_not_found", "This coupon code is not valid."},
            {"vehicle_type_unavailable", "This vehicle type is not available for your ride."},
    };

    /** the tags map: every key with its text */
    static Map<String, String> english() {
        Map<String, String> tags = new LinkedHashMap<>();
        for (String key : KEYS.split(" ")) tags.put(key.toLowerCase(Locale.ROOT), readable(key));
        for (String[] t : TEXTS) tags.put(t[0].toLowerCase(Locale.ROOT), t[1]);
        return tags;
    }

    /** "title_history" -> "History", "button_save" -> "Save", "pick_time" -> "Pick time" */
    static String readable(String key) {
        String words = key.replace('_', ' ').toLowerCase(Locale.ROOT).trim();
        words = words.replaceFirst("^(title|button|drawer) ", "");
        return words.isEmpty() ? key : Character.toUpperCase(words.charAt(0)) + words.substring(1);
    }
}
