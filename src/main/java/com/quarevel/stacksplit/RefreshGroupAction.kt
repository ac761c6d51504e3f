package com.quarevel.stacksplit

/** Action for a plain refresh: it changes nothing and posts no notice. */
private suspend fun refreshGroupAction(id: String): Done? = null
