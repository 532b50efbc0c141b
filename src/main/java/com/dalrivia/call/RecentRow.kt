package com.dalrivia.call

/** One row of Recents: dial is the number a tap calls back; missed marks a missed call. */
data class RecentRow(
    val number: String,
    val name: String,
    val detail: String,
    val dial: String,
    val missed: Boolean,
)
