/*
 * Drives the group screen end to end: each test signs in, seeds groups and expenses on the stub
 * server, launches the app and acts through Compose semantics. It then checks both the screen and
 * what the server holds. Most tests go through open, which sets finca, so expenses() and every
 * server lookup by finca need open to run first. Amounts are cents. The 9,000,000 dinner is 90,000
 * pesos, 30,000 a head. The 3,000,000 taxi is 15,000 each for Bo and Ana. That leaves Ana owed
 * 45,000, Bo owing 15,000 and Cy owing 30,000. Spoken descriptions read "30,000 pesos", while
 * visible text reads "$ 45.000".
 */
package com.quarevel.stacksplit

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** A group of three: Ana paid a dinner for all, Bo a taxi for Bo and Ana. */
class GroupTest : AppTest() {
    private val ana = "ana@example.com"
    private val bo = "bo@example.com"
    private val cy = "cy@example.com"
    /**
     * Id of the seeded group, assigned only by open; reading it in a test that skips open throws.
     */
    private lateinit var finca: String

    /**
     * Seeding runs after sign-in and before launch, so the first load already shows both expenses.
     * The second argument of addExpense is the member who adds it, which is why Bo alone may
     * change the taxi.
     */
    private fun open(me: String = ana) {
        signedIn(me)
        finca = server.createGroup("Finca", listOf(ana, bo, cy))
        server.addExpense(finca, ana, NewExpense("Dinner", 9_000_000, ana, splitAmong = listOf(ana, bo, cy)))
        server.addExpense(finca, bo, NewExpense("Taxi", 3_000_000, bo, splitAmong = listOf(bo, ana)))
        launch()
        tap("Finca")
    }

