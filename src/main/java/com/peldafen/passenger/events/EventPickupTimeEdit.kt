/*
 * Event object carrying one non-null Joda DateTime as the pickup time.
 */
package com.peldafen.passenger.events

import org.joda.time.DateTime

class EventPickupTimeEdit(var pickupTime: DateTime)
