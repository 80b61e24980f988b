package com.lantetor.sprinthub.driverapp.models.local

data class OrderTypeEmbedded(

    var code: String,
    var description: String,
    val color: String?,
    val textColor: String?

)
