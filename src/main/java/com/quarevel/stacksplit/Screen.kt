/*
 * Closed set of screens, where only GroupDetail carries data, a group id.
 */
package com.quarevel.stacksplit

sealed interface Screen {
    data object Starting : Screen
    data object ApiKey : Screen
    data object SignIn : Screen
    data object Groups : Screen
    data class GroupDetail(val id: String) : Screen
}
