package com.quarevel.stacksplit

/** What the expense form holds: [amount] is the field's text, [splits] set only for exact splits. */
data class ExpenseForm(
    val description: String = "",
    val amount: String = "",
    val payer: String,
    val among: Set<String>,
    val splits: Map<String, Long>? = null,
)
