package com.dalrivia.call

/** The lodge's phone book. The lodge stand-in's lines file has the same numbers. */
object Directory {
    val all = listOf(
        Extension("Reception app", "701", "App", true),
        Extension("Manager app", "702", "App", true),
        Extension("Guides app", "703", "App", true),
        Extension("Reception desk", "201", "Key area", false),
        Extension("Kitchen", "202", "Key area", false),
        Extension("Bar", "203", "Key area", false),
        Extension("Manager's cottage", "401", "Manager's cottage", false),
        Extension("Staff house", "402", "Staff house", false),
        Extension("Guest room 1", "101", "Guest wing", false),
        Extension("Guest room 2", "102", "Guest wing", false),
        Extension("Main gate", "501", "Other line", false),
        Extension("Workshop", "502", "Other line", false),
    )

    /** The lines one signs in to the app as. */
    val admins = all.filter { it.admin }

    fun find(number: String): Extension? = all.firstOrNull { it.number == number }

    /** Guest rooms are the three-digit numbers that start with 1; the app never calls them. */
    fun isGuestRoom(number: String): Boolean = number.length == 3 && number.startsWith("1")
}
