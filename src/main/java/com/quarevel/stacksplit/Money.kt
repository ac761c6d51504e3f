package com.quarevel.stacksplit

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/**
 * The internal unit for money is an integer number of CENTS.
 */
const val MAX_CENTS = 100_000_000_000L // 1,000,000,000.00

// Non-COP amounts: up to 9 whole digits, then an optional "."/","
// + 1-2 decimals. A missing decimal group matches as an empty string.
private val AMOUNT = Regex("""(\d{1,9})(?:[.,](\d{1,2}))?""")

// COP amounts are whole pesos: plain digits, or groups of three digits
// separated by "." or ",".
private val PESOS = Regex("""\d{1,10}|\d{1,3}(?:[.,]\d{3}){1,3}""")

/**
 * Shows an all-digit amount grouped by thousands ("5000000" as "5.000.000"),
 * mapping cursor offsets around the inserted dots. Any other text is shown
 * unchanged.
 */
val PesosGrouping = VisualTransformation { text ->
    val raw = text.text
    if (raw.isNotEmpty() && raw.all { it.isDigit() }) {
        val shown = raw.reversed().chunked(3).joinToString(".").reversed()
        TransformedText(
            AnnotatedString(shown),
            object : OffsetMapping {
                override fun originalToTransformed(offset: Int): Int {
                    // A dot precedes original index i when the digits from i to the end are a
                    // multiple of three; "5000000" at offset 7 gets 2 dots, giving 9.
                    val dots = (1 until offset).count { (raw.length - it) % 3 == 0 }
                    return offset + dots
                }
                // Each dot shown before the cursor is removed to map back to the raw digits.
                override fun transformedToOriginal(offset: Int): Int =
                    offset - shown.take(offset).count { it == '.' }
            },
        )
    } else {
        TransformedText(text, OffsetMapping.Identity)
    }
}

/** Parse user input into cents, or null when it isn't a valid amount in 1..MAX_CENTS.
 *  COP takes whole pesos, plain ("5000000") or grouped by thousands
 *  ("5.620.000"); other currencies take up to two decimals ("219.75"). */
fun parseCents(input: String, currency: String = ""): Long? {
    val s = input.trim()
    if (currency == "COP") {
        if (!PESOS.matches(s)) return null
        // Separators are dropped, so "5.620.000" gives 562000000 cents; ten digits times 100 still
        // fits in a Long.
        val cents = s.filter(Char::isDigit).toLong() * 100
        return cents.takeIf { it in 1..MAX_CENTS }
    }
    val match = AMOUNT.matchEntire(s) ?: return null
    val (whole, frac) = match.destructured
    // padEnd turns "5" into 50 cents and an empty group into 00, so "219.5" gives 21950.
    val cents = whole.toLong() * 100 + frac.padEnd(2, '0').toLong()
    return cents.takeIf { it in 1..MAX_CENTS }
}

fun formatCents(cents: Long, currency: String): String {
    val abs = kotlin.math.abs(cents)
    val sign = if (cents < 0) "-" else ""
    if (currency == "COP") { // round to whole pesos, grouped by thousands
        // Adding 50 rounds halves up on the magnitude: 149 cents shows as 1 peso, 150 as 2.
        val pesos = (abs + 50) / 100
        return "$sign$ " + pesos.toString().reversed().chunked(3)
            .joinToString(".").reversed()
    }
    // The magnitude is split so that -5 cents prints as "-0.05", not "0.-5".
    return "$sign${abs / 100}.${(abs % 100).toString().padStart(2, '0')} $currency"
}
