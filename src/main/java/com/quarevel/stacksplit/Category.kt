package com.quarevel.stacksplit

/** What an expense was for, read from its description by categoryOf. */
enum class Category { Payback, Coffee, Pizza, Drinks, Food, Transport, Fuel, Groceries, Moto, Bike, Home, Fun, Travel, Gift, Health, Shopping, Other }
