/*
 * Carries a list of items alongside an integer total count.
 */
package com.lantetor.sprinthub.driverapp.models.shared

data class ItemsTotalCount<T>(val items: List<T>, val totalCount: Int)
