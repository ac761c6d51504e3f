package com.quarevel.stacksplit

import java.text.Normalizer
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs

/**
 * App-layer policies. Everything here decides *what* something means; none of it touches the network,
 * the screen, or the store.
 */

const val EXPENSE_PAGE = 100

/** The amount field's text for a cent value: rounded whole pesos for COP, two decimals otherwise. */
fun centsToInput(cents: Long, currency: String): String = when (currency) {
    "COP" -> ((cents + 50) / 100).toString()
    else -> (cents / 100).toString() + "." + (cents % 100).toString().padStart(2, '0')
}

/** Turns the assistant's parsed request into a form. Unset splits mean an even split among everyone. */
fun draftForm(draft: NewExpense, members: List<String>, currency: String): ExpenseForm =
    ExpenseForm(
        description = draft.description,
        amount = centsToInput(draft.amount, currency),
        payer = draft.paidBy,
        among = draft.splitAmong?.toSet() ?: draft.splits?.keys ?: members.toSet(),
        splits = draft.splits,
    )

/**
 * Everything the form holds, ready to send: explicit splits win, otherwise an equal split among
 * the included members, in group order.
 */
fun ExpenseForm.toExpense(
    members: List<String>,
    currency: String,
): NewExpense? {
    if (description.isBlank()) return null
    // Explicit splits decide the total and ignore the amount field. Their sum must be positive for
    // the expense to be sent.
    splits?.let { s ->
        val copy = NewExpense(
            description = description.trim(),
            amount = s.values.sum(),
            paidBy = payer,
            splits = s,
        )
        // The return leaves toExpense, so the equal-split path below runs only when splits is
        // null.
        return if (copy.amount > 0) copy else null
    }
    val cents = parseCents(amount, currency) ?: return null
    // Group members come first in group order, so the leftover cents go to the same people every
    // time. Emails ticked in the form but no longer in the group still get a share, at the end.
    val order = members.filter { it in among } + among.filter { it !in members }
    if (order.isEmpty()) return null
    return NewExpense(
        description = description.trim(),
        amount = cents,
        paidBy = payer,
        splitAmong = order,
    )
}

/**
 * The fixed summary prompt: one plain-text block per group that has spending or an open balance
 * for the caller, in the server's order. Null when there is nothing to say.
 */
fun summaryText(
    summary: Summary,
    me: String,
): String? {
    val rows = summary.groups.map { group ->
        group to (group.members.find { it.email == me }?.net ?: 0L)
    }.filterNot { (group, net) -> group.spent == 0L && isEven(net, group.currency) }
    if (rows.isEmpty()) return null
    return rows.joinToString("\n\n") { (group, net) ->
        val currency = group.currency
        buildString {
            append(group.name)
            append(": ").append(formatCents(group.spent, currency)).append(" spent. ")
            append("You paid ").append(formatCents(group.paid, currency))
            append(", your share was ").append(formatCents(group.share, currency))
            append(". ").append(youText(net, currency)).append('.')
        }
    }
}

/** A member's name, or the email when there is no such member or no name. */
fun displayName(
    email: String,
    members: List<Member>,
): String = members.find { it.email == email }?.name ?: email

/** The writable copy of an expense: what an edit or a delete's undo sends back. */
fun Expense.toNew(): NewExpense =
    NewExpense(description, amount, paidBy, splits = splits)

/** Points undo entries at a row's new id after it changed from `from` to `to`. */
fun renamed(
    done: List<Done>,
    from: String,
    to: String,
): List<Done> = done.map { item ->
    val undo = when (val u = item.undo) {
        is Undo.Delete -> if (u.id == from) u.copy(to) else u
        is Undo.Put -> if (u.id == from) u.copy(to) else u
        is Undo.Post -> if (u.id == from) u.copy(to) else u
        // Entries without an undo pass through unchanged.
        null -> null
    }
    item.copy(undo = undo)
}

fun undoFor(reply: AssistantReply): Undo? {
    val e = reply.expense ?: return null
    // An update can only be undone when the reply carries the previous version. Any other action
    // gives no undo.
    return when (reply.action) {
        "updated" -> reply.previous?.let { Undo.Put(e.id, it.toNew()) }
        "created" -> Undo.Delete(e.id)
        "deleted" -> Undo.Post(e.id, e.toNew())
        else -> null
    }
}

/** Splits the amount evenly; the leftover cents go one each to the first emails. */
fun equalSplit(
    amount: Long,
    emails: List<String>,
): Map<String, Long> = emails.withIndex().associate { (i, email) ->
    email to amount / emails.size + if (i < amount % emails.size) 1 else 0
}

