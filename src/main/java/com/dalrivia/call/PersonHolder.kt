/*
 * Fills one list row with an extension's name, location label, number and live status, and hands
 * that extension to the callback when the row is tapped. The status is read from the sets Presence
 * last fetched, so a row is only as current as its most recent bind.
 */
package com.dalrivia.call

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class PersonHolder(view: View) : RecyclerView.ViewHolder(view) {
    fun bind(extension: Extension, onPick: (Extension) -> Unit) {
        itemView.findViewById<TextView>(R.id.ext_name).text = extension.name
        val place = itemView.findViewById<TextView>(R.id.ext_place)
        // App logins win over any place value; otherwise a place such as "12" reads "Room · 12".
        val location = when {
            extension.admin || extension.place.equals("App", ignoreCase = true) -> "App login"
            extension.place == "Key area" -> "Key desk"
            else -> "Room · ${extension.place}"
        }
        place.visibility = View.VISIBLE
        place.text = location
        itemView.findViewById<TextView>(R.id.ext_number).text = extension.number
        val status = itemView.findViewById<TextView>(R.id.ext_status)
        // Busy is tested before online, so a number listed in both sets shows Busy.
        when {
            extension.number in Presence.busy -> {
                status.text = "Busy"
                status.setTextColor(itemView.context.getColor(R.color.brand))
            }
            extension.number in Presence.online -> {
                status.text = "On"
                status.setTextColor(itemView.context.getColor(R.color.call))
            }
            else -> {
                status.text = "Off"
                status.setTextColor(itemView.context.getColor(R.color.muted))
            }
        }
        itemView.setOnClickListener { onPick(extension) }
    }
}
