/*
 * Takes a standard delivery to the proof gallery, which starts with signature, select-from-device
 * and camera tiles and refuses Next until something is added. It adds a camera photo, a picture
 * picked from the device with an EXIF rotation, and a signature. It views one image, selects the
 * picked picture by long-press and deletes it through the toolbar, then submits. The server must
 * receive two attachments, each within the tenant's size limit and no wider than its width limit.
 */
package com.lantetor.sprinthub.driverapp.jobs

import android.graphics.BitmapFactory
import android.util.Base64
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.support.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** J26 in the standard delivery: photo, picture from the phone, signature, image view and delete, then the proof is sent. */
@Config(shadows = [PhotoCamera::class])
class J26CaptureProofTest : AppTest() {
    @Test
    fun proofIsCapturedReviewedAndSentWithinTheTenantsLimits() {
        routeUnderwayToAlice()
        val main = logInStandard()
        startDevice(main)
        openRoute(main, app.getString(R.string.delivery))
        arriveAt(main, FRESH_ALICE)
        waitScreen(main, "SdOrderNoteFragment")
        tap(main, R.id.sdOrderNoteNextBtn)
        waitScreen(main, "SdScannerFragment")
        // The notes screen opens only after both orders' tags are scanned.
        scan(main.currentFragment()!!, "FB5002")
        scan(main.currentFragment()!!, "FB5004")
        waitScreen(main, "SdNotesFragment")
        tapRow(main, R.id.SdNotesList, "Other")
        main.type(R.id.SdOtherNotesInp, "Left at the back gate")
        tap(main, R.id.SdOtherNextBtn)
        waitScreen(main, "GalleryFragment")
        // Names each tile for comparison: "sign" or "signed" for the signature tile, "device" for
        // the select tile, a captured image by its file name, and "camera" for the tile with no
        // path.
        fun tiles() = galleryTiles(main).map { t -> if (t.isSignature) "sign${if (t.pathName != null) "ed" else ""}" else if (t.isSelectFromDevice) "device" else t.pathName?.let { File(it).name } ?: "camera" }
        assertEquals(listOf("sign", "device", "camera"), tiles())
        tap(main, R.id.galleryNextBtn)
        assertEquals(app.getString(R.string.add_attachment_to_proceed), toastText())  // proof is required

        // While the gallery holds no images, index 2 is the camera tile.
        tapTile(main, 2)
        waitScreen(main, "PhotoFragment")
        takePhoto(main)
        waitScreen(main, "GalleryFragment")
        tapTile(main, 2)  // select from device
        // The picked file carries EXIF orientation 6; the stored copy is expected to come out 480
        // wide and 640 tall.
        pickFromDevice(main, File(app.cacheDir, "porch.jpg"), exifOrientation = 6)
        // New images go before the fixed tiles, so the first two tiles are the photo and the
        // picked picture, in that order.
        val (photo, picked) = galleryTiles(main).take(2).map { it.pathName!! }
        BitmapFactory.decodeFile(picked).let { assertEquals(480 to 640, it.width to it.height) }  // turned upright by its EXIF
        // With two images in front, index 2 is now the signature tile.
        tapTile(main, 2)
        waitScreen(main, "SignatureFragment")
        sign(main, "Alice Morgan")
        waitScreen(main, "GalleryFragment")
        assertEquals(listOf(File(photo).name, File(picked).name, "signed", "device", "camera"), tiles())

        tapTile(main, 0)
        waitScreen(main, "ImageFragment")
        // The drawable may be set after the screen opens, so the test waits for it rather than
        // reading it at once.
        waitUntil("image shown") { main.findViewById<ImageView>(R.id.imageImg).drawable != null }
        main.onBackPressed()
        waitScreen(main, "GalleryFragment")

        val delete = main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_delete)
        // Delete stays hidden while nothing is selected.
        assertFalse(delete.isVisible)
        tapTile(main, 1, long = true)  // selects the picture
        assertTrue(delete.isVisible)
        shadowOf(main).clickMenuItem(R.id.action_delete)
        clickDialog()
        waitUntil("picture deleted") { tiles() == listOf(File(photo).name, "signed", "device", "camera") && !delete.isVisible }
        // Deleting removes the picked file from disk, not just its tile.
        assertFalse(File(picked).exists())

        tap(main, R.id.galleryNextBtn)
        clickDialog()
        waitScreen(main, "RouteFragment")
        // Only the photo and the signature are sent, since the picked picture was deleted.
        waitTicking("proof sent") { records("attachments").size == 2 }
        val sent = records("attachments").map { it.getAsJsonObject("attachment") }.associate { a ->
            val bytes = Base64.decode(a["base64EncodedData"].asString, Base64.DEFAULT)
            assertTrue(bytes.size <= 100 * 1024)  // PodSizeLimit 100 KB
            a["fileName"].asString to BitmapFactory.decodeByteArray(bytes, 0, bytes.size).width
        }
        assertEquals(320, sent[File(photo).name])  // PodWidth 320 px; the signature (narrower) is not enlarged
        assertTrue(sent.values.all { it <= 320 })
    }
}
