/*
 * Gson type token that captures ArrayList<PaymentMethod> so a JSON array can be parsed into that
 * generic list.
 */
package com.peldafen.passenger.fragments

import com.google.gson.reflect.TypeToken
import com.peldafen.passenger.data.models.PaymentMethod
import java.util.ArrayList

class FragmentSummaryOnCreateOnResponseTypeClosure1x1 : TypeToken<ArrayList<PaymentMethod>>()
