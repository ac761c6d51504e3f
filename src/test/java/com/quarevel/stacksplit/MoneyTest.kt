/*
 * Pins the money text rules: parsing typed amounts into cents, formatting cents for screens, edit
 * fields and speech, and deciding when a balance counts as even. COP is handled as whole pesos
 * grouped by dots. USD and EUR take two decimals, and USD parsing accepts a dot or a comma before
 * them.
 */
package com.quarevel.stacksplit

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MoneyTest {
    @Test
    fun parseCentsTakesWholeGroupedPesosAndTwoDecimalsElsewhere() {
        // 5,620,000 pesos × 100 = 562,000,000 cents.
        assertEquals(562_000_000L, parseCents("5.620.000", "COP"))
        assertEquals(500_000_000L, parseCents(" 5000000 ", "COP"))
        // Pesos take no decimal part, and groups must be three digits.
        assertNull(parseCents("12,5", "COP"))
        assertNull(parseCents("1.23.456", "COP"))
        assertEquals(21_950L, parseCents("219.5", "USD"))
        assertEquals(21_975L, parseCents("219,75", "USD"))
        // Three digits after the separator are not accepted as USD decimals.
        assertNull(parseCents("1.234", "USD"))
        assertNull(parseCents("0", "USD"))
        assertNull(parseCents("0,00", "USD"))
        // The top of the range: a billion pesos equals MAX_CENTS, and one peso more is refused.
        assertEquals(99_999_999_999L, parseCents("999999999.99", "USD"))
        assertEquals(MAX_CENTS, parseCents("1000000000", "COP"))
        assertNull(parseCents("1000000001", "COP"))
    }

    @Test
    fun formatCentsRoundsPesosAndKeepsTheSignOutside() {
        // 1.49 pesos rounds to 1, and 1.50 rounds to 2.
        assertEquals("$ 1", formatCents(149, "COP"))
        assertEquals("$ 2", formatCents(150, "COP"))
        assertEquals("-$ 5.000.000", formatCents(-500_000_000, "COP"))
        assertEquals("-0.05 USD", formatCents(-5, "USD"))
        assertEquals("1234.50 USD", formatCents(123_450, "USD"))
    }

    @Test
    fun inputAndSpokenForms() {
        // 123.45 pesos shows as "123".
        assertEquals("123", centsToInput(12_345, "COP"))
        assertEquals("123.05", centsToInput(12_305, "EUR"))
        // -1.50 pesos is spoken as -2, and exactly one peso is singular.
        assertEquals("-2 pesos", spokenCents(-150, "COP"))
        assertEquals("1 peso", spokenCents(100, "COP"))
        assertEquals("1,500 pesos", spokenCents(150_000, "COP"))
        assertEquals("3.00 USD", spokenCents(300, "USD"))
    }

    @Test
    fun evenIsUnderAPesoOrExactlyZero() {
        // In COP anything under a peso is even; in USD only zero is.
        assertTrue(isEven(-99, "COP"))
        assertFalse(isEven(100, "COP"))
        assertTrue(isEven(0, "USD"))
        assertFalse(isEven(-1, "USD"))
    }
}