/** A form for editing an expense: an equal split shows as members to tick, anything else keeps its splits. */
fun editForm(
    e: Expense,
    members: List<String>,
    currency: String,
): ExpenseForm {
    // The members are taken in group order because equalSplit gives the remainder to the first
    // emails.
    val among = members.filter { it in e.splits }
    val amount = centsToInput(e.amount, currency)
    // An equal split is only offered when re-reading the shown amount gives back the exact cents.
    // For COP the field holds whole pesos, so 12,345 cents shows as "123", which would not
    // reproduce the amount, and such an expense keeps its explicit splits.
    val equal = among.size == e.splits.size && among.isNotEmpty() &&
        parseCents(amount, currency) == e.amount &&
        equalSplit(e.amount, among) == e.splits
    return if (equal) {
        ExpenseForm(
            description = e.description,
            amount = amount,
            payer = e.paidBy,
            among = among.toSet(),
        )
    } else {
        draftForm(e.toNew(), members, currency)
    }
}

fun splitText(
    splits: Map<String, Long>,
    currency: String,
    who: (String) -> String,
): String = splits.entries.joinToString(", ") { (email, cents) ->
    "${who(email)} ${formatCents(cents, currency)}"
}

/** One line per field that differs between the two versions of an expense. */
fun changes(
    old: Expense,
    new: Expense,
    currency: String,
    who: (String) -> String,
): List<String> = listOfNotNull(
    "Description: ${old.description} \u2192 ${new.description}".takeIf { old.description != new.description },
    "Amount: ${formatCents(old.amount, currency)} \u2192 ${formatCents(new.amount, currency)}".takeIf { old.amount != new.amount },
    "Paid by: ${who(old.paidBy)} \u2192 ${who(new.paidBy)}".takeIf { old.paidBy != new.paidBy },
    "Split: ${splitText(old.splits, currency, who)} \u2192 ${splitText(new.splits, currency, who)}".takeIf { old.splits != new.splits },
)

/** How much the expense moves the caller's balance: what they paid minus their share. */
fun impact(
    e: Expense,
    me: String,
): Long = (if (e.paidBy == me) e.amount else 0L) - (e.splits[me] ?: 0L)

fun involved(
    e: Expense,
    me: String,
): Boolean = e.paidBy == me || me in e.splits

/**
 * Order matters, since firstMatch returns the first category whose words hit.
 */
private val CATEGORY_WORDS = listOf(
    Category.Payback to listOf("settle up"),
    Category.Coffee to listOf("cafe", "tinto", "coffee", "capuchino", "cappuccino", "latte", "espresso", "starbucks", "juan valdez"),
    Category.Pizza to listOf("pizza"),
    Category.Drinks to listOf("cerveza", "pola", "beer", "birra", "guaro", "aguardiente", "ron", "trago", "drink", "vino", "wine", "coctel", "cocktail", "bar"),
    Category.Food to listOf("almuer", "cena", "comida", "desayun", "lunch", "dinner", "breakfast", "brunch", "food", "restaura", "hamburgues", "burger", "sushi", "arepa", "empanada", "mazorcada", "asado", "pollo", "bandeja", "taco", "onces", "postre", "helado"),
    Category.Transport to listOf("uber", "taxi", "didi", "cabify", "indriver", "bus", "transmilenio", "metro", "peaje", "parqueadero", "parking"),
    Category.Fuel to listOf("gasolina", "tanque", "fuel", "gas"),
    Category.Groceries to listOf("mercado", "super", "groceries", "exito", "carulla", "jumbo", "olimpica", "d1", "ara"),
    Category.Moto to listOf("rodad"),
    Category.Bike to listOf("bici", "bike", "cicla", "ciclis"),
    Category.Home to listOf("arriendo", "rent", "servicios", "internet", "casa", "home"),
    Category.Fun to listOf("cine", "movie", "netflix", "spotify", "concierto", "concert", "boleta", "ticket", "fiesta", "party", "bolos", "tejo"),
    Category.Travel to listOf("viaje", "vuelo", "flight", "hotel", "airbnb", "hostal", "trip", "paseo"),
    Category.Gift to listOf("regalo", "gift", "cumple", "birthday"),
    Category.Health to listOf("farmacia", "drogueria", "medicina", "doctor", "pharmacy"),
    Category.Shopping to listOf("ropa", "compras", "shopping", "tienda"),
)

