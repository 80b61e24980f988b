/*
 * Lists voice prompts, each with a code and default text; a matching TextToSpeechSettingsEnt code
 * can supply replacement text through getDynamicContent.
 */
package com.lantetor.sprinthub.driverapp.models.enum_

enum class VoiceNotificationType(val data: VoiceNotificationData) {
    DELIVERY_COMPLETED(VoiceNotificationData("DELIVERY_COMPLETED","All deliveries completed. Proceed to your next route or check out of the system")),
    /**
     * The text matches DELIVERY_COMPLETED but leaves out the option to check out of the system.
     */
    DELIVERY_COMPLETED_HAS_ROUTE(VoiceNotificationData("DELIVERY_COMPLETED_HAS_ROUTE","All deliveries completed. Proceed to your next route")),
    /**
     * The angle-bracket tokens are literal text here, and nothing in this code fills them in.
     */
    PICKUP_COMPLETED(VoiceNotificationData("PICKUP_COMPLETED","All pickups completed. Proceed to delivery at <customer_name_and_address>")),
    ARRIVING_ORDER(VoiceNotificationData("ARRIVING_ORDER","Arriving for <pickup_or_deliver> at <customer_name_and_address>")),
    CANCELLED_ORDER(VoiceNotificationData("CANCELLED_ORDER","Cancelled <order_type> for account <customer>")),
    NEW_ORDER(VoiceNotificationData("NEW_ORDER","New <order_type> received for account <customer>. Please accept or deny")),
}
