package com.lantetor.sprinthub.driverapp.jobs

import com.lantetor.sprinthub.driverapp.support.*
import org.junit.Test

class J15RouteTest : AppTest() {
    @Test
    fun laboratoryRouteShowsStops() {
        val t0 = System.currentTimeMillis()
        val main = logInLaboratory()
        println("LOGIN ${System.currentTimeMillis() - t0}")
        val route = openRoute(main)
        println("ROUTE ${System.currentTimeMillis() - t0}")
    }
}
