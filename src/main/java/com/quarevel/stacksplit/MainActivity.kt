package com.quarevel.stacksplit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

@Composable
internal fun WhatToCallYouLabel() { Text("What should your friends call you?") }







@Composable
internal fun YourNameLabel() { Text("Your name") }











@Composable
internal fun DisplayNameHint() { Text("Everyone in your groups sees it instead of your email.") }














/**
 * Receiver scopes limit these labels to button rows, or lazy list items for the warning.
 */
@Composable
internal fun RowScope.SaveButtonLabel() { Text("Save") }























@Composable
internal fun RowScope.LaterButtonLabel() { Text("Later") }























@Composable
internal fun RowScope.SignInButtonLabel() { Text("Sign in with Google", style = MaterialTheme.typography.titleMedium) }







@Composable
internal fun LazyItemScope.KeyReplacementWarning() {
    // gutter is shared padding from outside this file; the title below adds top and bottom padding
    // on top of the same gutter.
    Row(gutter, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // The icon gets a null content description because the text beside it carries the whole
        // warning, so screen readers skip it.
        Icon(Icons.Filled.Warning, null, tint = MaterialTheme.colorScheme.error)
        Text("A new key replaces your previous one: any agent still using the old key stops working.")
    }
}







@Composable
internal fun RowScope.GenerateApiKeyButtonLabel() { Text("Generate API key") }




















@Composable
internal fun RowScope.CopyKeyButtonLabel() { Text("Copy key") }






















@Composable
internal fun LazyItemScope.AgentInstructionsTitle() { SectionTitle("Agent instructions", gutter.padding(top = 24.dp, bottom = 8.dp)) }























@Composable
internal fun RowScope.CopyInstructionsButtonLabel() { Text("Copy instructions") }
