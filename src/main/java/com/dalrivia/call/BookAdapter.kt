/*
 * Shows BookRow items in a RecyclerView with two view types: Header rows bind their title through
 * BookHeaderHolder, and Person rows bind their Extension through PersonHolder, which also gets
 * onPick for taps.
 */
package com.dalrivia.call

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

internal class BookAdapter(
    private val rows: List<BookRow>,
    private val onPick: (Extension) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Type 0 marks headers and 1 every other row; onCreateViewHolder picks the holder by this
     * value, so the casts in onBindViewHolder hold only while the two agree.
     */
    override fun getItemViewType(position: Int): Int =
        if (rows[position] is BookRow.Header) 0 else 1

    override fun getItemCount(): Int = rows.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == 0) BookHeaderHolder(inflater.inflate(R.layout.item_header, parent, false))
        else PersonHolder(inflater.inflate(R.layout.item_extension, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val row = rows[position]) {
            is BookRow.Header -> (holder as BookHeaderHolder).bind(row.title)
            is BookRow.Person -> (holder as PersonHolder).bind(row.extension, onPick)
        }
    }
}
