/*
 * Holds a promotion's text, image, language, name and coupon fields as nullable properties on
 * Model.
 */
package com.peldafen.passenger.data.models

class Promotion : Model() {
    var title: String? = null
    var text: String? = null
    var language: String? = null
    var coupon: String? = null
    var couponStatus: String? = null
    var imageSrc: String? = null
    var name: String? = null
}
