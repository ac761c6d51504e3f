/*
 * Builds the Compose UI around one AppModel taken from the activity's view model store. App reads
 * model.screen to pick which screen to show, animates between screens inside a shared transition
 * layout, and sends back presses to the list. It shows each model.error once in a snackbar that
 * all screens share, and draws the name dialog over the current screen while model.askName is
 * true. Screens read model state such as busy, me and apiKey, and act through model methods such
 * as signIn, setName and open. The small label composables hold the fixed strings.
 */
package com.quarevel.stacksplit

import android.app.Activity
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SharedTransitionLayout
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * Entry activity: turns on edge-to-edge drawing, then sets the whole UI as one composition wrapped
 * in the app theme.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            StackSplitTheme {
                // viewModel() returns the instance scoped to this activity, so the same AppModel
                // outlives recomposition and configuration changes.
                val model = viewModel<AppModel>()
                // The activity is passed down because sign-in needs an Activity.
                App(model, this@MainActivity)
            }
        }
    }
}

@Composable
internal fun WhatToCallYouLabel() { Text("What should your friends call you?") }

/**
 * The app's screens: one snackbar for all of them, the shown [AppModel.error], and the screen for
 * [AppModel.screen] in a shared transition so the group art moves between the list and the group.
 */
@Composable
fun App(model: AppModel, activity: Activity) {
    // remember keeps one host across recompositions, so a snackbar that is showing isn't dropped
    // when the model changes.
    val snackbar = remember { SnackbarHostState() }
    model.error?.let { message ->
        LaunchedEffect(message) {
            snackbar.showSnackbar(message)
            model.errorShown()
        }
    }
    // A group and the API key screen go back to the list; the list and sign-in leave the app.
    BackHandler(model.screen is Screen.GroupDetail || model.screen == Screen.ApiKey) { model.open(Screen.Groups) }
    SharedTransitionLayout {
        AnimatedContent(model.screen, label = "screen") { screen ->
            CompositionLocalProvider(LocalSharedScope provides this@SharedTransitionLayout, LocalScreenScope provides this) {
                when (screen) {
                    // While starting, only a background-coloured box is drawn, with nothing to
                    // tap.
                    Screen.Starting -> Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background))
                    Screen.SignIn -> SignInScreen(model, activity, snackbar)
                    Screen.Groups -> GroupsScreen(model, snackbar)
                    is Screen.GroupDetail -> GroupScreen(model, snackbar)
                    Screen.ApiKey -> ApiKeyScreen(model, snackbar)
                }
            }
        }
    }
    // The dialog sits outside AnimatedContent, so it stays on top while screens change underneath
    // it.
    if (model.askName) NameDialog(model)
}

@Composable
internal fun YourNameLabel() { Text("Your name") }

@Composable
private fun SignInScreen(model: AppModel, activity: Activity, snackbar: SnackbarHostState) {
    StatusBarOver(false)
    Scaffold(snackbarHost = { SnackbarHost(snackbar) }) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(stringResource(R.string.app_name), style = MaterialTheme.typography.displaySmall)
            Spacer(Modifier.height(32.dp))
            // The button is disabled while model.busy. The trailing lambda given to signIn is
            // empty, so the outcome shows up only through model state.
            Button(onClick = { model.signIn(activity) {} }, enabled = !model.busy) { SignInButtonLabel() }
        }
    }
}

@Composable
internal fun DisplayNameHint() { Text("Everyone in your groups sees it instead of your email.") }

/** The name prompt: Save sets a non-blank name, Later closes it until asked again. */
@Composable
private fun NameDialog(model: AppModel) {
    // The name starts from the current name, or from an empty field when me or its name is null.
    // rememberSaveable keeps the typing through configuration changes.
    var name by rememberSaveable { mutableStateOf(model.me?.name.orEmpty()) }
    // remember(model) builds the Later action once for each model instance.
    val later = remember(model) { NameDialogNameDoneReference(model) }
    // The dialog has no close state of its own. It goes away only when model.askName becomes
    // false, so Save and Later both depend on the model clearing that flag.
    AlertDialog(
        onDismissRequest = { later() },
        confirmButton = {
            TextButton(onClick = { model.setName(name.trim()) }, enabled = name.isNotBlank()) { SaveButtonLabel() }
        },
        dismissButton = { TextButton(onClick = { later() }) { LaterButtonLabel() } },
        title = { WhatToCallYouLabel() },
        text = {
            OutlinedTextField(
                name,
                { name = it },
                label = { YourNameLabel() },
                supportingText = { DisplayNameHint() },
                singleLine = true,
            )
        },
    )
}

