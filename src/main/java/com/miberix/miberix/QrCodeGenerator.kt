/*
 * Renders text as a square QR code bitmap, optionally with a logo centred on a white rounded
 * plate. generate encodes with ZXing at error correction level H and a one-module margin, copies
 * the bit matrix into ARGB pixels, and then draws over the middle of the code. The high correction
 * level is what lets the code still scan with the centre covered.
 */
package com.miberix.miberix

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import kotlin.math.min

object QrCodeGenerator {
    @Suppress("UNCHECKED_CAST")
    @Throws(WriterException::class)
    fun generate(content: String, logo: Bitmap? = null, size: Int = 512): Bitmap {
        // Blank content or a non-positive size throws IllegalArgumentException before any encoding
        // happens.
        require(content.isNotBlank())
        require(size > 0)

        val matrix = MultiFormatWriter().encode(
            content,
            BarcodeFormat.QR_CODE,
            size,
            size,
            mapOf(
                EncodeHintType.CHARACTER_SET to "UTF-8",
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.H,
                EncodeHintType.MARGIN to 1,
            )
        )

        // Pixels are stored row-major, so each index is y*size+x, and a set matrix bit becomes a
        // black pixel.
        val pixels = IntArray(size * size)
        for (y in 0 until size) {
            val rowOffset = y * size
            for (x in 0 until size) {
                pixels[rowOffset + x] = if (matrix[x, y]) Color.BLACK else Color.WHITE
            }
        }

        val qr = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        qr.setPixels(pixels, 0, size, 0, 0, size, size)

        // Logos with zero width or height are skipped, which keeps the scale division below
        // finite.
        if (logo != null && logo.width > 0 && logo.height > 0) {
            val maxLogoSize = size * 0.20f
            // The tighter of the two limits wins: 20% of size for width and 12% for height. With
            // size 512 and a 100x100 logo, the scale is min(1.024, 0.6144), so the logo is drawn
            // at about 61x61.
            val scale = min(maxLogoSize / logo.width, size * 0.12f / logo.height)
            val targetWidth = logo.width * scale
            val targetHeight = logo.height * scale
            val left = (size - targetWidth) / 2f
            val top = (size - targetHeight) / 2f
            val logoRect = RectF(left, top, left + targetWidth, top + targetHeight)
            // The plate extends 1.6% of size past each logo edge, about 8 px at size 512, so QR
            // modules do not touch the logo.
            val plate = RectF(
                logoRect.left - size * 0.016f,
                logoRect.top - size * 0.016f,
                logoRect.right + size * 0.016f,
                logoRect.bottom + size * 0.016f,
            )
            val canvas = Canvas(qr)
            val platePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
            canvas.drawRoundRect(plate, size * 0.016f, size * 0.016f, platePaint)
            canvas.drawBitmap(
                logo,
                Rect(0, 0, logo.width, logo.height),
                logoRect,
                Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
            )
        }

        return qr
    }
}
