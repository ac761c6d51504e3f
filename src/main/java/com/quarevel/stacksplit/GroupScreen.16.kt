package com.quarevel.stacksplit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp

/** Shimmering placeholder row: a square bone, two text lines and a trailing figure. */
@Composable
private fun SkeletonRow(index: Int) {
    val c = MaterialTheme.colorScheme.surfaceContainerHighest
    // An empty clearAndSetSemantics block hides the whole placeholder row from accessibility
    // services, so screen readers skip it.
    Row(
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .shimmer(MaterialTheme.colorScheme.background)
            .clearAndSetSemantics { },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.size(44.dp).bone(c, MaterialTheme.shapes.medium))
        // weight(1f) gives the text column whatever width the fixed 44dp and 64dp boxes leave. A
        // negative index makes index % 3 negative, widening the first line to 0.7 or 0.8.
        Column(Modifier.weight(1f).padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Vary the first line's width so consecutive rows don't look identical
            Box(Modifier.fillMaxWidth(0.6f - (index % 3) * 0.1f).height(14.dp).bone(c))
            // When index % 3 == 2 the first line also shrinks to 0.4, matching this one.
            Box(Modifier.fillMaxWidth(0.4f).height(12.dp).bone(c))
        }
        Box(Modifier.size(64.dp, 14.dp).bone(c))
    }
}
