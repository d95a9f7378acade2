/*
 * Defines a fixed palette and wraps content in a light Material 3 theme built from it, with serif
 * headlines. Only the listed color and text slots are set, so every other slot keeps the Material
 * defaults.
 */
package dev.tucked.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Each color is a packed ARGB value with a fully opaque alpha byte.
 */
val Forest = Color(0xFF355A49)
val Ink = Color(0xFF263B31)
val Muted = Color(0xFF737D75)
val Cream = Color(0xFFFAF8F2)
val Sage = Color(0xFFE6EFE4)
val Peach = Color(0xFFF7E6DD)
val Clay = Color(0xFFAD685C)
val Line = Color(0xFFE2E5DB)
val Accent = Color(0xFF2F6690)
val Success = Color(0xFF2E7D4F)

/**
 * Apply this around content so that its Material components pick up these colors and text styles.
 */
@Composable
fun ToteRecallTheme(content: @Composable () -> Unit) {
    // Only a light scheme is built, so content stays light whatever the system setting. Every
    // surface container except the highest is white, and the highest is Sage.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Forest, onPrimary = Color.White,
            secondary = Clay, secondaryContainer = Peach, onSecondaryContainer = Forest,
            background = Cream, onBackground = Ink, surface = Cream, onSurface = Ink,
            onSurfaceVariant = Muted, outline = Muted, outlineVariant = Line,
            surfaceContainer = Color.White, surfaceContainerHigh = Color.White, surfaceContainerHighest = Sage,
            surfaceContainerLow = Color.White
        ),
        typography = Typography(
            headlineLarge = TextStyle(fontFamily = FontFamily.Serif, fontSize = 38.sp, fontWeight = FontWeight.Normal, lineHeight = 44.sp, letterSpacing = (-1).sp),
            headlineMedium = TextStyle(fontFamily = FontFamily.Serif, fontSize = 30.sp, lineHeight = 36.sp),
            titleLarge = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.SemiBold, lineHeight = 28.sp),
            titleMedium = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold, lineHeight = 23.sp),
            bodyLarge = TextStyle(fontSize = 16.sp, lineHeight = 25.sp),
            bodyMedium = TextStyle(fontSize = 14.sp, lineHeight = 21.sp),
            labelLarge = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp),
            labelSmall = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Medium, lineHeight = 16.sp, letterSpacing = 1.sp)
        ),
        content = content
    )
}
