/*
 * Represents one cell of the attachment gallery and turns a saved image into an upload attachment.
 * The order-aware send wraps the plain one, adding the cell's date and the order ids.
 */
package com.lantetor.sprinthub.driverapp.models.shared

import android.content.Context
import android.util.Base64
import com.lantetor.sprinthub.driverapp.models.request.AddOrderStatusAttachmentMultipleReq
import com.lantetor.sprinthub.driverapp.models.request.OrderAttachment
import com.lantetor.sprinthub.driverapp.screens.main.attachment.GalleryFragment
import com.lantetor.sprinthub.driverapp.utils.ImageUtils
import java.io.File
import kotlinx.coroutines.runBlocking

/**
 * One gallery cell: a saved image (pathName), or a placeholder tile (signature, pick from device,
 * take photo) when pathName is null.
 */
data class GallerySelector(
    val pathName: String? = null,
    val dateTime: String? = null,
    val signatoryName: String? = null,
    val isSignature: Boolean = false,
    val isSelectFromDevice: Boolean = false,
    val oneItemSelected: Boolean = false
) {
    /**
     * Returns a changed copy, so the list holding the cell must take the new instance.
     */
    fun update(oneItemSelected: Boolean) = copy(oneItemSelected = oneItemSelected)

    /** Attachment for the given orders, or null when the image can't be read. */
    fun send(context: Context, orderIds: List<Int>): AddOrderStatusAttachmentMultipleReq? =
        send(context)?.let { AddOrderStatusAttachmentMultipleReq(it, dateTime ?: return null, orderIds) }

    /**
     * The image scaled to the POD width and compressed under the POD size limit, as base64.
     * Blocks: callers run it on a worker thread.
     */
    fun send(context: Context): OrderAttachment? {
        val path = pathName ?: return null
        // runBlocking holds the calling thread until scaling and compression finish. A null result
        // gives no attachment.
        val data = runBlocking {
            ImageUtils.scaleAndCompress(context, path, GalleryFragment.minKilobyteSize * 1024L, GalleryFragment.minPixelWidth)
        } ?: return null
        // Only the file name is sent, not the directory path.
        return OrderAttachment(Base64.encodeToString(data, Base64.DEFAULT), File(path).name)
    }
}
