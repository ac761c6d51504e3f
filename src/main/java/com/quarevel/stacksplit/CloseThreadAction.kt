/*
 * Wraps the model's closeThread call as a no-argument function value.
 */
package com.quarevel.stacksplit

internal class CloseThreadAction(private val model: AppModel) : () -> Unit {
    override fun invoke() {
        model.closeThread()
    }
}
