/*
 * Holds a single gallery action whose value equals its constant name.
 */
package com.lantetor.sprinthub.driverapp.models.enum_

enum class GalleryActions (val value: String){
    ORDER_INCIDENT("ORDER_INCIDENT")
}
