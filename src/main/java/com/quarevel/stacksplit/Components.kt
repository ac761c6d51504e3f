package com.quarevel.stacksplit

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Random

// ── Types ──────────────────────────────────────────────────────────────────────

/** Horizontal screen gutter. */
val Gutter: Modifier = Modifier.padding(horizontal = 16.dp)

/** The expressive "emphasized decelerate" easing curve. */
val EmphasizedDecelerate = CubicBezierEasing(0.05f, 0.7f, 0.1f, 1f)

/**
 * The SharedTransitionScope that wraps the screen host. Null when absent, in which case
 * shared-element lookups just no-op.
 */
@OptIn(ExperimentalSharedTransitionApi::class)
val LocalSharedScope = staticCompositionLocalOf<SharedTransitionScope?> { null }

/**
 * This screen's AnimatedVisibilityScope. Needed as the `target` of a shared-element modifier so
 * matched elements join the right screen transition.
 */
val LocalScreenScope = staticCompositionLocalOf<AnimatedVisibilityScope?> { null }

// ── Group artwork ──────────────────────────────────────────────────────────────

/**
 * An HSL color darkened in 0.02 lightness steps until its luminance is at most 0.18 (or the
 * lightness reaches 0.1).
 */
fun deepColor(hue: Float, saturation: Float = 0.6f, lightness: Float = 0.42f): Color {
    var l = lightness
    // Color.hsl needs lightness in [0,1]; the loop below keeps l above about 0.08.
    var c = Color.hsl(hue, saturation, l)
    // The loop stops at whichever comes first, luminance at most 0.18 or lightness at most 0.1, so
    // it always ends. Very light hues can end just above 0.18. Starting at 0.42 it takes at most
    // 16 steps.
    while (c.luminance() > 0.18f && l > 0.1f) {
        l -= 0.02f
        c = Color.hsl(hue, saturation, l)
    }
    return c
}

/**
 * A per-group banner (base + layered gradients + drawn diagonal strips), seeded by the group id.
 * The Paths are cached and built from fractions of the measured size. Purely decorative (callers
 * set empty semantics).
 */
fun Modifier.groupBanner(groupId: String): Modifier {
    val hue = hueOf(groupId)
    val base = deepColor(hue, saturation = 0.55f, lightness = 0.30f)
    // The hue is kept in [0,360) with the modulo. Example: hue 340 gives accent (340+40)%360 = 20
    // and deep (340+330)%360 = 310.
    val accent = deepColor((hue + 40f) % 360f, saturation = 0.75f, lightness = 0.45f)
    val deep = deepColor((hue + 330f) % 360f, saturation = 0.6f, lightness = 0.16f)
    // Seeded from the id's hashCode, so one group draws the same strip and slope positions every
    // time, on every screen where its banner shows.
    val rng = Random(groupId.hashCode().toLong())
    // Five fractions in [0,1): f[0] and f[1] set the shade edge, f[2] and f[3] the accent corner,
    // f[4] the strip height.
    val f = FloatArray(5) { rng.nextFloat() }
    // The paths depend only on the size and the seeded fractions, so drawWithCache rebuilds them
    // only when the size changes, not on every draw.
    return this.drawWithCache {
        val w = size.width
        val h = size.height
        val shadePath = Path().apply {
            moveTo(0f, (0.45f + f[0] * 0.4f) * h)
            lineTo(w, (0.25f + f[1] * 0.4f) * h)
            lineTo(w, h)
            lineTo(0f, h)
            close()
        }
        val accentPath = Path().apply {
            moveTo((0.30f + f[2] * 0.4f) * w, 0f)
            lineTo(w, 0f)
            lineTo(w, (0.30f + f[3] * 0.4f) * h)
            close()
        }
        // The strip's left end falls between 0.15h and 0.45h. Its right end sits 0.35h higher, so
        // it can leave the top edge; drawing clips it to the bounds.
        val strip = (0.15f + f[4] * 0.3f) * h
        val stripPath = Path().apply {
            moveTo(0f, strip)
            lineTo(w, strip - 0.35f * h)
            lineTo(w, strip - 0.27f * h)
            lineTo(0f, strip + 0.08f * h)
            close()
        }
        onDrawBehind {
            // Layers are drawn back to front: base fill, two radial glows, then the translucent
            // shapes.
            drawRect(base)
            drawRect(
                Brush.radialGradient(
                    listOf(accent, Color.Transparent),
                    center = Offset(w * 0.9f, h * 0.1f),
                    radius = size.maxDimension * 0.75f,
                ),
            )
            drawRect(
                Brush.radialGradient(
                    listOf(deep, Color.Transparent),
                    center = Offset(0f, h),
                    radius = size.maxDimension * 0.7f,
                ),
            )
            drawPath(shadePath, deep, alpha = 0.45f)
            drawPath(accentPath, accent, alpha = 0.55f)
            drawPath(stripPath, accent, alpha = 0.35f)
        }
    }
}

