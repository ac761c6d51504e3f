/*
 * Unit tests for the pure functions behind the screens. They cover splitting, expense forms,
 * category and group-kind guessing, balances and hero text, undo bookkeeping, assistant history,
 * grouping by month and day, list totals and order, and the monthly summary. Nothing here touches
 * Android or a server; each assertion is a worked example of one rule. Amounts are cents
 * throughout: COP shows as whole pesos, USD as two decimals.
 */
package com.quarevel.stacksplit

import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LogicTest {
    private val a = "a@x.co"
    private val b = "b@x.co"
    private val c = "c@x.co"

    /**
     * The payer is also passed as the creator, and every expense defaults to the same instant.
     */
    private fun expense(id: String, amount: Long, paidBy: String, splits: Map<String, Long>, description: String = "Cena", at: String = "2026-12-01T12:00:00Z") =
        Expense(id, description, amount, paidBy, splits, paidBy, at)

    @Test
    fun equalSplitGivesTheLeftoverCentsToTheFirst() {
        // 100 / 3 is 33 remainder 1, so a gets 34. 5 / 3 is 1 remainder 2, so a and b get 2.
        assertEquals(mapOf(a to 34L, b to 33L, c to 33L), equalSplit(100, listOf(a, b, c)))
        assertEquals(mapOf(a to 2L, b to 2L, c to 1L), equalSplit(5, listOf(a, b, c)))
    }

    @Test
    fun toExpenseRefusesBadFormsAndOrdersTheSplitByTheGroup() {
        val members = listOf(a, b, c)
        // In order, these are rejected for a blank description, a non-numeric amount, nobody to
        // split among, and explicit splits summing to zero.
        assertNull(ExpenseForm(" ", "100", a, setOf(a)).toExpense(members, "USD"))
        assertNull(ExpenseForm("Cena", "abc", a, setOf(a)).toExpense(members, "USD"))
        assertNull(ExpenseForm("Cena", "10", a, emptySet()).toExpense(members, "USD"))
        assertNull(ExpenseForm("Cena", "", a, setOf(a), splits = mapOf(a to 0L)).toExpense(members, "USD"))
        // Group members come first, in group order, and then anyone no longer in the group.
        assertEquals(listOf(a, c, "gone@x.co"), ExpenseForm(" Cena ", "10", a, setOf("gone@x.co", c, a)).toExpense(members, "USD")!!.splitAmong)
        // Explicit splits override the typed amount: 100 + 200 = 300, and "999" is ignored.
        assertEquals(NewExpense("Cena", 300, b, splits = mapOf(a to 100L, b to 200L)),
            ExpenseForm("Cena", "999", b, setOf(a), splits = mapOf(a to 100L, b to 200L)).toExpense(members, "USD"))
    }

    @Test
    fun editFormOffersAnEqualSplitOnlyWhenItGivesBackTheSameCents() {
        val members = listOf(a, b, c)
        // 300 split equally between a and b gives 150 each, so the form goes back to "3.00" with
        // those two and no explicit splits.
        val equal = expense("1", 300, a, equalSplit(300, listOf(a, b)))
        assertEquals(ExpenseForm("Cena", "3.00", a, setOf(a, b)), editForm(equal, members, "USD"))
        val exact = expense("2", 300, a, mapOf(a to 100L, b to 200L))
        // 100/200 is not an equal split, so the exact cents are kept.
        assertEquals(mapOf(a to 100L, b to 200L), editForm(exact, members, "USD").splits)
        // 12,345 cents show as "123" pesos, which would not give the same amount back.
        val odd = expense("3", 12_345, a, equalSplit(12_345, listOf(a, b)))
        assertEquals(odd.splits, editForm(odd, members, "COP").splits)
    }

    @Test
    fun categoriesAndGroupKindsMatchWordsInTableOrder() {
        assertEquals(Category.Payback, categoryOf("Settle up"))
        assertEquals(Category.Coffee, categoryOf("Café con leche"))
        assertEquals(Category.Drinks, categoryOf("Bar"))
        // "Bar" matches but "Barco" does not, so whole words are matched rather than substrings.
        assertEquals(Category.Other, categoryOf("Barco"))
        assertEquals(Category.Food, categoryOf("Almuerzo"))
        assertEquals(GroupKind.Beach, groupKindOf("Viaje a la playa"))
        assertEquals(GroupKind.Other, groupKindOf("Oficina"))
    }

    @Test
    fun balancesHeroAndSettlementWords() {
        // d's 50 cents is under one peso, so d counts as even in COP.
        val members = listOf(Member(a, 500), Member(b, -300), Member(c, -200), Member("d@x.co", 50))
        val b0 = balances(members, "COP")
        // Rows are b (-300), c (-200), then a (+500); d is listed apart as even.
        assertEquals(listOf(b, c, a), b0.rows.map { it.email })
        assertEquals(listOf("d@x.co"), b0.even.map { it.email })
        // A lone member is JustYou. A group with no expenses is NoExpenses. Owing the single
        // creditor is OweOne. d's 50 cents makes YouEven.
        assertEquals(Hero.JustYou, heroState(listOf(Member(a, 0)), a, "COP", true))
        assertEquals(Hero.NoExpenses, heroState(members, a, "COP", false))
        assertEquals(Hero.OweOne, heroState(listOf(Member(a, -500), Member(b, 500)), a, "COP", true))
        assertEquals(Hero.YouEven, heroState(members, "d@x.co", "COP", true))
        assertEquals("Bo owes you $ 5", heroText(Hero.OwedByOne, "Bo", "$ 5"))
        assertEquals("You owe the group 5 pesos", heroText(Hero.Owe, "", "5 pesos", spoken = true))
        assertEquals("You're even", evenLine(listOf("You")))
        assertEquals("Ana, Bo and Cy are even", evenLine(listOf("Ana", "Bo", "Cy")))
        assertEquals("You owe the group 3 pesos", spokenBalance("You", -300, "COP"))
        // a comes first, followed by n = 1 other row, b.
        assertEquals(listOf(a, b), topRows(members, a, n = 1).map { it.email })
    }

    @Test
    fun undoForAndRenamed() {
        val e = expense("1", 300, a, mapOf(a to 300L))
        val old = e.copy(amount = 100, splits = mapOf(a to 100L))
        // An update with its previous version undoes by putting the old fields back under the same
        // id; without one there is no undo.
        assertEquals(Undo.Put("1", old.toNew()), undoFor(AssistantReply(action = "updated", expense = e, previous = old)))
        assertNull(undoFor(AssistantReply(action = "updated", expense = e)))
        assertEquals(Undo.Delete("1"), undoFor(AssistantReply(action = "created", expense = e)))
        assertEquals(Undo.Post("1", e.toNew()), undoFor(AssistantReply(action = "deleted", expense = e)))
        assertNull(undoFor(AssistantReply(message = "hi")))
        val done = listOf(Done("x", Undo.Delete("1")), Done("y", Undo.Put("2", e.toNew())), Done("z", null))
        // Only the Undo that refers to id 1 is rewritten to 9; the others pass through unchanged,
        // including the null.
        assertEquals(listOf(Done("x", Undo.Delete("9")), done[1], done[2]), renamed(done, "1", "9"))
    }

    @Test
    fun assistantHistoryAndReplyTurns() {
        // Twelve alternating turns, the odd ones true, with turn 12 tied to expense e1, followed
        // by a 600-character turn 13.
        val thread = (1..12).map { ChatTurn(it % 2 == 1, "t$it", if (it == 12) "e1" else null) } + ChatTurn(true, "x".repeat(600))
        val history = historyOf(thread)
        // 13 turns are cut to the last 10, turns 4 to 13.
        assertEquals(10, history.size)
        // Index 8 is turn 12, whose false flag maps to "assistant", with its expense id appended
        // in parentheses.
        assertEquals(Turn("assistant", "t12 (e1)"), history[8])
        // The 600 characters are cut to 500.
        assertEquals(500, history.last().text.length)
        val e = expense("e1", 4_500_000, a, mapOf(a to 4_500_000L), description = "Pizza")
        // 4,500,000 cents is 45,000 pesos.
        assertEquals(ChatTurn(false, "Deleted Pizza $ 45.000", "e1"), replyTurn(AssistantReply(action = "deleted", expense = e), "COP"))
        assertEquals(ChatTurn(false, "Say an amount"), replyTurn(AssistantReply(message = "Say an amount"), "COP"))
        assertNull(replyTurn(AssistantReply(), "COP"))
    }

    @Test
    fun monthsDaysAndDayLabels() {
        // At UTC-5, 03:00Z on Dec 1 is 22:00 on Nov 30.
        val zone = ZoneOffset.ofHours(-5)
        val list = listOf(
            expense("1", 100, a, mapOf(a to 100L), at = "2026-12-01T03:00:00Z"), // Nov 30 in the zone
            expense("2", 200, a, mapOf(a to 200L), description = "Settle up", at = "2026-11-29T12:00:00Z"),
            expense("3", 300, a, mapOf(a to 300L), at = "not a date"),
        )
        val months = months(list, zone)
        // The unparseable date lands under 1970-01.
        assertEquals(listOf(YearMonth.of(2026, 11), YearMonth.of(1970, 1)), months.map { it.month })
        // November totals 100 because the settle-up expense is left out of spending.
        assertEquals(listOf(100L, 300L), months.map { it.total })
        // Days keep the settle-up, and give a null day for the unparseable date.
        assertEquals(listOf(LocalDate.of(2026, 11, 30), LocalDate.of(2026, 11, 29), null), days(list, zone).map { it.first })
        val today = LocalDate.of(2026, 12, 12)
        assertEquals(listOf("Today", "Yesterday", "Dec 1"), listOf(today, today.minusDays(1), LocalDate.of(2026, 12, 1)).map { dayLabel(it, today) })
    }

    @Test
    fun totalsOrderAndGroupLines() {
        val groups = listOf(
            GroupRef("1", "Even", "COP", 50, listOf(Member(a, 50), Member(b, -5000))),
            GroupRef("2", "Unknown"),
            GroupRef("3", "Owes", "USD", -300),
            GroupRef("4", "Big", null, 90_000),
        )
        // The null currency is counted as COP: 50 + 90,000 = 90,050. "Unknown" has no balance to
        // add.
        assertEquals(mapOf("COP" to 90_050L, "USD" to -300L), totals(groups))
        // Big and Owes come before Even, whose 50 cents is under a peso, and Unknown comes last.
        assertEquals(listOf("Big", "Owes", "Even", "Unknown"), groupOrder(groups).map { it.name })
        // Ana is even, but b still owes 5,000 cents, so the line is "You're even" rather than
        // "Settled up".
        assertEquals("You're even", groupLine(groups[0], 50, "COP"))
        assertEquals("Settled up", groupLine(GroupRef("5", "All", members = listOf(Member(a, 0))), 0, "COP"))
        assertEquals("You owe 3.00 USD", groupLine(groups[2], -300, "USD"))
    }

    @Test
    fun summaryTextSkipsQuietGroups() {
        val quiet = SummaryGroup("1", "Quiet", members = listOf(Member(a, 0)), spent = 0, paid = 0, share = 0)
        // Zero spending and a zero balance make a group quiet. With only quiet groups there is no
        // text at all.
        assertNull(summaryText(Summary("2026-12", listOf(quiet)), a))
        val open = SummaryGroup("2", "Open", members = listOf(Member(a, -50_000)), spent = 0, paid = 0, share = 0)
        // Open is kept despite zero spending because Ana owes 50,000 cents, which is 500 pesos.
        assertEquals("Open: $ 0 spent. You paid $ 0, your share was $ 0. You owe $ 500.", summaryText(Summary("2026-12", listOf(quiet, open)), a))
    }
}
