/*
 * Warning shown on arrival, with a next button and an optional lock button.
 */
package com.lantetor.sprinthub.driverapp.models.shared

data class ArrivalWarningFlag(
    var message : String,
    var nextButton: ButtonFragment,
    var arrivalLockButton : ButtonFragment?

)
