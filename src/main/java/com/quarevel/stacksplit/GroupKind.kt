/*
 * Enumerates nine fixed kinds, from Beach to Other, with no extra data.
 */
package com.quarevel.stacksplit

enum class GroupKind { Beach, Travel, Moto, Car, Home, Bike, Coffee, Food, Other }
