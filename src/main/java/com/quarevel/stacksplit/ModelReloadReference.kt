package com.quarevel.stacksplit

/** Reloads the given model when invoked. */
private class ModelReloadReference(private val model: AppModel) : (() -> Unit) {
  /**
   * Each call reloads the model held at construction; nothing is cached between calls.
   */
  override fun invoke() = model.reload()
}