/** Drawable glyph for a group kind (fallback: people). Used by [GroupArt]. */
fun groupIcon(kind: GroupKind): Int = when (kind) {
    GroupKind.Beach -> R.drawable.ic_group_beach
    GroupKind.Travel -> R.drawable.ic_cat_travel
    GroupKind.Moto -> R.drawable.ic_cat_moto
    GroupKind.Car -> R.drawable.ic_group_car
    GroupKind.Home -> R.drawable.ic_cat_home
    GroupKind.Bike -> R.drawable.ic_cat_bike
    GroupKind.Coffee -> R.drawable.ic_cat_coffee
    GroupKind.Food -> R.drawable.ic_cat_food
    GroupKind.Other -> R.drawable.ic_group_people
}

/**
 * Marks the group artwork as a shared element keyed on the group id. Returns the modifier unchanged
 * when no shared/screen scope is present or under reduced motion.
 */
@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
fun Modifier.sharedGroupArt(groupId: String, shape: Shape): Modifier {
    val shared = LocalSharedScope.current
    val screen = LocalScreenScope.current
    // With no shared scope, no screen scope or reduced motion, the art is not matched across
    // screens and simply appears with its screen.
    if (shared == null || screen == null || reducedMotion()) return this
    return with(shared) {
        this@sharedGroupArt.sharedElement(
            rememberSharedContentState("group-art-$groupId"),
            screen,
            renderInOverlayDuringTransition = false,
            clipInOverlayDuringTransition = OverlayClip(shape),
        )
    }
}

/**
 * A group's cover artwork: the banner for [group.id] with its category glyph, rendered at [iconSize]
 * in a medium rounded tile filling [modifier]. Purely decorative. The banner is the shared element
 * matched on the group id.
 */
@Composable
fun GroupArt(group: GroupRef, modifier: Modifier = Modifier, iconSize: Dp = 32.dp) {
    val shape = MaterialTheme.shapes.medium
    Box(
        modifier = modifier
            .sharedGroupArt(group.id, shape)
            .clip(shape)
            .groupBanner(group.id)
            .clearAndSetSemantics {},
        contentAlignment = Alignment.Center,
    ) {
        // The glyph is picked from the group's name through groupKindOf, while the banner colours
        // come from the id. Renaming a group can change its icon but keeps its colours.
        Icon(painterResource(groupIcon(groupKindOf(group.name))), null, Modifier.size(iconSize), tint = Color.White)
    }
}

// ── Loading skeleton ───────────────────────────────────────────────────────────

/** A subtle left→right highlight sweep over a skeleton bone. */
@Composable
fun Modifier.shimmer(highlight: Color): Modifier {
    val reduced = reducedMotion()
    val transition = rememberInfiniteTransition("shimmer")
    val x by transition.animateFloat(
        initialValue = -0.4f,
        targetValue = 1.4f,
        animationSpec = infiniteRepeatable(tween(1400, easing = LinearEasing)),
        label = "sweep",
    )
    // The infinite transition is still created above under reduced motion, so the composable calls
    // stay in the same order whichever way this returns.
    if (reduced) return this
    // Offscreen compositing gives SrcAtop below the content's own pixels as its destination, so
    // the highlight paints only over the bone's opaque shape and not the window behind it.
    return graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
        .drawWithContent {
            drawContent()
            val cx = x * size.width
            val w = size.width * 0.35f
            drawRect(
                brush = Brush.linearGradient(
                    colors = listOf(Color.Transparent, highlight, Color.Transparent),
                    start = Offset(cx - w, 0f),
                    end = Offset(cx + w, size.height),
                ),
                blendMode = BlendMode.SrcAtop,
            )
        }
}

/** A pill/rounded placeholder block; callers size it via [size]/[height]/[width]. */
fun Modifier.bone(color: Color, shape: Shape = RoundedCornerShape(6.dp)): Modifier =
    this.clip(shape).background(color)

// ── People ─────────────────────────────────────────────────────────────────────

/**
 * A circular colored avatar carrying the person's initials. The color is darkened with [deepColor]
 * so the white text stays readable. [size] scales the font to [0.38·size]. Purely decorative (empty
 * semantics).
 */
