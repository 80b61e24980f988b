package com.lantetor.sprinthub.driverapp.jobs

import com.lantetor.sprinthub.driverapp.support.AppTest
import org.junit.Test

class LoginJobTest : AppTest() {
    @Test
    fun laboratoryDriverLogsInToDashboard() {
        logInLaboratory()
    }
}
