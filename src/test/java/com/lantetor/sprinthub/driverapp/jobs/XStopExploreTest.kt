package com.lantetor.sprinthub.driverapp.jobs

import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.support.*
import org.junit.Test
import org.robolectric.annotation.Config

@Config(shadows = [PhotoCamera::class])
class XStopExploreTest : AppTest() {
    @Test
    fun incident() {
        labRouteUnderway()
        val main = logInLaboratory()
        startDevice(main)
        openRoute(main)
        arriveAt(main, LAB_CLINIC2)
        settle(2000)
        println("XX at ${screen(main)} ${screenTexts(main)} ${dialogMessage()}")
        waitScreen(main, "LpLocationFragment")
        describeIncident(main, "Missing item", "One bag missing")
        tap(main, R.id.incidentOrderAttachment)
        waitScreen(main, "GalleryFragment")
        println("XX gallery ${screenTexts(main)} tiles ${galleryTiles(main)}")
        tapTile(main, 0)
        waitScreen(main, "PhotoFragment")
        takePhoto(main)
        println("XX after photo ${screen(main)} ${screenTexts(main)} tiles ${galleryTiles(main)}")
        tap(main, R.id.galleryNextBtn)
        println("XX dlg ${dialogMessage()}")
        clickDialog()
        waitUntil("back to the stop") { screen(main) == "LpLocationFragment" }
        waitTicking("incident sent") { records("incidents").size == 2 }
        println("XX rec ${records("incidents").map { it.toString().take(400) }}")
    }
}
