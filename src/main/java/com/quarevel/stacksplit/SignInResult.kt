package com.quarevel.stacksplit

/** How a Google sign-in ended: an ID token for the server, or a reason to show. */
sealed interface SignInResult {
    /**
     * Sealed, so a when over the result has to handle both outcomes.
     */
    data class Success(val idToken: String) : SignInResult
    data class Failed(val reason: String) : SignInResult
}
