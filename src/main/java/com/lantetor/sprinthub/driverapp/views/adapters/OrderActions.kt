/*
 * A fixed set of actions; RecyclerListViewHolder shows each one by its constant name.
 */
package com.lantetor.sprinthub.driverapp.views.adapters

enum class OrderActions {
    ARRIVE,
    DIRECTION,
    EDIT,
    CALL,
    DETAILS,
    MORE,
    TEXT
}
