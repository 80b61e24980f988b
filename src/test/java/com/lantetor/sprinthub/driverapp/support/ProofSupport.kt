/*
 * Supplies photo proof without a camera or a picture app. It provides real JPEG bytes, a camera
 * shadow that hands them to the jpeg callback, and steps that raise the preview surface, press
 * capture and keep the result. The gallery helpers read the grid's adapter and tap its tiles.
 * pickFromDevice answers the app's image-picker request with a file whose EXIF orientation has
 * been set. takePhoto calls cameraSurfaceReady first, and the PhotoCamera shadow must be enabled
 * in the test's config for the picture to carry bytes.
 */
package com.lantetor.sprinthub.driverapp.support

import android.hardware.Camera
import com.lantetor.sprinthub.driverapp.models.shared.GallerySelector
import android.view.SurfaceView
import android.view.View
import android.widget.GridView
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.screens.main.MainActivity
import com.lantetor.sprinthub.driverapp.views.camera.CustomCameraSourcePreview
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCamera
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/** A JPEG as a phone camera writes it: [width]x[height] of sensor noise (large, as real photos are). */
fun jpeg(width: Int = 1280, height: Int = 960): ByteArray = ByteArrayOutputStream().also { out ->
    val random = java.util.Random(7)
    // TYPE_INT_RGB has no alpha channel, so ImageIO's JPEG writer accepts the image.
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    // The fixed seed gives the same pixels, and so the same bytes, on every call; noise compresses
    // poorly, which keeps the file large, and the default size is 1,228,800 pixels.
    for (y in 0 until height) for (x in 0 until width) image.setRGB(x, y, random.nextInt(0xffffff))
    ImageIO.write(image, "jpg", out)
}.toByteArray()

/** The phone's back camera: Robolectric's camera, except that a picture is a real JPEG (Robolectric hands over no bytes). */
@Implements(Camera::class)
class PhotoCamera : ShadowCamera() {
    @Implementation
    override fun takePicture(shutter: Camera.ShutterCallback?, raw: Camera.PictureCallback?, jpeg: Camera.PictureCallback?) {
        // The shutter callback fires first, then the JPEG callback with null as its camera; the
        // raw callback is never called.
        shutter?.onShutter()
        jpeg?.onPictureTaken(picture, null)
    }

    companion object {
        /**
         * Built on first use and kept for the rest of the JVM, so every shot hands over the same
         * bytes without encoding again.
         */
        val picture by lazy { jpeg() }
    }
}

/** The camera screen's preview surface comes up, as the system creates it on a device; the camera then starts. */
fun AppTest.cameraSurfaceReady(main: MainActivity) {
    // Camera 0 is registered as back-facing with orientation 90 before the screen opens it.
    ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 90 })
    waitUntil("camera screen") { main.currentFragment()?.view?.findViewById<View>(R.id.photoCameraPreview) != null }
    val preview = main.currentFragment()!!.requireView().findViewById<CustomCameraSourcePreview>(R.id.photoCameraPreview)
    // single() throws unless the preview holds exactly one SurfaceView child.
    val surface = (0 until preview.childCount).map { preview.getChildAt(it) }.filterIsInstance<SurfaceView>().single()
    val holder = shadowOf(surface).fakeSurfaceHolder
    // The loop runs over a copy, so a callback that adds or removes callbacks does not disturb it.
    holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
    settle(100)
}

/** J26: the driver takes a photo and keeps it; the camera screen closes. A real picture needs @Config(shadows = [PhotoCamera::class]). */
fun AppTest.takePhoto(main: MainActivity) {
    cameraSurfaceReady(main)
    main.click(R.id.viewCaptureBtn)
    // The save button must become visible before it can be pressed.
    waitUntil("photo taken") { main.findViewById<View>(R.id.viewSaveBtn)?.visibility == View.VISIBLE }
    main.click(R.id.viewSaveBtn)
    // Any screen other than PhotoFragment counts as closed.
    waitUntil("photo kept") { screen(main) != "PhotoFragment" }
}

/** The gallery grid's tiles as the adapter holds them. */
fun galleryTiles(main: MainActivity): List<GallerySelector> =
    main.findViewById<GridView>(R.id.galleryGrid).adapter.let { a -> (0 until a.count).map { a.getItem(it) as GallerySelector } }

/** Taps tile [i] of the gallery grid. */
fun AppTest.tapTile(main: MainActivity, i: Int, long: Boolean = false) {
    val grid = main.findViewById<GridView>(R.id.galleryGrid)
    val view = grid.adapter.getView(i, null, grid)
    // A long tap calls the grid's long-click listener directly, so that listener must be set; the
    // position also serves as the id.
    if (long) grid.onItemLongClickListener.onItemLongClick(grid, view, i, i.toLong()) else grid.performItemClick(view, i, i.toLong())
    settle(100)
}

/** The phone's own picture app answers the gallery's ACTION_PICK with [file] (a JPEG whose EXIF says to turn it by [exifOrientation]). */
fun AppTest.pickFromDevice(main: MainActivity, file: java.io.File, exifOrientation: Int) {
    // A 640x480 image is written first, and its EXIF tag is then set in the same file.
    file.writeBytes(jpeg(640, 480))
    androidx.exifinterface.media.ExifInterface(file).apply { setAttribute(androidx.exifinterface.media.ExifInterface.TAG_ORIENTATION, "$exifOrientation"); saveAttributes() }
    val pick = shadowOf(main).nextStartedActivityForResult ?: throw AssertionError("no picker started")
    // check throws IllegalStateException, naming the intent, unless it is an ACTION_PICK for
    // images from external content.
    check(pick.intent.action == android.content.Intent.ACTION_PICK && pick.intent.type == "image/*"
        && pick.intent.data == android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI) { "not an image picker: ${pick.intent}" }
    // Delivers RESULT_OK with the file's Uri to the activity's onActivityResult.
    shadowOf(main).receiveResult(pick.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(android.net.Uri.fromFile(file)))
    // 200 ms of settling gives the app time to read and turn the picked image.
    settle(200)
}
