/*
 * Serializable Model subtype that declares no fields or methods of its own.
 */
package com.peldafen.passenger.data.models;

import java.io.Serializable;

public class Quote extends Model implements Serializable {

    public Quote() {
    }
}
