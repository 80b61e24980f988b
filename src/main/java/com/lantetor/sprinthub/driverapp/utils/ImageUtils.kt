/*
 * Helpers for converting dp to pixels, loading images into an ImageView through Glide, shrinking
 * image files or bitmaps into JPEG bytes, and turning EXIF orientation into a rotation matrix.
 * Everything sits on the companion object and keeps no state between calls. scale combines
 * resizing with the matrix from orientation, and compress falls back to bitmapToByteArray when no
 * re-encoding happens. scaleAndCompress is a suspend function whose work runs on the IO
 * dispatcher.
 */
package com.lantetor.sprinthub.driverapp.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.media.ExifInterface
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import id.zelory.compressor.Compressor
import id.zelory.compressor.constraint.format
import id.zelory.compressor.constraint.quality
import id.zelory.compressor.constraint.resolution
import id.zelory.compressor.constraint.size
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ImageUtils {
    companion object {
        const val TAG = "Images"
        /**
         * Set 5 above 100 because compress subtracts QUALITY_INTERVAL before encoding, so the
         * first pass uses quality 100.
         */
        private const val COMPRESS_QUALITY = 105
        private const val QUALITY_INTERVAL = 5

        fun factor(context: Context) : Float {
            return context.resources.displayMetrics.density
        }
        /**
         * Rounds to the nearest pixel: 15 dp at density 1.5 gives 22.5, which rounds to 23.
         */
        fun factor(context: Context, value: Int) : Int {
            return (value * factor(context = context)).roundToInt()
        }
        fun set(
            context: Context, view: ImageView, value: Any,
            isCircle: Boolean = false, roundedSize: Int?=null, widthDp: Int?=null, heightDp: Int?=null
        ) {
            val options = RequestOptions().centerCrop()
            if (isCircle) options.circleCrop()
            if (roundedSize != null) {
                options.transform(CenterCrop(), RoundedCorners(roundedSize))
            }

            // Only String, Drawable, ByteArray and Bitmap values are loaded; any other type gives
            // null and the view is left untouched.
            val loader: RequestBuilder<*>? = when (value) {
                is String -> Glide.with(context).load(value)
                is Drawable -> Glide.with(context).load(value)
                is ByteArray -> Glide.with(context).asBitmap().load(value)
                is Bitmap -> Glide.with(context).asBitmap().load(value)
                else -> null
            }
            if (loader != null) {
                // The size is overridden only when both dimensions are given, and it is truncated
                // rather than rounded: 33 dp at density 1.5 gives 49 pixels.
                if (widthDp != null && heightDp != null) {
                    val actualWidth = (widthDp * factor(context)).toInt()
                    val actualHeight = (heightDp * factor(context)).toInt()
                    loader.override(actualWidth, actualHeight)
                }
                loader.apply(options).into(view)
            }
        }

        suspend fun scaleAndCompress(context: Context, path: String, minFileSize: Long, preferredWidth: Int) : ByteArray? {
            return withContext(Dispatchers.IO) {
                // Returns null when the path does not exist or no bitmap can be decoded.
                return@withContext if (File(path).exists()) {
                    val srcFile = File(path)
                    // Glide's blocking submit().get() is the fallback when BitmapFactory fails,
                    // which is why this runs on Dispatchers.IO.
                    val src :Bitmap? = BitmapFactory.decodeFile(path) ?: Glide.with(context).asBitmap().load(srcFile).submit().get()
                    if (src != null) {
                        // Width is capped at preferredWidth and height keeps the aspect ratio: a
                        // 4000x3000 source with preferredWidth 1000 gives 1000x750.
                        val scaledWidth =
                            if (src.width < preferredWidth) src.width else preferredWidth
                        val scaledHeight =
                            (scaledWidth / (src.width.toFloat() / src.height)).toInt()
                        val resizeSrc =
                            Compressor.compress(context, srcFile) {
                                resolution(preferredWidth, scaledHeight)
                                quality(100)
                                size(minFileSize)
                                format(Bitmap.CompressFormat.JPEG)
                            }
                        resizeSrc.readBytes()
                    } else null

                } else null
            }
        }
        fun scale(minWidth: Int?, path: String) : Bitmap? {
            if (File(path).exists()) {
                val src = BitmapFactory.decodeFile(path)
                if (src != null) {
                    val orientation = orientation(path)
                    // Downscaling happens only when minWidth is given and the source is at least
                    // that wide; otherwise the bitmap is only rotated.
                    val scaledWidth = if (minWidth != null && src.width >= minWidth) minWidth else null
                    if (scaledWidth != null) {
                        val scaledHeight = (scaledWidth / (src.width.toFloat() / src.height)).toInt()
                        val scaledBitmap = Bitmap.createScaledBitmap(src, scaledWidth, scaledHeight, true)
                            ?: return null
                        // Applying the EXIF matrix through createBitmap swaps width and height for
                        // 90 and 270 degree images.
                        return Bitmap.createBitmap(scaledBitmap,
                            0, 0, scaledBitmap.width, scaledBitmap.height, orientation, true)
                    }
                    else return Bitmap.createBitmap(src,
                        0, 0, src.width, src.height, orientation, true)
                }
            }
            return null
        }

        fun compress(bitmap: Bitmap, minByteSize: Int) : ByteArray {
            var resizeSrc: ByteArray? = null
            // Starts from the uncompressed in-memory size, so a bitmap already under minByteSize
            // skips the loop.
            var byteCount = bitmap.byteCount
            var quality = COMPRESS_QUALITY
            // Stops once the output drops below minByteSize or quality reaches 5. If the loop
            // never runs, the bitmap is returned as JPEG at quality 100.
            while (byteCount >= minByteSize && quality > QUALITY_INTERVAL) {
                // Each pass re-encodes the original bitmap, not the previous output, and the last
                // encoding is returned even if it is still at or above minByteSize.
                quality -= QUALITY_INTERVAL
                val stream = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream)
                resizeSrc = stream.toByteArray()
                byteCount = resizeSrc.size
            }
            return resizeSrc ?: bitmapToByteArray(bitmap)
        }
        fun bitmapToByteArray(bitmap: Bitmap): ByteArray {
            val byteBuffer = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteBuffer)
            return byteBuffer.toByteArray()
        }
        /**
         * Rotates by 90, 180 or 270 degrees when the tag says so; a missing tag or any other
         * value, including mirrored orientations, gives an identity matrix.
         */
        fun orientation(imagePath: String) : Matrix? {
            val ei = ExifInterface(imagePath)
            val orientation = ei.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )
            val matrix = Matrix()
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
            }
            return matrix
        }
    }
}
