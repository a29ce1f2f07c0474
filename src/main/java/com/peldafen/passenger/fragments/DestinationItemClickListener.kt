package com.peldafen.passenger.fragments

/** A suggestion picked in the destination field of the address selection. */
class DestinationItemClickListener(fragment: FragmentAddressSelection) : PickupItemClickListener(fragment, false)