/**
 * Order matters here too: a name matching Beach and Travel is Beach.
 */
private val GROUP_WORDS = listOf(
    GroupKind.Beach to listOf("playa", "beach", "mar", "costa", "caribe", "isla", "island"),
    GroupKind.Travel to listOf("viaje", "trip", "travel", "europ", "semana santa", "vacacion", "vacation", "holiday", "paseo", "tour", "vuelo"),
    GroupKind.Moto to listOf("moto", "motero", "rodad", "biker", "rider", "enduro", "rally"),
    GroupKind.Car to listOf("auto", "carro", "car", "calima", "roadtrip"),
    GroupKind.Home to listOf("casa", "apto", "apartamento", "home", "house", "hogar", "roomies", "piso", "flat"),
    GroupKind.Bike to listOf("bici", "bike", "cicla", "ciclis", "cycling"),
    GroupKind.Coffee to listOf("cafe", "coffee", "tinto"),
    GroupKind.Food to listOf("comida", "food", "almuer", "cena", "lunch", "dinner", "pizza", "asado", "brunch"),
)

/**
 * The first entry with a matching keyword, ignoring case and accents. Phrases match anywhere,
 * short words must match a whole word, longer ones a word's start.
 */
private fun <T> firstMatch(
    text: String,
    table: List<Pair<T, List<String>>>,
): T? {
    val plain = Normalizer.normalize(text.lowercase(Locale.ROOT), Normalizer.Form.NFD)
        .replace(Regex("\\p{Mn}"), "")
    val words = plain.split(Regex("[^a-z0-9]+")).filter { it.isNotEmpty() }
    // Table order is priority: the first category with any hit wins. That is why Payback and
    // Coffee come before Drinks and Food.
    return table.firstOrNull { (_, needles) ->
        needles.any { needle ->
            if (' ' in needle) {
                // A phrase with a space cannot match a single split word, so it is searched in the
                // whole normalized text.
                plain.contains(needle)
            } else if (needle.length < 4) {
                // Short needles such as "bar", "gas" and "d1" must equal a whole word, so "barco"
                // is not Drinks. Longer needles match a word's start, so "almuerzo" hits "almuer".
                words.any { it == needle }
            } else {
                words.any { it.startsWith(needle) }
            }
        }
    }?.first
}

fun categoryOf(description: String): Category = firstMatch(description, CATEGORY_WORDS) ?: Category.Other

fun groupKindOf(name: String): GroupKind = firstMatch(name, GROUP_WORDS) ?: GroupKind.Other

/** Net balances summed per currency; a group without a currency counts as COP. */
fun totals(groups: List<GroupRef>): Map<String, Long> {
    val sums = LinkedHashMap<String, Long>()
    for (g in groups) {
        val net = g.net ?: continue
        // Groups with an unknown net are skipped rather than counted as zero.
        sums.merge(g.currency ?: "COP", net, Long::plus)
    }
    return sums
}

/** The last ten turns, each cut to 500 characters. */
fun historyOf(thread: List<ChatTurn>): List<Turn> =
    thread.takeLast(10).map { turn ->
        val who = if (turn.fromUser) "user" else "assistant"
        // The expense id is appended before the 500-character cut, so a long text can lose its
        // marker.
        val marker = turn.expenseId?.let { " ($it)" } ?: ""
        Turn(who, (turn.text + marker).take(500))
    }

/** The line a reply leaves in the thread; null when there is nothing to show. */
fun replyTurn(reply: AssistantReply, currency: String): ChatTurn? {
    // A reply with no expense becomes plain text, or nothing when there is no message either.
    val e = reply.expense ?: return reply.message?.let { ChatTurn(fromUser = false, text = it) }
    val verb = when (reply.action) {
        "created" -> "Created"
        "updated" -> "Updated"
        else -> "Deleted"
    }
    return ChatTurn(
        fromUser = false,
        text = "$verb ${e.description} ${formatCents(e.amount, currency)}",
        expenseId = e.id,
    )
}

fun days(
    expenses: List<Expense>,
    zone: ZoneId,
): List<Pair<LocalDate?, List<Expense>>> =
    expenses.groupBy { localDate(it.createdAt, zone) }.toList()

fun dayLabel(
    day: LocalDate,
    today: LocalDate,
): String = when (day) {
    today -> "Today"
    today.minusDays(1) -> "Yesterday"
    else -> day.format(DateTimeFormatter.ofPattern("MMM d", Locale.ENGLISH))
}

