package com.quarevel.stacksplit

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.viewmodel.compose.viewModel

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent so the content draws behind the system bars from the first
        // frame.
        enableEdgeToEdge()
        setContent {
            StackSplitTheme {
                // viewModel returns the same AppModel across recreation such as rotation, so state
                // survives while this block reruns.
                val model = viewModel<AppModel>()
                App(model, this@MainActivity)
            }
        }
    }
}
