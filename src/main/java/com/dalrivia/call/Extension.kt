package com.dalrivia.call

/** One line of the lodge's phone book; admin lines are the app's own logins. */
data class Extension(val name: String, val number: String, val place: String, val admin: Boolean)