fun localDate(
    iso: String,
    zone: ZoneId,
): LocalDate? = runCatching { Instant.parse(iso).atZone(zone).toLocalDate() }.getOrNull()

/**
 * Expenses grouped by calendar month in the given zone. Settle-ups don't count toward a month's
 * spending, and rows without a readable date fall in January 1970.
 */
fun months(
    expenses: List<Expense>,
    zone: ZoneId,
): List<Month> {
    // Insertion order keeps months in the order their first expense appears in the input.
    val byMonth = linkedMapOf<YearMonth, MutableList<Expense>>()
    for (e in expenses) {
        val day = localDate(e.createdAt, zone)
        // Rows whose date cannot be parsed are grouped under January 1970 so they still appear.
        val month = day?.let { YearMonth.from(it) } ?: YearMonth.of(1970, 1)
        byMonth.getOrPut(month) { mutableListOf() }.add(e)
    }
    // Settle-ups are detected from the description's keywords, so a description containing "settle
    // up" is left out of the month's total.
    return byMonth.map { (month, monthExpenses) ->
        Month(
            month,
            monthExpenses.filter { categoryOf(it.description) != Category.Payback }.sumOf { it.amount },
            monthExpenses,
        )
    }
}

/** Less than one peso for COP, or less than one cent otherwise, counts as even. */
fun isEven(
    net: Long,
    currency: String,
): Boolean {
    // For COP, anything under 100 cents (one peso) is even; other currencies must be exactly zero.
    val lastPlace = if (currency == "COP") 100L else 1L
    return abs(net) < lastPlace
}

/** An amount as it is read aloud: COP rounds to whole pesos and names the unit, others use the written form. */
fun spokenCents(
    cents: Long,
    currency: String,
): String {
    if (currency != "COP") return formatCents(cents, currency)
    // Rounding uses the magnitude and the sign is re-added, so -150 cents reads "-2 pesos",
    // symmetric with 150.
    val pesos = (abs(cents) + 50) / 100
    val digits = String.format(Locale.US, "%,d", pesos)
    return "${if (cents < 0) "-" else ""}$digits ${if (pesos == 1L) "peso" else "pesos"}"
}

/** The caller's position in words: what they owe, what they get back, or that they are settled. */
fun youText(
    net: Long,
    currency: String,
): String = when {
    isEven(net, currency) -> "Settled up"
    net < 0 -> "You owe ${formatCents(abs(net), currency)}"
    else -> "You get back ${formatCents(net, currency)}"
}

/** A member's balance toward the group, as it is read aloud. */
fun spokenBalance(
    name: String,
    net: Long,
    currency: String,
): String {
    val amount = spokenCents(abs(net), currency)
    val you = name == "You"
    return when {
        net < 0 -> "$name ${if (you) "owe" else "owes"} the group $amount"
        else -> "$name ${if (you) "get" else "gets"} back $amount from the group"
    }
}

/**
 * A group's line for the caller: "You're even" when the caller is even while someone else in the
 * group still has an open balance, otherwise the caller's balance in words.
 */
fun groupLine(
    g: GroupRef,
    net: Long,
    currency: String,
): String {
    // "You're even" is used only while someone else is still open. When the whole group is
    // settled, youText gives "Settled up".
    if (isEven(net, currency) &&
        g.members.orEmpty().any { !isEven(it.net, currency) }
    ) {
        return "You're even"
    }
    return youText(net, currency)
}

/** Groups with the largest open balance first; even or unknown balances last. */
fun groupOrder(groups: List<GroupRef>): List<GroupRef> = groups.sortedWith { a, b ->
    val aAbs = a.net?.let { n -> if (isEven(n, a.currency ?: "COP")) -1L else abs(n) } ?: -1L
    val bAbs = b.net?.let { n -> if (isEven(n, b.currency ?: "COP")) -1L else abs(n) } ?: -1L
    compareValues(bAbs, aAbs)
}

/**
 * Which message a group's homepage shows: alone, no expenses yet, all settled, or the caller's
 * balance, toward the one other member in a two-member group.
 */
fun heroState(
    members: List<Member>,
    me: String,
    currency: String,
    hasExpenses: Boolean,
): Hero {
    val net = members.find { it.email == me }?.net ?: 0L
    return when {
        // Checks run in priority order: being alone beats having no expenses, which beats everyone
        // being settled.
        members.size <= 1 -> Hero.JustYou
        !hasExpenses -> Hero.NoExpenses
        members.all { isEven(it.net, currency) } -> Hero.AllSettled
        // In a two-member group with an open balance the caller is shown against the other member.
        // A net of exactly zero here means the other member is the one who is uneven, and it is
        // shown as OwedByOne.
        members.size == 2 -> if (net < 0) Hero.OweOne else Hero.OwedByOne
        isEven(net, currency) -> Hero.YouEven
        net < 0 -> Hero.Owe
        else -> Hero.GetBack
    }
}

