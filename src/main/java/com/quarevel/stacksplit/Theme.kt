package com.quarevel.stacksplit

import android.app.Activity
import android.provider.Settings
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.core.view.WindowCompat

/** Material 3 in the system's light or dark scheme. */
@Composable
fun StackSplitTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme(),
        content = content,
    )
}

/** Tabular figures, so amounts line up in columns. */
val TextStyle.money: TextStyle get() = copy(fontFeatureSettings = "tnum")

/** The big amount on an expense. */
val TextStyle.hero: TextStyle get() = copy(fontWeight = FontWeight.SemiBold, fontFeatureSettings = "tnum")

// The same background test as CategoryTile: a light background means the light scheme.
private val ColorScheme.light: Boolean get() = background.luminance() > 0.5f

/** Text for what someone owes. */
val ColorScheme.owes: Color get() = if (light) Color(0xFFB3261E) else Color(0xFFF2B8B5)

/** Text for what someone gets back. */
val ColorScheme.getsBack: Color get() = if (light) Color(0xFF1B6B3A) else Color(0xFF8FD5A6)

/** Balance bar of a member who owes. */
val ColorScheme.owesBar: Color get() = if (light) Color(0xFFE46962) else Color(0xFFDC6B63)

/** Balance bar of a member who gets back. */
val ColorScheme.getsBackBar: Color get() = if (light) Color(0xFF3E9B5F) else Color(0xFF5DB97C)

/** Animation specs: springs for things that move, quicker ones for colour and fades; none when reduced. */
object Motion {
    // snap lands the change in a single frame when motion is reduced.
    fun <T> spatial(reduced: Boolean): FiniteAnimationSpec<T> =
        if (reduced) snap() else spring(dampingRatio = 0.8f, stiffness = Spring.StiffnessMediumLow)

    fun <T> effects(reduced: Boolean): FiniteAnimationSpec<T> =
        if (reduced) snap() else spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = Spring.StiffnessMedium)
}

/** True when the system's animator duration scale is 0 (animations turned off). */
@Composable
fun reducedMotion(): Boolean {
    val resolver = LocalContext.current.contentResolver
    return remember(resolver) {
        // A missing setting reads as 1, normal speed. It is read once per resolver, so a change
        // made while this is on screen isn't seen.
        Settings.Global.getFloat(resolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f
    }
}

/** Light status bar icons while dark art is under them ([over]), else the theme's own. */
@Composable
fun StatusBarOver(over: Boolean) {
    val view = LocalView.current
    val light = MaterialTheme.colorScheme.light
    SideEffect {
        // When the view's context isn't an Activity there is no window, and nothing is set.
        val window = (view.context as? Activity)?.window ?: return@SideEffect
        // Dark icons only when the theme is light and no art lies under the bar.
        WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = !over && light
    }
}
