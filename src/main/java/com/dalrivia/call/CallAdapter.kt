package com.dalrivia.call

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** The Recents list, drawn in the phone book's item_extension rows. */
internal class CallAdapter(
    private val rows: List<RecentRow>,
    private val onPick: (RecentRow) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int = rows.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_extension, parent, false),
        ) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        val view = holder.itemView
        view.findViewById<TextView>(R.id.ext_name).text = row.name
        view.findViewById<TextView>(R.id.ext_place).apply { visibility = View.VISIBLE; text = row.detail }
        view.findViewById<TextView>(R.id.ext_number).text = row.number
        view.findViewById<TextView>(R.id.ext_status).apply {
            text = if (row.missed) "Missed" else ""
            setTextColor(context.getColor(R.color.end))
        }
        view.setOnClickListener { onPick(row) }
    }
}
