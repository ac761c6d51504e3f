package com.quarevel.stacksplit

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Cover-art banner for a group: the group's key art under a dark bottom
 * scrim, with the member count and the hero line on top (or a skeleton
 * while the group is still loading).
 */
@Composable
private fun GroupBanner(
    g: Group?,
    target: Screen.GroupDetail?,
    me: String,
    who: (String) -> String,
    loading: Boolean,
    modifier: Modifier,
) {
    val shape = RectangleShape
    // One base colour for all banner text and skeleton bones. Alpha copies of it set the
    // hierarchy.
    val banner = androidx.compose.ui.graphics.Color.White
    val name = g?.name.orEmpty()
    // Falls back to the target's id so the art, keyed by this id, can show while g is still null.
    // It is empty only when both are null.
    val banGroupId = g?.id ?: target?.id ?: ""
    Box(
        modifier
            .fillMaxWidth()
            .clipToBounds(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Key art for the group, with a gradient from transparent (30%) to
        // 35% black at the bottom so the white text stays legible.
        Box(
            Modifier.matchParentSize()
                .sharedGroupArt(banGroupId, shape)
                .groupBanner(banGroupId),
        )
        Box(
            Modifier.matchParentSize().background(
                Brush.verticalGradient(
                    0.30f to androidx.compose.ui.graphics.Color.Transparent,
                    1.0f to androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.35f),
                ),
            ),
        )
        // Settled decoration only when every balance in the group is settled.
        if (g != null &&
            heroState(g.members, me, g.currency, g.expenses.isNotEmpty()) ==
            Hero.AllSettled
        ) {
            SettledArt(
                groupName = name,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 12.dp, bottom = 4.dp),
            )
        }
        // statusBarsPadding comes before padding, so the 64dp top gap is measured from below the
        // status-bar inset rather than overlapping it.
        Column(
            Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(start = 20.dp, top = 64.dp, end = 20.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // When g is null and loading is false, this column stays empty and only the art and
            // scrim show.
            if (g != null) {
                Text(
                    "${g.members.size} ${if (g.members.size == 1) "person" else "people"}",
                    color = banner.copy(alpha = 0.9f),
                    style = androidx.compose.material3.MaterialTheme.typography.labelLarge,
                )
                Spacer(Modifier.height(4.dp))
                // The banner is scrimmed dark, so the hero renders in white;
                // the spoken form of the hero is the accessibility label.
                val s = hero(g, me, who)
                Text(
                    s,
                    modifier = Modifier.semantics {
                        heading()
                        // A polite live region announces a change in the hero line without
                        // interrupting speech already in progress.
                        liveRegion = LiveRegionMode.Polite
                        contentDescription = hero(g, me, who, true)
                    },
                    color = banner,
                    style = androidx.compose.material3.MaterialTheme.typography.displaySmall,
                )
            } else if (loading) {
                // A skeleton shaped like the hero while the group loads.
                val boneA = banner.copy(alpha = 0.16f)
                Column(
                    modifier = Modifier
                        .shimmer(banner.copy(alpha = 0.22f))
                        .clearAndSetSemantics {
                            // clearAndSetSemantics replaces the bones' semantics with this one
                            // label, so the skeleton is read as a single node.
                            contentDescription = "Loading the group"
                        },
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Box(
                        Modifier
                            .size(width = 72.dp, height = 14.dp)
                            .bone(boneA),
                    )
                    Box(
                        Modifier
                            .size(width = 220.dp, height = 36.dp)
                            .bone(boneA),
                    )
                }
            }
        }
    }
}
