package com.melravia.karaoke.ui

import androidx.compose.ui.graphics.Color

/**
 * Karaoke TV palette.
 */
object Palette {
    val Bg = Color(0xFF0B0B10)
    /**
     * Alpha 0xF2 is 242/255, about 95% opaque.
     */
    val Panel = Color(0xF2141419)       // slightly translucent
    val Surface = Color(0xFF22222B)
    val Accent = Color(0xFFE5265C)
    val Text = Color(0xFFF2F2F5)
    val Muted = Color(0xFF9A9AA8)
    val Focus = Color(0xFFFFFFFF)
}
