/*
 * Declares a class holding only a log tag constant.
 */
package com.peldafen.passenger.data.managers;

public class PaymentManager {
    private static final String TAG = "OrderManager";
}
