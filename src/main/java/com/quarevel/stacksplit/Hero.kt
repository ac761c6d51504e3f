/*
 * Declares eight plain enum constants, in listed order, with no fields or methods.
 */
package com.quarevel.stacksplit

enum class Hero { JustYou, NoExpenses, AllSettled, OweOne, OwedByOne, YouEven, Owe, GetBack }
