package com.quarevel.stacksplit

/**
 * Replaces whatever session the store held before.
 */
private suspend fun AppModel.saveSession(fresh: Session) = store.save(fresh)
