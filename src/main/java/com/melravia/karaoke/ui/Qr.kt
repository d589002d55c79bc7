/*
 * Encodes a string as a square black-and-white QR bitmap with ZXing and shows it as a Compose
 * image.
 */
package com.melravia.karaoke.ui

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

fun qrBitmap(text: String, size: Int = 512): Bitmap {
    val matrix = QRCodeWriter().encode(
        text, BarcodeFormat.QR_CODE, size, size,
        mapOf(EncodeHintType.MARGIN to 1),
    )
    // Pixel i maps to column i % size and row i / size, so i = 513 at size 512 reads column 1, row
    // 1.
    val pixels = IntArray(size * size) { i ->
        if (matrix[i % size, i / size]) Color.BLACK else Color.WHITE
    }
    return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.RGB_565)
}

@Composable
fun QrCode(text: String, size: Dp = 180.dp, modifier: Modifier = Modifier) {
    // Keyed on text, so the encode runs again only when the string changes, not on every
    // recomposition.
    val bmp = remember(text) { qrBitmap(text).asImageBitmap() }
    Image(
        bitmap = bmp,
        contentDescription = text,
        modifier = modifier.size(size),
        filterQuality = FilterQuality.None, // crisp modules
    )
}
