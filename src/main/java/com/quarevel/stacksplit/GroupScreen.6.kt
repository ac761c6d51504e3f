package com.quarevel.stacksplit

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
private fun GroupTopBar(
    title: String,
    balance: Pair<String, String>?,
    groupId: String,
    model: AppModel,
    overBanner: Boolean,
    atTop: Boolean,
    onAddExpense: () -> Unit,
    onAddMember: () -> Unit,
    onPeople: () -> Unit,
) {
    // Every animation below takes its spec from this reduced-motion flag.
    val reduced = reducedMotion()
    val cs = MaterialTheme.colorScheme
    val bar by animateColorAsState(
        if (overBanner) Color.Transparent else cs.surfaceContainer,
        Motion.effects(reduced),
        label = "bar",
    )
    // Over the banner, icons and text use white; elsewhere they follow the theme's onSurface
    // colour.
    val content by animateColorAsState(
        if (overBanner) Color.White else cs.onSurface,
        Motion.effects(reduced),
        label = "barContent"
    )
    // Banner art fades in behind the bar while it is over the banner but scrolled away from the top.
    val tint by animateFloatAsState(
        if (overBanner && !atTop) 1f else 0f,
        Motion.effects(reduced), label = "tint"
    )
    var menu by remember { mutableStateOf(false) }

    // The bar colour is drawn first, so the faded banner and the row sit on top of it. Over the
    // banner the colour is transparent.
    Box(Modifier.fillMaxWidth().drawBehind { drawRect(bar) }) {
        // The group's banner art behind the bar, faded by the tint.
        if (tint > 0f) Box(groupBanner(Modifier.matchParentSize().graphicsLayer { alpha = tint }, groupId))
        Column(Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier.statusBarsPadding().height(64.dp).padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                IconButton(onClick = { model.open(Screen.Groups) }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = content)
                }
                // This icon is decorative: the title beside it already names the group, so it has
                // no content description.
                Icon(
                    painter = painterResource(groupIcon(groupKindOf(title))),
                    contentDescription = null,
                    tint = content,
                    modifier = Modifier.padding(start = 4.dp, end = 8.dp).size(24.dp)
                )
                // The title block changes height when the balance line appears or disappears, so
                // its size is animated rather than snapping.
                Column(Modifier.weight(1f).animateContentSize(Motion.spatial(reduced))) {
                    Text(
                        title,
                        style = MaterialTheme.typography.titleLarge,
                        modifier = Modifier.semantics { heading() },
                        color = content,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The balance line is hidden over the banner, and the spoken phrase replaces
                    // the raw money text for screen readers.
                    if (!overBanner && balance != null) {
                        val (value, phrase) = balance
                        Text(
                            value,
                            style = getMoney(MaterialTheme.typography.labelMedium),
                            color = content.copy(alpha = 0.8f),
                            maxLines = 1,
                            modifier = Modifier.semantics { contentDescription = phrase })
                    }
                }
                IconButton(onClick = onAddExpense) {
                    Icon(Icons.Filled.Add, "Add expense", tint = content)
                }
                Box {
                    IconButton(onClick = { menu = true }) {
                        Icon(Icons.Filled.MoreVert, "More options", tint = content)
                    }
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                        // The items get a setter for the menu flag so that they can close the menu
                        // themselves.
                        dropdownItems(onPeople, onAddMember, { menu = it }, this)
                    }
                }
            }
            // The progress bar and the spacer share the same 3dp height, so the bar's layout does
            // not jump when loading starts or stops.
            if (model.busy && model.group != null) {
                LinearProgressIndicator(Modifier.fillMaxWidth().height(3.dp))
            } else {
                Spacer(Modifier.height(3.dp))
            }
        }
    }
}