    /**
     * Checks once without waiting, by substring, so callers use it only after something has
     * already waited for the screen.
     */
    private fun described(text: String) = compose.onAllNodesWithContentDescription(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitForDescription(text: String) = waitFor("\"$text\"") { described(text) }
    /**
     * Reads descriptions as Ana straight from the server, so tests can wait on the saved state
     * rather than the screen.
     */
    private fun expenses() = server.group(finca, ana).expenses.map { it.description }
    /**
     * Opens the overflow menu and then picks the named item.
     */
    private fun groupMenu(item: String) {
        compose.onNodeWithContentDescription("More options").performClick()
        tap(item)
    }

    @Test
    fun showsHeroBalancesAndExpensesByMonthAndDay() {
        open()
        waitForText("You get back", substring = true)
        compose.onNodeWithText("3 people").assertExists()
        // Cy paid nothing and owes his 30,000 dinner share. Tapping his row shows the paid and
        // share breakdown that the next line waits for.
        compose.onNodeWithContentDescription("cy@example.com owes the group 30,000 pesos", substring = true).performClick()
        waitForDescription("Paid 0 pesos, share 30,000 pesos")
        // Both expenses were just created, so they fall under the current month. 90,000 + 30,000
        // gives 120,000 spent.
        waitForDescription("${YearMonth.now().format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH))}, 120,000 pesos spent")
        compose.onNodeWithText("Today").assertExists()
        assertTrue(described("Dinner,") && described("Taxi,"))
    }

    @Test
    fun addExpenseRefusesABadAmountAndSplitsEqually() {
        open()
        // Waits for the list before opening the form, so the button exists.
        waitForDescription("Dinner,")
        compose.onNodeWithContentDescription("Add expense").performClick()
        compose.onNode(hasSetTextAction() and hasText("Description")).performTextInput("Pizza")
        // "12,5" has a decimal part, and pesos must be whole, so the hint appears and Add stays
        // disabled.
        compose.onNode(hasSetTextAction() and hasText("Amount (pesos)")).performTextInput("12,5")
        waitForText("Whole pesos, like 45.000")
        compose.onNodeWithText("Add").assertIsNotEnabled()
        // 60,000 pesos is 6,000,000 cents.
        compose.onNode(hasSetTextAction() and hasText("Amount (pesos)")).performTextReplacement("60000")
        tap("Add")
        waitFor("the pizza on the server") { "Pizza" in expenses() }
        val pizza = server.group(finca, ana).expenses.first { it.description == "Pizza" }
        // 6,000,000 / 3 = 2,000,000 each, with no leftover cents.
        assertEquals(mapOf(ana to 2_000_000L, bo to 2_000_000L, cy to 2_000_000L), pizza.splits)
    }

    @Test
    fun creatorEditsAndUndoPutsTheOldVersionBack() {
        open()
        compose.onNodeWithContentDescription("Dinner,", substring = true).performClick()
        // For this expense alone, Ana paid 90,000 and her share is 30,000, so she gets back
        // 60,000.
        waitForDescription("Your share 30,000 pesos")
        waitForDescription("You get back 60,000 pesos")
        compose.onNodeWithContentDescription("Edit expense").performClick()
        compose.onNode(hasSetTextAction() and hasText("Description")).performTextReplacement("Cena")
        tap("Save")
        waitFor("the edit") { "Cena" in expenses() }
        // Undo must restore the old description on the server, not just on screen.
        tap("Undo")
        waitFor("the undo") { "Dinner" in expenses() }
    }

    @Test
    fun creatorDeletesAndUndoBringsItBack() {
        open()
        compose.onNodeWithContentDescription("Dinner,", substring = true).performClick()
        compose.onNodeWithContentDescription("Delete expense").performClick()
        waitFor("the delete") { "Dinner" !in expenses() }
        // The snackbar uses the visible format, with a dot grouping the thousands.
        waitForText("Deleted Dinner, $ 90.000")
        tap("Undo")
        waitFor("the undo") { "Dinner" in expenses() }
    }

    @Test
    fun anotherMembersExpenseIsReadOnly() {
        open()
        // Bo added the taxi, so Ana sees a notice instead of edit and delete.
        compose.onNodeWithContentDescription("Taxi,", substring = true).performClick()
        waitForText("Only bo@example.com can change this.")
        compose.onNodeWithContentDescription("Edit expense").assertDoesNotExist()
        compose.onNodeWithContentDescription("Delete expense").assertDoesNotExist()
        // Back closes the expense, then leaves the group for the list.
        Espresso.pressBack()
        waitFor("the expense to close") { !shown("Only bo@example.com can change this.") }
        Espresso.pressBack()
        // The list line shows Ana's net over both expenses: 90,000 + 15,000 paid for others minus
        // nothing owed gives 45,000.
        waitForText("You get back $ 45.000")
    }

    @Test
    fun addPeopleThenRemoveOnlyTheEvenMember() {
        open()
        waitForDescription("Dinner,")
        groupMenu("Add a member")
        // "dee" alone is not an email, so Add is disabled until the rest is appended.
        compose.onNode(hasSetTextAction() and hasText("Email")).performTextInput("dee")
        compose.onNodeWithText("Add").assertIsNotEnabled()
        compose.onNode(hasSetTextAction() and hasText("Email")).performTextInput("@example.com")
        tap("Add")
        waitFor("dee in the group") { server.group(finca, ana).members.any { it.email == "dee@example.com" } }
        groupMenu("People")
        waitForText("People with a balance can leave or be removed once they're even.")
        // Only dee is even: one Remove button.
        assertEquals(1, compose.onAllNodes(hasText("Remove")).fetchSemanticsNodes().size)
        tap("Remove")
        waitForText("Remove dee@example.com?")
        // The confirm button is also labelled Remove, so the match is narrowed to the Remove
        // inside the dialog that asks about dee.
        compose.onNode(hasText("Remove") and hasAnyAncestor(hasAnyDescendant(hasText("Remove dee@example.com?")))).performClick()
        waitFor("dee removed") { server.group(finca, ana).members.none { it.email == "dee@example.com" } }
    }

    @Test
    fun leavingReturnsToTheList() {
        // No expenses are seeded here, so Ana is even and allowed to leave.
        signedIn(ana)
        val trip = server.createGroup("Viaje", listOf(ana, bo))
        launch()
        tap("Viaje")
        waitForText("No expenses yet")
        groupMenu("People")
        tap("Leave group")
        tap("Leave")
        waitForText("No groups yet")
        // Read as Bo, since Ana is no longer a member.
        assertFalse(server.group(trip, bo).members.any { it.email == ana })
    }

    @Test
    fun settleUpListsTheFewestPaymentsAndThePayerRecords() {
        // Seen as Cy, the fewest payments are Cy paying Ana 30,000 and Bo paying Ana 15,000.
        open(me = cy)
        tap("Settle up")
        waitForText("Fewest payments to settle everyone")
        assertTrue(described("You pay ana@example.com 30,000 pesos") && described("bo@example.com pays ana@example.com 15,000 pesos"))
        tap("Record")
        // Recording Cy's own payment brings his net to exactly 0.
        waitFor("cy even") { server.group(finca, cy).members.first { it.email == cy }.net == 0L }
        // Only Bo's 15,000-peso payment, 1,500,000 cents, remains suggested.
        assertEquals(listOf(Settlement(bo, ana, 1_500_000)), server.group(finca, cy).settlements)
    }
}
