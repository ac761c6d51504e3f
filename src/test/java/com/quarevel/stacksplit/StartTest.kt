/*
 * Checks the first screen: sign-in without a saved session, and the group list when one is saved.
 */
package com.quarevel.stacksplit

import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun withoutSessionShowsSignIn() {
        launch()
        waitForText("Sign in with Google")
    }

    @Test
    fun savedSessionOpensGroups() {
        val me = signedIn("ana@example.com")
        server.createGroup("Cabaña", listOf(me.email, "bo@example.com"))
        launch()
        waitForText("Cabaña")
    }
}