@Composable
fun Avatar(name: String, hue: Float, modifier: Modifier = Modifier, size: Dp = 40.dp) {
    Box(
        modifier = modifier.size(size).background(deepColor(hue), CircleShape).clearAndSetSemantics {},
        contentAlignment = Alignment.Center,
    ) {
        Text(
            initials(name),
            color = Color.White,
            fontSize = (size.value * 0.38f).sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            style = MaterialTheme.typography.titleMedium,
        )
    }
}

// ── Categories ─────────────────────────────────────────────────────────────────

/** Drawable glyph for a category, used by [CategoryTile]. */
fun categoryIcon(c: Category): Int = when (c) {
    Category.Coffee -> R.drawable.ic_cat_coffee
    Category.Pizza -> R.drawable.ic_cat_pizza
    Category.Food -> R.drawable.ic_cat_food
    Category.Drinks -> R.drawable.ic_cat_drinks
    Category.Transport -> R.drawable.ic_cat_transport
    Category.Fuel -> R.drawable.ic_cat_fuel
    Category.Groceries -> R.drawable.ic_cat_groceries
    Category.Moto -> R.drawable.ic_cat_moto
    Category.Bike -> R.drawable.ic_cat_bike
    Category.Home -> R.drawable.ic_cat_home
    Category.Fun -> R.drawable.ic_cat_fun
    Category.Travel -> R.drawable.ic_cat_travel
    Category.Gift -> R.drawable.ic_cat_gift
    Category.Health -> R.drawable.ic_cat_health
    Category.Shopping -> R.drawable.ic_cat_shopping
    Category.Payback -> R.drawable.ic_cat_payback
    Category.Other -> R.drawable.ic_cat_other
}

private fun categoryHue(c: Category): Float = when (c) {
    Category.Coffee -> 28f
    Category.Pizza, Category.Food -> 12f
    Category.Drinks -> 45f
    Category.Transport, Category.Fuel -> 205f
    Category.Groceries, Category.Shopping -> 150f
    Category.Moto, Category.Bike -> 175f
    Category.Home -> 260f
    Category.Fun, Category.Gift -> 320f
    Category.Travel -> 220f
    Category.Health -> 0f
    Category.Payback, Category.Other -> 230f
}

/**
 * A colored rounded tile carrying a category's glyph, tinted by a stable per-category hue and
 * desaturated for Other/Payback. Purely decorative (empty semantics).
 */
@Composable
fun CategoryTile(category: Category, modifier: Modifier = Modifier, size: Dp = 44.dp) {
    // A background luminance above 0.5 is treated as a light theme: pale tile with dark glyph.
    // Otherwise the tile is dark with a light glyph.
    val light = MaterialTheme.colorScheme.background.luminance() > 0.5f
    val hue = categoryHue(category)
    val muted = category == Category.Other || category == Category.Payback
    // Saturation and lightness for four cases. For example Coffee on a light theme gives hsl(28,
    // 0.6, 0.92), and Other on a dark theme gives hsl(230, 0.12, 0.22).
    val bg = Color.hsl(hue, if (light) (if (muted) 0.15f else 0.6f) else (if (muted) 0.12f else 0.3f), if (light) 0.92f else 0.22f)
    val fg = Color.hsl(hue, if (light) (if (muted) 0.2f else 0.6f) else (if (muted) 0.2f else 0.7f), if (light) 0.32f else 0.78f)
    Box(
        modifier = modifier
            .size(size)
            .clip(MaterialTheme.shapes.medium)
            .background(bg)
            .clearAndSetSemantics {},
        contentAlignment = Alignment.Center,
    ) {
        Icon(painterResource(categoryIcon(category)), null, Modifier.size(size * 0.5f), tint = fg)
    }
}

// ── Interactive ────────────────────────────────────────────────────────────────

/**
 * The expressive press effect: shrink to 0.97 while pressed with a spatial spring, and return to 1
 * via that spring. Under reduced motion the scale stays at 1.
 */
@Composable
fun pressScale(source: InteractionSource): Modifier {
    val reduced = reducedMotion()
    val pressed by source.collectIsPressedAsState()
    val scale by animateFloatAsState(
        targetValue = if (pressed && !reduced) 0.97f else 1f,
        animationSpec = Motion.spatial(reduced),
        label = "press",
    )
    // Scaling in graphicsLayer changes only how the item is drawn; its layout size and touch area
    // are unchanged.
    return Modifier.graphicsLayer {
        scaleX = scale
        scaleY = scale
    }
}

