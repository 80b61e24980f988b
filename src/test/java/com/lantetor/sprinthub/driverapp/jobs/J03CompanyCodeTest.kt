/*
 * Tries every way of setting the company by code. An unknown code from a deep link is refused with
 * a toast, and nothing is stored. Then, on a login screen already set for one tenant, a typed
 * unknown code is refused and a typed lower-case code is accepted. A QR picture returned from the
 * gallery picker is decoded, and a code read by the camera scanner is accepted. Each accepted code
 * replaces the stored company code.
 */
package com.lantetor.sprinthub.driverapp.jobs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.screens.login.LoginActivity
import com.lantetor.sprinthub.driverapp.screens.setup.SetupActivity
import com.lantetor.sprinthub.driverapp.support.AppTest
import com.lantetor.sprinthub.driverapp.support.answerInput
import com.lantetor.sprinthub.driverapp.support.scan
import com.lantetor.sprinthub.driverapp.support.toastText
import com.lantetor.sprinthub.driverapp.utils.preferences.CompanyPreferences
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@GraphicsMode(GraphicsMode.Mode.NATIVE)  // the gallery's QR picture is decoded from its real pixels
class J03CompanyCodeTest : AppTest() {
    /** A long press on the company row offers the gallery's QR image, the camera and a typed code. */
    private fun chooseWay(login: LoginActivity, way: Int) {
        // The long press opens an AlertDialog list, taken here as the latest dialog shown.
        login.findViewById<View>(R.id.companyView).performLongClick()
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        assertEquals(listOf("Import from gallery", "Scan QR code", "Enter company code", "Cancel"),
            (0 until list.adapter.count).map { list.adapter.getItem(it).toString() })
        // way is the row index in the order asserted above: 0 gallery, 1 camera, 2 typed code.
        list.performItemClick(list.adapter.getView(way, null, list), way, way.toLong())
        // Gives the chosen row time to open its input dialog, picker or scanner.
        settle(100)
    }

    @Test
    fun deepLinkTypedCodeQrImageAndCameraSetTheCompanyAndAnUnknownCodeIsRefused() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("sprinthub://tenant?code=NOPE"))
        val login = startNext(start(SetupActivity::class.java, link)) as LoginActivity
        waitUntil("refusal shown") { toastText() == "Invalid company code." }
        assertEquals(app.getString(R.string.LA_txt_company_label), login.text(R.id.companyName))
        // A refused code stores no company code at all.
        assertNull(CompanyPreferences.getInstance(app).companyCode)

        // AppTest helper that returns a login screen already set to the matching tenant.
        val fresh = openLoginWithCompany("fresh")
        assertEquals("FreshBox Deliveries", fresh.text(R.id.companyName))
        assertEquals("FreshBox", CompanyPreferences.getInstance(app).companyCode)
        // The accent colour is stored along with the code, so the full theme is saved.
        assertEquals("#ff7043", CompanyPreferences.getInstance(app).accent)

        // A long press on the company row: a typed code, the gallery's QR picture, the camera.
        chooseWay(fresh, 2)
        answerInput("NOPE")
        waitUntil("typed code refused") { toastText() == "Invalid company code." }
        chooseWay(fresh, 2)
        // Lower-case input still finds the tenant, so codes are matched regardless of case.
        answerInput("nlab")
        waitUntil("company set by typed code") { fresh.text(R.id.companyName) == "North Lab Couriers" }
        assertEquals("NorthLab", CompanyPreferences.getInstance(app).companyCode)

        chooseWay(fresh, 0)
        // The gallery row starts an image pick for a result instead of opening a dialog.
        val pick = shadowOf(fresh).nextStartedActivityForResult
        // The pick targets the shared images collection, so the returned uri is a media content
        // uri.
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.data)
        // Builds a real QR bitmap: each module of the 240x240 matrix becomes a black or white
        // pixel, and the result is compressed to PNG.
        val qr = QRCodeWriter().encode("sprinthub://tenant?code=FRESH", BarcodeFormat.QR_CODE, 240, 240)
        val picture = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888)
        for (x in 0 until 240) for (y in 0 until 240) picture.setPixel(x, y, if (qr[x, y]) Color.BLACK else Color.WHITE)
        val uri = Uri.parse("content://media/external/images/media/42")
        // The content resolver serves these PNG bytes when the app opens the picked uri.
        shadowOf(app.contentResolver).registerInputStream(uri,
            ByteArrayOutputStream().also { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray().inputStream())
        // Delivers the pick result as the gallery would, with the uri as the result data.
        shadowOf(fresh).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The image is decoded later, so the stored code is polled.
        waitUntil("company set by QR image") { CompanyPreferences.getInstance(app).companyCode == "FreshBox" }

        // Granted first, because the scanner fragment is looked up right after the camera row is
        // chosen.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        chooseWay(fresh, 1)
        // scan feeds the text to the scanner fragment as if the camera had read it.
        scan(fresh.supportFragmentManager.findFragmentByTag("ScannerFragment")!!, "sprinthub://tenant?code=NLAB")
        waitUntil("company set by camera") { CompanyPreferences.getInstance(app).companyCode == "NorthLab" }
    }
}
