/*
 * Enumerates three kinds of menu item: regular, badge and watermark.
 */
package com.lantetor.sprinthub.driverapp.models.shared

enum class MenuItemType {
    REGULAR, BADGE, WATERMARK
}
