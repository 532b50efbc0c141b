/*
 * Binds a header row's title by casting the row's root view to TextView, so item_header's root
 * must be one.
 */
package com.dalrivia.call

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

internal class BookHeaderHolder(view: View) : RecyclerView.ViewHolder(view) {
    fun bind(title: String) {
        (itemView as TextView).text = title
    }
}
