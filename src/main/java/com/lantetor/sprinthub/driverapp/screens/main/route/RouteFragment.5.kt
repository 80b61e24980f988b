package com.lantetor.sprinthub.driverapp.screens.main.route

import android.content.Context
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.findNavController
import com.google.gson.Gson
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.models.api.endpoints.order.NotifyContact
import com.lantetor.sprinthub.driverapp.models.enum_.AppSettings
import com.lantetor.sprinthub.driverapp.models.enum_.ContactSettingsEnum
import com.lantetor.sprinthub.driverapp.models.enum_.forDelivery
import com.lantetor.sprinthub.driverapp.models.local.DestinationEnt
import com.lantetor.sprinthub.driverapp.models.local.ProfileEnt
import com.lantetor.sprinthub.driverapp.models.local.RouteEnt
import com.lantetor.sprinthub.driverapp.models.request.NotifyContactReq
import com.lantetor.sprinthub.driverapp.models.response.base.ApiResultType
import com.lantetor.sprinthub.driverapp.models.shared.ArrivalWarningFlag
import com.lantetor.sprinthub.driverapp.models.shared.ButtonFragment
import com.lantetor.sprinthub.driverapp.screens.base.BaseFragment
import com.lantetor.sprinthub.driverapp.screens.main.route.standard.delivery.MoreButtonModal
import com.lantetor.sprinthub.driverapp.utils.DateUtils
import com.lantetor.sprinthub.driverapp.utils.Loader
import com.lantetor.sprinthub.driverapp.utils.NumberUtils
import com.lantetor.sprinthub.driverapp.utils.StringUtils
import com.lantetor.sprinthub.driverapp.utils.ViewUtils
import com.lantetor.sprinthub.driverapp.views.adapters.OrderActions
import kotlin.math.abs

class RouteFragment : BaseFragment() {

    companion object {
        /**
         * These live in the companion object, so they are shared by every RouteFragment instance
         * and outlive any single fragment view.
         */
        private var profile: ProfileEnt? = null
        private var route: RouteEnt? = null
        private var destination: DestinationEnt? = null
    }

    private fun showMoreButtons(destinationEnt: DestinationEnt) {
        val modal: MoreButtonModal =
            MoreButtonModal(
                moreButtonOnClickListener,
                listOf(OrderActions.CALL, OrderActions.TEXT),
                destinationEnt
            )

        modal.show(parentFragmentManager, "Order Actions")
    }


    private fun notifyContact(destinationEnt: DestinationEnt) {
        // A note whose content is null still passes this test, because null != "". Only an order
        // with exactly empty note text is skipped. If no order qualifies, nothing is sent and no
        // message is shown.
        val order = destinationEnt.orders.firstOrNull { it.note?.content != "" }
        order?.let {
            val orderId = order.id

            // With no stored location, the request is silently skipped. Missing coordinates are
            // sent as 0.0.
            var currentLocation = loginPref.currentLocation
            currentLocation?.let {

                val req = NotifyContactReq(
                    orderId,
                    latitude = currentLocation.latitude ?: 0.0,
                    longitude = currentLocation.longitude ?: 0.0
                )

                // The loader is hidden first thing in the callback, so it closes on both success
                // and failure.
                Loader.showLoading(requireContext(), "Sending SMS")
                NotifyContact.execute(requireContext(), req) {
                    Loader.hideLoading()

                    when (it.type) {
                        ApiResultType.OK -> showToast("SMS successfully sent")
                        else -> {
                            val errorMessage =
                                it.errorMessage ?: getString(R.string.network_error)

                            showToast(errorMessage)
                            writeLog("BaseFragment", errorMessage)
                        }
                    }
                }
            }
        }

    }


    ////////////////////////// UI METHODS //////////////////////////
    /// Sets the toolbar title, optionally followed by the given title
    private fun FragmentActivity.updateRouteName(title: String? = null) {
        // The toolbar prefix depends only on the profile edition. The title is shown as "prefix:
        // title", or as the bare prefix when the title is null.
        val prefix = if (profile?.edition == getString(R.string.edition_hello_fresh))
            getString(R.string.delivery) else
            getString(R.string.route)

        findViewById<Toolbar>(R.id.toolbar)?.title =
            title?.let {
                String.format(getString(R.string.str_colon_str), prefix, it)
            } ?: prefix
    }

