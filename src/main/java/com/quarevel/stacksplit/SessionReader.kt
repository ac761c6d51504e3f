package com.quarevel.stacksplit

/**
 * Returns null when the store has no session to give back.
 */
internal suspend fun AppModel.readSession(): Session? = store.read()
