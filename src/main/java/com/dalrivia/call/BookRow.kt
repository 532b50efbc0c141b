package com.dalrivia.call

/** One screen row in the directory — either a group header band or a person. */
sealed class BookRow {
    /**
     * Header rows carry only display text; Person rows carry a whole Extension.
     */
    data class Header(val title: String) : BookRow()
    data class Person(val extension: Extension) : BookRow()
}
