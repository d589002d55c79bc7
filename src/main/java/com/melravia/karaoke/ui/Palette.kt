/*
 * Defines one shared set of fixed colors as 0xAARRGGBB values, so every screen draws from the same
 * constants.
 */
package com.melravia.karaoke.ui

import androidx.compose.ui.graphics.Color

/**
 * Karaoke TV palette.
 */
object Palette {
    val bg = Color(0xFF0B0B10)
    val panel = Color(0xF2141419)       // slightly translucent
    val surface = Color(0xFF22222B)
    val accent = Color(0xFFE5265C)
    val text = Color(0xFFF2F2F5)
    val muted = Color(0xFF9A9AA8)
    val focus = Color(0xFFFFFFFF)
}