    private fun FragmentActivity.setUpTheme() {
        ViewUtils.routeTab(
            applicationContext,
            findViewById(R.id.orderTypeListBg),
            findViewById(R.id.orderTypeList),
            findViewById(R.id.dialogProgress)
        )
    }

    private fun checkContactNumber(destination: DestinationEnt) {
        writeLog(
            "RouteFragment",
            "Call clicked, load phone numbers"
        )
        if (context != null) {
            // The chosen destination is kept in the shared companion field before navigating away.
            RouteFragment.destination = destination
            findNavController().navigate(R.id.action_routeFragment_to_phoneNumberFragment)
        }
    }

    private fun updateCurrentDestination(activeDestination: DestinationEnt) {
        // The transaction and gallery views are reset before the active destination is replaced,
        // so earlier input is not carried over to the new stop.
        transactionView.reset()
        galleryView.reset()
        destination = activeDestination
    }


    private fun checkDestination(destination: DestinationEnt) {
        destination.contact?.address?.geocode?.let {
            writeLog(
                "RouteFragment",
                "Directions clicked"
            )
            // Navigation only happens while routeFragment is the current destination, so a
            // repeated tap cannot navigate twice.
            if (isActive(R.id.routeFragment))
                findNavController().navigate(R.id.action_routeFragment_to_directionFragment)
        } ?: kotlin.run {
            showToast(getString(R.string.destination_not_found))
        }
    }

    private fun checkArrive(destination: DestinationEnt) {
        context?.let { context ->
            writeLog(
                "RouteFragment",
                "on tap arrive at order: ${destination.orders.map { it.id }}"
            )

            // The active destination changes only after arrival processing and the ETA check both
            // pass.
            context.processArrive {
                context.checkEtaLock(destination) { isPassed ->
                    if (isPassed) updateCurrentDestination(destination)
                }
            }
        }
    }

    // Passes true when arrival is allowed, false when the ETA lock blocks it
    private fun Context.checkEtaLock(destination: DestinationEnt, callback: (Boolean) -> Unit) {
        destination.contact?.let {
            // The tenant setting is stored base64-encoded and then parsed as a JSON boolean. A
            // missing item, a failed decode or a parse error all count as disabled.
            var tenantEtaLocked = profile?.let { currentProfile ->
                StringUtils.base64DecodeString(
                    currentProfile.appSettings?.items?.firstOrNull {
                        it.attribute == AppSettings.ENABLE_ETA_LOCK.value
                    }?.value
                )?.let { jsonString ->
                    try {
                        Gson().fromJson(jsonString, Boolean::class.java)
                    } catch (e: Exception) {
                        null
                    }
                }
            } == true

            // The contact flag is compared case-insensitively, so "TRUE" and "true" both enable
            // it.
            var contactEtaLocked =
                it.settings?.firstOrNull { ContactSettingsEnum.ETA_LOCK.value == it.code }?.value?.lowercase() == "true"

            // The lock applies only when both the tenant and the contact enable it. Either one
            // disabled lets arrival through at once.
            if (!tenantEtaLocked) {
                writeLog(
                    "RouteFragment",
                    "Tenant ETA lock disabled"
                )
                callback(true)
                return
            }
            if (!contactEtaLocked) {
                writeLog(
                    "RouteFragment",
                    "Contact ETA lock disabled"
                )
                callback(true)
                return
            }

            var etaStart = destination.etaStart
            var etaEnd = destination.etaEnd

            val firstOrder = destination.orders.firstOrNull()
            val firstOrderStatus = firstOrder?.status?.code

            // The date pattern is picked from the first order's status. With no orders, the status
            // is null and the second pattern is used.
            val inputFormat =
                if (forDelivery.contains(firstOrderStatus)) getString(
                    R.string.default_date_pattern_na_sss
                ) else
                    getString(R.string.default_date_pattern_na_a)

            // Once both locks are on, a missing ETA bound blocks arrival rather than allowing it.
            if (etaStart == null) {
                writeLog(
                    "RouteFragment",
                    "ETA Start not found"
                )
                callback(false)
            } else if (etaEnd == null) {
                writeLog(
                    "RouteFragment",
                    "ETA End not found"
                )
                callback(false)
            } else {
                writeLog(
                    "RouteFragment",
                    "ETA Start: $etaStart, ETA End: $etaEnd"
                )

                // This wraps the outer callback so the validation outcome is logged before it is
                // passed on.
                fun onEtaValidated(isValidated: Boolean) {
                    writeLog(
                        "RouteFragment",
                        "Is ETA lock bypassed via validation = $isValidated"
                    )
                    callback(isValidated)
                }

                //arrived early
                if (DateUtils.isNowBeforeDate(etaStart, this)) {
                    writeLog(
                        "RouteFragment",
                        "ETA Lock arrived early"
                    )

                    val timeDiff = DateUtils.getTimeDifferenceFromToday(
                        etaStart,
                        inputFormat,
                        this
                    )

                    showEtaWarning(
                        destination,
                        "too early",
                        timeDiff,
                        ::onEtaValidated
                    )

                } else if (DateUtils.isNowAfterDate(etaEnd, this)) {
                    writeLog(
                        "RouteFragment",
                        "ETA Lock arrived late"
                    )

                    val timeDiff = DateUtils.getTimeDifferenceFromToday(
                        etaEnd,
                        inputFormat,
                        this
                    )

                    showEtaWarning(
                        destination,
                        "late",
                        timeDiff,
                        ::onEtaValidated
                    )


                } else callback(true)
            }
        } ?: kotlin.run {
            // A destination without a contact is always refused.
            showToast(getString(R.string.destination_contact_not_found))
            callback(false)
        }
    }

