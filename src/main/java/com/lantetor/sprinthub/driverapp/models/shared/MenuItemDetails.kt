/*
 * Builds the drawer menu's entries from string and drawable resources, then adjusts them by tenant
 * and edition. menuList first creates a fixed set of entries. It adds an extra disabled entry when
 * the stored server tenant contains the sandbox string. It then either retitles the route entry or
 * removes the pickup entry. Later steps find entries by their localized titles, so they rely on
 * the same context strings used to build the entries.
 */
package com.lantetor.sprinthub.driverapp.models.shared

import android.content.Context
import android.graphics.drawable.Drawable
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.utils.preferences.ServerPreferences

/**
 * One drawer row, where id is a navigation destination, or 0 for entries whose hasFragment is
 * false.
 */
data class MenuItemDetails (
  var id: Int,
  var title: String,
  var icon: Drawable,
  var type: MenuItemType = MenuItemType.REGULAR,
  var order: Int,
  var isActive: Boolean = false,
  var subtitle: String? = null,
  var isEnabled: Boolean = true,
  var hasFragment: Boolean = true
)

/**
 * Builds the drawer menu; order values step by 5 (dashboard 5 up to logout 40), so the sandbox entry
 * at 45 sorts last.
 */
fun menuList(context: Context, edition: String?): ArrayList<MenuItemDetails> {
    /**
     * Only the dashboard entry starts active, and only the pickup entry uses the badge type.
     */
    val list = arrayListOf(
        MenuItemDetails(
            id = R.id.dashboardFragment,
            title = context.getString(R.string.dashboard),
            icon = context.resources.getDrawable(R.drawable.menu_icon_dashboard_24),
            order = 5, isActive = true
        ),
        MenuItemDetails(
            id = R.id.warehouseFragment,
            title = context.getString(R.string.pickup),
            icon = context.resources.getDrawable(R.drawable.menu_icon_new_express_pickup_24),
            order = 10, type = MenuItemType.BADGE
        ),
        MenuItemDetails(
            id = R.id.routeFragment,
            title = context.getString(R.string.route),
            icon = context.resources.getDrawable(R.drawable.menu_icon_sprint_list_24),
            order = 15
        ),
        MenuItemDetails(
            id = R.id.selectRouteFragment,
            title = context.getString(R.string.select_route),
            icon = context.resources.getDrawable(R.drawable.menu_icon_select_route_24),
            order = 20
        ),
        MenuItemDetails(
            id = R.id.profileFragment,
            title = context.getString(R.string.profile),
            icon = context.resources.getDrawable(R.drawable.menu_icon_profile_24),
            order = 25
        ),
        MenuItemDetails(
            id = R.id.aboutFragment,
            title = context.getString(R.string.about),
            icon = context.resources.getDrawable(R.drawable.menu_icon_about_24),
            order = 30
        ),
        MenuItemDetails(
            id = R.id.settingsFragment,
            title = context.getString(R.string.settings),
            icon = context.resources.getDrawable(R.drawable.menu_icon_settings_24),
            order = 35
        ),
        MenuItemDetails(
            id = 0,
            title = context.getString(R.string.logout),
            icon = context.resources.getDrawable(R.drawable.menu_icon_logout_24),
            order = 40, hasFragment = false
        ),
    )

    // Sandbox tenants get an extra watermark entry
    val server = ServerPreferences.getInstance(context).data
    /**
     * A null server, a null tenant or no match gives false through the safe calls and == true, so
     * no entry is added.
     */
    if (server?.tenant?.contains(context.getString(R.string.sandbox)) == true) {
        // The watermark entry reuses the logout icon and is added with isEnabled false and
        // hasFragment false.
        list.add(
            MenuItemDetails(
                id = 0,
                title = context.getString(R.string.watermark),
                icon = context.resources.getDrawable(R.drawable.menu_icon_logout_24),
                order = 45, type = MenuItemType.WATERMARK, isEnabled = false, hasFragment = false
            )
        )
    }

    // Other editions show the route entry as delivery; the Antech edition drops the pickup entry
    return if (edition != context.getString(R.string.edition_antech)) {
        // A null edition also takes this branch. The lookup matches by title and renames only the
        // first hit, and the list stays unchanged if nothing matches.
        list.find { it.title == context.getString(R.string.route) }?.apply {
            this.title = context.getString(R.string.delivery)
        }
        // The same list is returned after being changed in place, so it already holds the retitled
        // entry.
        list
    } else list.apply { this.removeAll { it.title == context.getString(R.string.pickup) } }
}