/** The hero's words. `other` is the other member's name in a two-member group; `spoken` names the group. */
fun heroText(
    state: Hero,
    other: String,
    amount: String,
    spoken: Boolean = false,
): String = when (state) {
    Hero.JustYou -> "Just you here"
    Hero.NoExpenses -> "No expenses yet"
    Hero.AllSettled -> "All settled up"
    Hero.YouEven -> "You're even"
    Hero.Owe -> if (spoken) "You owe the group $amount" else "You owe $amount"
    Hero.GetBack -> if (spoken) "You get back $amount from the group" else "You get back $amount"
    Hero.OweOne -> "You owe $other $amount"
    Hero.OwedByOne -> "$other owes you $amount"
}

/** Members with open balances, debtors before creditors and each by ascending net; even members apart. */
fun balances(
    members: List<Member>,
    currency: String,
): Balances {
    val (even, open) = members.partition { isEven(it.net, currency) }
    return Balances(
        open.filter { it.net < 0 }.sortedBy { it.net } + open.filter { it.net > 0 }.sortedBy { it.net },
        even,
    )
}

/** The caller plus the `n` other members with the largest balances, in their original order. */
fun topRows(
    rows: List<Member>,
    me: String,
    n: Int = 4,
): List<Member> {
    // The set holds Member values, so a row equal to a chosen one is kept too. Filtering rows
    // keeps the original order.
    val top = rows.filter { it.email != me }.sortedWith { a, b -> compareValues(abs(b.net), abs(a.net)) }.take(n).toSet()
    return rows.filter { it.email == me || it in top }
}

/** Names of members at an even balance, as one sentence. */
fun evenLine(names: List<String>): String = when (names.size) {
    0 -> ""
    // "You" takes "You're" rather than "is".
    1 -> if (names[0] == "You") "You're even" else "${names[0]} is even"
    else -> "${names.dropLast(1).joinToString(", ")} and ${names.last()} are even"
}

/** What a member paid in total and their total share, across the given expenses. */
fun paidAndShare(
    expenses: List<Expense>,
    email: String,
): Pair<Long, Long> {
    val paid = expenses.sumOf { if (it.paidBy == email) it.amount else 0L }
    val share = expenses.sumOf { it.splits[email] ?: 0L }
    return paid to share
}

fun initials(name: String): String {
    // Only the part before '@' is used, so an email shown as a name still gives initials. At most
    // two parts are kept.
    val parts = name.substringBefore('@').split(' ', '.', '_', '-').filter { it.isNotBlank() }.take(2)
    return parts.joinToString("") { it.take(1).uppercase(Locale.ROOT) }.ifEmpty { "?" }
}

/** The avatar palette, as hues in degrees. */
val HUES = floatArrayOf(228f, 48f, 144f, 324f, 260f, 80f, 196f, 356f, 292f, 112f)

/**
 * hashCode may be negative, so the remainder is shifted up by 360 and reduced again to land in
 * 0..359, e.g. -370 gives -10, then 350.
 */
fun hueOf(id: String): Float = (((id.hashCode() % 360) + 360) % 360).toFloat()

/**
 * A member's avatar hue: the palette slot of their position among the group's emails in sorted
 * order, or a hashed slot for an email that isn't a member.
 */
fun hueOf(
    email: String,
    members: List<Member>,
): Float {
    // The slot depends on the sorted emails rather than the list order, so a member keeps the same
    // colour however the list is ordered, until someone joins or leaves and shifts the sorted
    // positions.
    val slot = members.map { it.email }.sorted().indexOf(email)
    // The hashed fallback is folded into the palette range in two steps because hashCode can be
    // negative and Kotlin's % keeps the sign.
    return if (slot >= 0) HUES[slot % HUES.size] else HUES[((email.hashCode() % HUES.size) + HUES.size) % HUES.size]
}

/** Ids of expenses in `list` that are new or differ from their version in `old`. */
fun changedIds(
    old: List<Expense>,
    list: List<Expense>,
): Set<String> {
    val before = old.associateBy { it.id }
    return list.filter { before[it.id] != it }.mapTo(LinkedHashSet()) { it.id }
}
