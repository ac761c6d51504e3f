package com.quarevel.stacksplit

/**
 * Carries only a message; no status code or cause is attached here.
 */
class ApiException(message: String) : Exception(message)