    private fun Context.showEtaWarning(
        destination: DestinationEnt,
        message: String,
        timeDiff: Long,
        callback: (Boolean) -> Unit
    ) {
        // This reads the same base64 plus JSON boolean setting as the ETA lock, and is false when
        // missing or unreadable.
        var showEtaValidation = profile?.let { currentProfile ->
            StringUtils.base64DecodeString(
                currentProfile.appSettings?.items?.firstOrNull {
                    it.attribute == AppSettings.ENABLE_ETA_LOCK_VALIDATION.value
                }?.value
            )?.let { jsonString ->
                try {
                    Gson().fromJson(jsonString, Boolean::class.java)
                } catch (e: Exception) {
                    null
                }
            }
        } == true

        // The positive button forwards the validation flag itself. With validation enabled,
        // confirming bypasses the lock. Without it, confirming still refuses arrival.
        val nextButton = ButtonFragment(onClick = { _, _, _ ->
            callback(showEtaValidation)
        })


        // A negative button exists only when validation is enabled, and it always refuses.
        val validationCallback = if (showEtaValidation)
            ButtonFragment(text = null, onClick = { _, _, _ -> callback(false) })
        else null

        // If this screen is no longer current, no warning is shown and the callback is never
        // invoked.
        if (isActive(R.id.routeFragment)) {
            // The difference can be negative depending on its direction. For example, -5 becomes 5
            // "minutes", while 1 and 0 both use "minute".
            val finalTimeDiff = abs(timeDiff)
            val minuteUnit = if (finalTimeDiff > 1) "minutes" else "minute"
            val alertBody = String.format(
                getString(R.string.eta_warning_message),
                finalTimeDiff,
                minuteUnit,
                message
            )

            val speakMsg = String.format(
                getString(R.string.eta_warning_message_speak),
                NumberUtils.convertToWords(finalTimeDiff),
                minuteUnit,
                message
            )



            // The spoken version uses the number in words, such as "five", instead of digits.
            speakQueueAdd(speakMsg)

            // The warning screen reads this flag after navigation, so it must be set before
            // navigate is called.
            EtaWarningFragment.setFlag(
                ArrivalWarningFlag(
                    alert = alertBody,
                    pos = nextButton,
                    neg = validationCallback
                )
            )

            writeLog(
                "RouteFragment",
                "Show ETA Warning"
            )

            findNavController().navigate(R.id.etaWarningFragment)
        }
    }


}