/**
 * A screen page: a [TopAppBar] with an optional back button and [actions], a busy progress bar
 * (or a 4dp spacer of the same slot), a snackbar host, an optional [fab], and a [LazyColumn] of
 * [content] wrapped in [Refreshable]. The shared list padding is encoded once so header and rows
 * can't drift.
 */
@Composable
fun Page(
    title: String,
    model: AppModel,
    snackbar: SnackbarHostState,
    onBack: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = ComposableSingletonsComponents.emptyActions,
    fab: @Composable () -> Unit = ComposableSingletonsComponents.emptyFab,
    /** Whether the top progress bar shows while the model is busy. */
    showBusy: Boolean = true,
    /** Pull-to-refresh: re-runs [AppModel.reload]. */
    refreshable: Boolean = false,
    content: LazyListScope.() -> Unit,
) {
    StatusBarOver(false)
    Scaffold(
        topBar = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                TopAppBar(
                    title = {
                        Text(
                            title,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.headlineSmall,
                        )
                    },
                    navigationIcon = {
                        if (onBack != null) {
                            IconButton(onClick = onBack, content = ComposableSingletonsComponents.backIcon)
                        }
                    },
                    actions = actions,
                )
                // Without busy, a 4dp spacer fills the slot so the list does not jump when the bar
                // appears or goes.
                if (model.busy && showBusy) {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                } else {
                    Spacer(Modifier.height(4.dp))
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
        floatingActionButton = fab,
    ) { pad ->
        val dir = LocalLayoutDirection.current
        // The pull indicator sits below the top bar, not on the status bar, so no statusBarsPadding.
        Refreshable(
            model = model, enabled = refreshable, underStatusBar = false,
            modifier = Modifier.padding(top = pad.calculateTopPadding()),
        ) {
            LazyColumn(
                modifier = Modifier.fillMaxSize()
                    .consumeWindowInsets(pad),
                contentPadding = PaddingValues(
                    start = pad.calculateStartPadding(dir),
                    top = 8.dp,
                    end = pad.calculateEndPadding(dir),
                    bottom = pad.calculateBottomPadding() + 96.dp,
                ),
                verticalArrangement = Arrangement.Top,
                content = content,
            )
        }
    }
}

/**
 * Pull-to-refresh wrapper that re-runs `model.reload()`. Material signals a refresh *started* via
 * onRefresh and ends it via isRefreshing going false, so a local `pulled` flag is latched true on
 * swipe and cleared once [AppModel.busy] settles. When [enabled] is false the content is placed in a
 * plain [Box] with no gesture.
 */
@Composable
fun Refreshable(
    model: AppModel,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    underStatusBar: Boolean = false,
    content: @Composable BoxScope.() -> Unit,
) {
    if (!enabled) {
        // With pull-to-refresh off, there is no gesture and no latch state, and the content still
        // gets a BoxScope.
        Box(modifier = modifier, contentAlignment = Alignment.TopStart, content = content)
        return
    }
    var pulled by remember { mutableStateOf(false) }
    // Settle pulled→false when the reload that began ends.
    LaunchedEffect(model.busy) {
        if (!model.busy) pulled = false
    }
    val state = rememberPullToRefreshState()
    // Show the indicator only for a pull-initiated reload, not for one started elsewhere.
    val refreshing = pulled && model.busy
    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = { pulled = true; model.reload() },
        state = state,
        modifier = modifier,
        indicator = {
            PullToRefreshDefaults.Indicator(
                state = state,
                isRefreshing = refreshing,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .then(if (underStatusBar) Modifier.statusBarsPadding() else Modifier),
            )
        },
        content = content,
    )
}

/**
 * Inline whole-screen load error for a failed read: a 40dp warning glyph, a `titleLarge` heading,
 * the message and a Retry button. Purely presentational; [onRetry] re-runs the read.
 */
@Composable
fun LoadError(title: String, message: String, onRetry: () -> Unit, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 40.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Filled.Warning, null, Modifier.size(40.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        // Marked as a heading so screen readers can jump straight to the error title.
        Text(title, Modifier.semantics { heading() }, style = MaterialTheme.typography.titleLarge, textAlign = TextAlign.Center)
        Text(
            message,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(8.dp))
        Button(onClick = onRetry, content = ComposableSingletonsComponents.retryButtonContent)
    }
}

/** A section heading in `titleMedium`, marked as a heading for accessibility. */
@Composable
fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier.semantics { heading() }, style = MaterialTheme.typography.titleMedium)
}
