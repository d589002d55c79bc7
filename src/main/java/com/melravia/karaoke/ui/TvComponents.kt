/*
 * Shared Compose building blocks for a TV-style karaoke UI: a dark Material theme, a focus-aware
 * button, a focus-aware list row, a 16:9 thumbnail loaded with Coil, and muted text labels. The
 * button and row each keep an interaction source that their clickable modifier reports focus into,
 * and that focus flag drives scale, colors and borders. Every color is read from Palette, so
 * restyling happens there.
 */
package com.melravia.karaoke.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import coil.compose.AsyncImage

@Composable
fun KaraokeTheme(content: @Composable () -> Unit) {
    // Only primary, background and surface are overridden; every other color role keeps the
    // darkColorScheme default.
    MaterialTheme(
        colorScheme = darkColorScheme(primary = Palette.accent, background = Palette.bg, surface = Palette.surface),
        content = content,
    )
}

/** Clean focusable button: scales + swaps color when focused; dimmed and inert when disabled. */
@Composable
fun TvButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    compact: Boolean = false,
    enabled: Boolean = true,
) {
    // The same source is handed to clickable below, which is what makes focus events reach
    // collectIsFocusedAsState; with separate sources the button would never appear focused.
    val src = remember { MutableInteractionSource() }
    val focused by src.collectIsFocusedAsState()
    // Animates between 1 and 1.08, so a focused button grows by 8% and shrinks back smoothly when
    // focus leaves.
    val scale by animateFloatAsState(if (focused) 1.08f else 1f, label = "btnScale")
    // Focus is checked first, so a selected button that gains focus shows Palette.focus rather
    // than the accent.
    val bg = when {
        focused -> Palette.focus
        selected -> Palette.accent
        else -> Palette.surface
    }
    Box(
        modifier = modifier
            .scale(scale)
            .alpha(if (enabled) 1f else 0.35f)
            .clip(RoundedCornerShape(10.dp))
            .background(bg)
            .clickable(interactionSource = src, indication = null) { if (enabled) onClick() }
            .padding(horizontal = if (compact) 12.dp else 18.dp, vertical = if (compact) 7.dp else 11.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = if (focused) Color.Black else Palette.text,
            fontSize = if (compact) 14.sp else 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Generic list-row wrapper: shows a focus halo when the row is focused OR when an inner child
 * holds focus. [content] receives the current `focused` flag so it can style itself.
 */
@Composable
fun FocusRow(
    onClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    content: @Composable (focused: Boolean) -> Unit,
) {
    val src = remember { MutableInteractionSource() }
    val rowFocused by src.collectIsFocusedAsState()
    // Holds hasFocus from onFocusChanged, which is true when the observed focus target or any
    // descendant holds focus.
    var childFocused by remember { mutableStateOf(false) }
    val focused = rowFocused || childFocused
    Box(
        modifier = modifier
            .onFocusChanged { childFocused = it.hasFocus }
            .clip(RoundedCornerShape(12.dp))
            .background(if (focused) Palette.surface else Color.Transparent)
            .border(2.dp, if (focused) Palette.focus else Color.Transparent, RoundedCornerShape(12.dp))
            .then(if (onClick != null) Modifier.clickable(src, null, onClick = onClick) else Modifier)
            .padding(8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Content gets the combined flag, so it styles the same way whether the row or an inner
        // child is focused.
        content(focused)
    }
}

/** 16:9 thumbnail, [size] wide. */
@Composable
fun Thumb(url: String, size: Dp = 112.dp, modifier: Modifier = Modifier) {
    // Height is 9/16 of the width: the default 112.dp gives 63.dp.
    AsyncImage(
        model = url,
        contentDescription = null,
        modifier = modifier
            .size(size, (9 * size) / 16)
            .clip(RoundedCornerShape(8.dp))
            .background(Palette.surface),
        contentScale = ContentScale.Crop,
    )
}

@Composable
fun SectionLabel(text: String) {
    Text(text, color = Palette.muted, fontSize = 13.sp, fontWeight = FontWeight.Medium)
}

/** Small muted hint lines. */
@Composable
fun Hint(lines: List<String>) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Each string becomes its own Text, so an empty list renders an empty Column.
        lines.forEach { Text(it, color = Palette.muted, fontSize = 13.sp) }
    }
}
