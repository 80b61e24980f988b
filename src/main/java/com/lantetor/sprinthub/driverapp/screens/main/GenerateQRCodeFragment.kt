/*
 * Renders the "code" argument as a caption and as a square QR bitmap, drawing it pixel by pixel
 * from the ZXing bit matrix.
 */
package com.lantetor.sprinthub.driverapp.screens.main

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.lantetor.sprinthub.driverapp.R
import com.lantetor.sprinthub.driverapp.screens.base.BaseFragment

/**
 * Shows the "code" argument as a QR code, for another device to scan.
 */
class GenerateQRCodeFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_generate_qr_code, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val code = arguments?.getString("code") ?: ""
        view.findViewById<TextView>(R.id.generateQRCodeTxt).text = code
        // ZXing rejects empty contents, so an empty or missing code shows only the blank caption.
        if (code.isEmpty()) return
        // The side is four fifths of the shorter screen edge; a 1080 × 2340 screen gives 1080 × 4
        // / 5 = 864 pixels.
        val size = resources.displayMetrics.run { minOf(widthPixels, heightPixels) } * 4 / 5
        val matrix = QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, size, size)
        val bitmap = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.RGB_565)
        for (x in 0 until matrix.width) for (y in 0 until matrix.height)
            // Each module is black or white, so RGB_565 holds the image without loss.
            bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        view.findViewById<ImageView>(R.id.generateQRCodeImg).setImageBitmap(bitmap)
    }
}
