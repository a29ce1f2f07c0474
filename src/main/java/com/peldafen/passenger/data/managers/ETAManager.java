/*
 * Declares an empty class with no fields or methods.
 */
package com.peldafen.passenger.data.managers;

public class ETAManager {
}