@Composable
internal fun RowScope.SaveButtonLabel() { Text("Save") }

/** Connect an AI assistant: an API key, and the instructions an agent needs to use it. */
@Composable
private fun ApiKeyScreen(model: AppModel, snackbar: SnackbarHostState) {
    val clipboard = LocalClipboardManager.current
    val generate = remember(model) { ApiKeyScreenGenerateKeyReference(model) }
    val key = model.apiKey
    // The instructions are rebuilt on every composition, so they show the placeholder until apiKey
    // is set and the real key right after.
    val instructions = agentInstructions(key)
    // The top back action goes to Groups, the same as the system back handler in App.
    Page("Connect an AI assistant", model, snackbar, onBack = { model.open(Screen.Groups) }) {
        item { KeyReplacementWarning() }
        item {
            Row(Gutter.padding(top = 16.dp)) {
                // Generating is blocked while busy, as the warning above says a new key replaces
                // the old one.
                Button(onClick = { generate() }, enabled = !model.busy) { GenerateApiKeyButtonLabel() }
            }
        }
        // The key text and its copy button are added to the list only once model.apiKey is
        // non-null.
        if (key != null) {
            item { SelectionContainer { Text(key, Gutter.padding(top = 16.dp), style = MaterialTheme.typography.bodyLarge.money) } }
            item {
                Row(Gutter.padding(top = 8.dp)) {
                    OutlinedButton(onClick = { clipboard.setText(AnnotatedString(key)) }) { CopyKeyButtonLabel() }
                }
            }
        }
        item { AgentInstructionsTitle() }
        item { SelectionContainer { Text(instructions, Gutter, style = MaterialTheme.typography.bodyMedium) } }
        item {
            Row(Gutter.padding(top = 8.dp)) {
                OutlinedButton(onClick = { clipboard.setText(AnnotatedString(instructions)) }) { CopyInstructionsButtonLabel() }
            }
        }
    }
}

@Composable
internal fun RowScope.LaterButtonLabel() { Text("Later") }

/** What an agent needs to read groups and add expenses with [key] (a placeholder before there is one). */
internal fun agentInstructions(key: String?): String = """
    StackSplit API: ${BuildConfig.API_BASE_URL}
    Send the key with every request, in the header Authorization: Bearer ${key ?: "<your API key>"}
    Amounts are whole cents; people are their emails.
    GET /v1/me: your email, name and groups, each with its id.
    GET /v1/groups/{id}: a group's members with their balances, and its latest expenses.
    POST /v1/groups/{id}/expenses: add an expense, JSON {"description": "Dinner", "amount": 4500000, "paidBy": "you@example.com", "splitAmong": ["you@example.com", "friend@example.com"]}.
""".trimIndent()

@Composable
internal fun RowScope.SignInButtonLabel() { Text("Sign in with Google", style = MaterialTheme.typography.titleMedium) }

@Composable
internal fun LazyItemScope.KeyReplacementWarning() {
    // The icon has no content description, so accessibility services read only the warning text.
    Row(Gutter, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        Icon(Icons.Filled.Warning, null, tint = MaterialTheme.colorScheme.error)
        Text("A new key replaces your previous one: any agent still using the old key stops working.")
    }
}

@Composable
internal fun RowScope.GenerateApiKeyButtonLabel() { Text("Generate API key") }

@Composable
internal fun RowScope.CopyKeyButtonLabel() { Text("Copy key") }

@Composable
internal fun LazyItemScope.AgentInstructionsTitle() { SectionTitle("Agent instructions", Gutter.padding(top = 24.dp, bottom = 8.dp)) }

@Composable
internal fun RowScope.CopyInstructionsButtonLabel() { Text("Copy instructions") }
