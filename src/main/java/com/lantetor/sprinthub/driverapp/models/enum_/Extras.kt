/*
 * Maps extras to string codes, with short abbreviations for the first three and the constant name
 * for the rest.
 */
package com.lantetor.sprinthub.driverapp.models.enum_

enum class Extras(val value: String) {
    NO_LOCKED_BOX("NLB"),
    LOCKED_BOX("LB"),
    KNOCK_AND_TAG("KT"),
    LOCATION_OPEN("LOCATION_OPEN"),
    CONTACT("CONTACT"),
    VERIFIED_BY("VERIFIED_BY"),
    SIGNATORY("SIGNATORY")

}
