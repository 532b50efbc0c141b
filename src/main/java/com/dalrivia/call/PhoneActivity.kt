/*
 * Runs the main phone screen, which holds a dial pad and a phone book that can be switched
 * between, plus a bar for any active call and a panel that blocks dialling when an update is
 * required. On create, it signs in the saved account if no client exists yet, wires every control
 * and draws the screen once. While resumed, it is the PhoneHub listener and watches Presence, so
 * state changes and presence updates trigger render() or showPeople(). render() reads PhoneHub
 * state and decides which views show. Every way of dialling, whether typed, from a book row or
 * from a recent row, ends in placeCall(), which checks the call is allowed before handing the
 * digits to the client.
 */
package com.dalrivia.call

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton

/**
 * Must be registered as PhoneHub.listener, which onResume does, for onStateChanged to redraw it;
 * onPause removes it again.
 */
class PhoneActivity : AppCompatActivity(), PhoneHub.PhoneListener {

    private lateinit var number: TextView
    private lateinit var status: TextView
    private lateinit var keypad: View
    private lateinit var people: RecyclerView
    private lateinit var bookFilters: View
    private lateinit var search: EditText
    private lateinit var filterRecent: TextView
    private lateinit var filterDesks: TextView
    private lateinit var filterRooms: TextView
    private lateinit var filterAll: TextView
    /**
     * True shows the phone book, search and filter chips; false shows the keypad. The two are
     * never visible together.
     */
    private var showingPeople = true
    /**
     * Holds one of the FILTER_ constants and chooses which book sections, or the recent calls
     * list, the people list shows.
     */
    private var bookFilter = FILTER_DESKS
    /**
     * Holds the last search text so that presence updates and filter changes rebuild the list with
     * the same query.
     */
    private var peopleQuery = ""
    /**
     * Kept as a single stored lambda because Presence.unwatch in onPause must receive the same
     * instance that watch was given in onResume.
     */
    private val presenceListener: () -> Unit = { showPeople(peopleQuery) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_phone)

        number = findViewById(R.id.dial_number)
        status = findViewById(R.id.sign_in_status)
        keypad = findViewById(R.id.keypad)
        people = findViewById(R.id.people)
        bookFilters = findViewById(R.id.book_filters)
        search = findViewById(R.id.people_search)
        filterRecent = findViewById(R.id.filter_recent)
        filterDesks = findViewById(R.id.filter_desks)
        filterRooms = findViewById(R.id.filter_rooms)
        filterAll = findViewById(R.id.filter_all)
        findViewById<TextView>(R.id.app_version).text = "Version ${AppUpdate.versionName(this)}"
        people.layoutManager = LinearLayoutManager(this)

        // If no client is running yet, sign in the saved account.
        val me = PhoneHub.extension ?: savedAccount()
        findViewById<TextView>(R.id.who).text =
            if (me != null) "${me.name}  ·  ${me.number}" else "Kestrel Phone"
        // Connects only when no client exists and an account is known, so returning to this screen
        // while a session runs does not reconnect.
        if (PhoneHub.client == null && me != null) {
            // If no server has been saved, the address given as the default here is used; the same
            // lookup appears again in onResume.
            val server = getSharedPreferences(PhoneSession.PREFS, MODE_PRIVATE)
                .getString("server", "203.0.113.10") ?: "203.0.113.10"
            PhoneSession.connect(this, me.number, server)
        }

        wireKeys()
        findViewById<View>(R.id.backspace).setOnClickListener {
            // Removes the last character and does nothing when the field is already empty.
            val t = number.text?.toString().orEmpty()
            if (t.isNotEmpty()) number.text = t.dropLast(1)
        }
        findViewById<View>(R.id.call_button).setOnClickListener {
            placeCall(number.text?.toString().orEmpty())
        }
        findViewById<View>(R.id.call_bar).setOnClickListener { returnToCall() }
        findViewById<View>(R.id.call_bar_open).setOnClickListener { returnToCall() }
        findViewById<View>(R.id.call_bar_end).setOnClickListener { PhoneHub.client?.hangup() }
        findViewById<MaterialButton>(R.id.show_people).setOnClickListener { togglePeople() }
        findViewById<View>(R.id.open_profile).setOnClickListener {
            startActivity(Intent(this, ProfileActivity::class.java))
        }
        findViewById<View>(R.id.update_install).setOnClickListener {
            AppUpdate.install(this)
        }
        filterRecent.setOnClickListener { setBookFilter(FILTER_RECENT) }
        filterDesks.setOnClickListener { setBookFilter(FILTER_DESKS) }
        filterRooms.setOnClickListener { setBookFilter(FILTER_ROOMS) }
        filterAll.setOnClickListener { setBookFilter(FILTER_ALL) }
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            // Each keystroke rebuilds the list straight away, so the search has no delay.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) =
                showPeople(s?.toString().orEmpty())
            override fun afterTextChanged(s: Editable?) = Unit
        })
        // Sets the toggle label and draws the book, or the keypad, to match the initial
        // showingPeople value before the first list is built.
        applyBookMode()
        showPeople("")

        // Permission prompts are only shown outside a call.
        if (!PhoneHub.inCall()) allowBackground()

        render()
    }

    // Asked once only: exemption from battery optimisation and, on
    // Android 14 and later, permission to use full-screen intents.
    private fun allowBackground() {
        val prefs = getSharedPreferences(PhoneSession.PREFS, MODE_PRIVATE)
        // The flag is written before any screen is opened, so the prompt is never repeated, even
        // if the settings screen fails to open or the user declines.
        if (prefs.getBoolean("asked_battery", false)) return
        prefs.edit().putBoolean("asked_battery", true).apply()

        val pm = getSystemService(PowerManager::class.java)
        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
            try {
                startActivity(Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:$packageName"),
                ))
            } catch (e: Exception) { /* ignored if the settings screen cannot be opened */ }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val nm = getSystemService(NotificationManager::class.java)
            // The full-screen permission keeps its own flag, so it is asked for at most once even
            // though the battery flag above already limits this whole method to one run.
            if (!nm.canUseFullScreenIntent() && !prefs.getBoolean("asked_fullscreen", false)) {
                prefs.edit().putBoolean("asked_fullscreen", true).apply()
                try {
                    startActivity(Intent(
                        Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                        Uri.parse("package:$packageName"),
                    ))
                } catch (e: Exception) { /* ignored if the settings screen cannot be opened */ }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Takes the listener role on every resume, because another screen may have held it while
        // this one was paused.
        PhoneHub.listener = this
        AppUpdate.check(this)
        // refresh the phone book whenever presence changes
        val server = getSharedPreferences(PhoneSession.PREFS, MODE_PRIVATE)
            .getString("server", "203.0.113.10") ?: "203.0.113.10"
        // Presence calls presenceListener on each change, which rebuilds the list with the current
        // query and filter.
        Presence.watch(server, presenceListener)
        render()
    }

    override fun onPause() {
        Presence.unwatch(presenceListener)
        // Clears the listener only if it still points here, so it does not remove a listener that
        // another screen has registered since.
        if (PhoneHub.listener === this) PhoneHub.listener = null
        super.onPause()
    }

    /**
     * PhoneHub calls this on every state change, so the whole screen is redrawn from PhoneHub each
     * time.
     */
    override fun onStateChanged() = render()

    private fun render() {
        val text = PhoneHub.statusText
        status.visibility = if (text.isNotBlank()) View.VISIBLE else View.GONE
        status.text = text

        // A required update blocks the dialling controls outside a call
        val onCall = PhoneHub.inCall()
        // A required update does not hide anything during a call; the block takes effect once the
        // call ends and render runs again.
        val blocked = PhoneHub.updateRequired && !onCall
        findViewById<View>(R.id.update_panel).visibility =
            if (blocked) View.VISIBLE else View.GONE
        if (blocked) {
            findViewById<TextView>(R.id.update_message).text =
                PhoneHub.updateStatus.ifBlank {
                    "A new Kestrel Phone is ready. Install it to keep calling."
                }
            findViewById<TextView>(R.id.update_install).apply {
                this.text = PhoneHub.updateButton.ifBlank { "Install update" }
                isEnabled = !PhoneHub.updateBusy
            }
        }

        val keysVisibility = if (blocked) View.GONE else View.VISIBLE
        number.visibility = keysVisibility
        // The book views show only when nothing is blocked and the book is selected, while the
        // keypad below needs the opposite mode; when blocked, both are hidden.
        bookFilters.visibility = if (blocked || !showingPeople) View.GONE else View.VISIBLE
        search.visibility = if (blocked || !showingPeople) View.GONE else View.VISIBLE
        people.visibility = if (blocked || !showingPeople) View.GONE else View.VISIBLE
        keypad.visibility = if (blocked || showingPeople) View.GONE else View.VISIBLE
        findViewById<View>(R.id.dial_actions).visibility = keysVisibility
        refreshRecentChip()

        val call = findViewById<View>(R.id.call_bar)
        call.visibility = if (onCall) View.VISIBLE else View.GONE
        if (onCall) {
            // When the peer has no name, the bar reads "On a call with a call".
            val peer = PhoneHub.peerName.ifBlank { "a call" }
            findViewById<TextView>(R.id.call_bar_text).text = "On a call with $peer"
            // bring the call screen forward unless the call was minimized
            if (!PhoneHub.callMinimized) returnToCall()
        } else if (showingPeople && bookFilter == FILTER_RECENT) {
            // The Recents list is rebuilt on each redraw outside a call, so new history entries
            // appear without a presence event.
            showCalls(peopleQuery)
        }
    }

    private fun returnToCall() {
        // Clearing the minimized flag before opening the call screen means the next render will
        // bring the call forward again by itself.
        PhoneHub.callMinimized = false
        startActivity(Intent(this, CallActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
    }

    private fun placeCall(raw: String) {
        // Keeps only digits, so "12-3" becomes "123" and an entry made only of * or # becomes
        // empty.
        val target = raw.filter { it.isDigit() }
        // The checks run in order: update, length, guest room, connection phase and then the
        // client call. The first one that fails writes its message to status and stops.
        if (PhoneHub.updateRequired) {
            status.visibility = View.VISIBLE
            status.text = "Install the update before calling."
            return
        }
        // Needs at least two digits, so "7" is rejected and "70" goes on to the guest-room check.
        if (target.length < 2) { status.visibility = View.VISIBLE; status.text = "Enter an extension"; return }
        if (Directory.isGuestRoom(target)) {
            status.visibility = View.VISIBLE
            status.text = "Rooms cannot be called from the app"
            return
        }
        if (PhoneHub.phase != PhoneHub.PHASE_READY) {
            status.visibility = View.VISIBLE
            status.text = PhoneHub.statusText.ifBlank { "Still connecting" }
            return
        }
        // A missing client counts as failure as well, because a null result is not equal to true.
        if (PhoneHub.client?.call(target) != true) {
            status.visibility = View.VISIBLE
            status.text = "The line is not ready yet"
            return
        }
        // The dial field is set to the digits only, which replaces any punctuation the user typed.
        number.text = target
        returnToCall()
    }

    private fun togglePeople() {
        // applyBookMode redraws the screen through render, so the visibility of the views follows
        // at once.
        showingPeople = !showingPeople
        applyBookMode()
    }

    private fun applyBookMode() {
        findViewById<MaterialButton>(R.id.show_people).text =
            if (showingPeople) "Keypad" else "Phone book"
        render()
    }

    private fun setBookFilter(filter: Int) {
        bookFilter = filter
        if (filter == FILTER_RECENT) {
            // opening Recents marks missed calls as seen
            CallHistory.markSeen(this)
            // Stores the newest presence timestamp as the seen mark. If missed calls arrived at
            // 100 and 250, 250 is stored, and only later entries are counted as unseen. An empty
            // list stores 0.
            val newest = Presence.missed.maxOfOrNull { it.at } ?: 0L
            getSharedPreferences(PhoneSession.PREFS, MODE_PRIVATE).edit()
                .putLong("lodge_missed_seen", newest).apply()
        }
        // Highlights exactly one chip; showPeople below then builds the Recents list or the book
        // for the new filter.
        filterRecent.isSelected = filter == FILTER_RECENT
        filterDesks.isSelected = filter == FILTER_DESKS
        filterRooms.isSelected = filter == FILTER_ROOMS
        filterAll.isSelected = filter == FILTER_ALL
        refreshRecentChip()
        showPeople(peopleQuery)
    }

    // the chip counts unseen missed calls from this phone and from presence
    private fun refreshRecentChip() {
        val seen = getSharedPreferences(PhoneSession.PREFS, MODE_PRIVATE)
            .getLong("lodge_missed_seen", 0L)
        // Only entries with the reason "missed" that are newer than the seen mark count, so
        // declined and busy entries never raise the number. This is added to the phone's own
        // unseen missed calls: two and one give the label "Missed 3".
        val lodge = Presence.missed.count { it.at > seen && it.reason == "missed" }
        val missed = CallHistory.unseenMissed(this) + lodge
        filterRecent.text = if (missed > 0) "Missed $missed" else "Recents"
    }

    private fun showPeople(query: String) {
        peopleQuery = query
        refreshRecentChip()
        // Recents ignores the book sections and shows the call list, filtered by the same query.
        if (bookFilter == FILTER_RECENT) {
            showCalls(query)
            return
        }
        filterRecent.isSelected = false
        filterDesks.isSelected = bookFilter == FILTER_DESKS
        filterRooms.isSelected = bookFilter == FILTER_ROOMS
        filterAll.isSelected = bookFilter == FILTER_ALL
        // Name and place are compared in lower case. Numbers are matched as substrings of the
        // query, so "12" matches extensions 112 and 120.
        val q = query.trim().lowercase()
        val mine = PhoneHub.extension?.number
        // admin lines and guest rooms are left out of the landline sections
        val reachable = Directory.all.filter { !it.admin && !Directory.isGuestRoom(it.number) }
        val staff = reachable
            .filter { e ->
                q.isEmpty() || e.name.lowercase().contains(q) ||
                    e.number.contains(q) || e.place.lowercase().contains(q)
            }
            .filter { e ->
                when (bookFilter) {
                    // Desks means the place equals "Key area"; Rooms is every other place, which
                    // includes "Other line".
                    FILTER_DESKS -> e.place == "Key area"
                    FILTER_ROOMS -> e.place != "Key area"
                    else -> true
                }
            }
        val deskRows = staff.filter { it.place == "Key area" }
            .sortedWith(compareBy({ Presence.rank(it.number) }, { it.number.toIntOrNull() ?: 9999 }))
        val roomRows = staff.filter { it.place != "Key area" && it.place != "Other line" }
            .sortedWith(compareBy({ Presence.rank(it.number) }, { it.number.toIntOrNull() ?: 9999 }))
        val otherRows = staff.filter { it.place == "Other line" }
            .sortedWith(compareBy({ Presence.rank(it.number) }, { it.number.toIntOrNull() ?: 9999 }))
        // Admin lines are searched by name and number only, never by place, and the signed-in
        // extension is left out so the user does not see their own line.
        val admins = Directory.admins
            .filter { it.number != mine && (q.isEmpty() || it.name.lowercase().contains(q) || it.number.contains(q)) }
            .sortedWith(compareBy({ Presence.rank(it.number) }, { it.number.toIntOrNull() ?: 9999 }))
        // Each section is added only when it has rows, and its header shows the count, for example
        // "Key desks · 4".
        val rows = mutableListOf<BookRow>()
        // app lines come first, other lines last
        if (admins.isNotEmpty() && bookFilter != FILTER_ROOMS) {
            rows += BookRow.Header("App lines · ${admins.size}")
            rows += admins.map { BookRow.Person(it) }
        }
        if (deskRows.isNotEmpty() && bookFilter != FILTER_ROOMS) {
            rows += BookRow.Header("Key desks · ${deskRows.size}")
            rows += deskRows.map { BookRow.Person(it) }
        }
        if (roomRows.isNotEmpty() && bookFilter != FILTER_DESKS) {
            rows += BookRow.Header("Rooms & cottages · ${roomRows.size}")
            rows += roomRows.map { BookRow.Person(it) }
        }
        if (otherRows.isNotEmpty() && bookFilter != FILTER_DESKS) {
            rows += BookRow.Header("Other lines · ${otherRows.size}")
            rows += otherRows.map { BookRow.Person(it) }
        }
        // A new adapter is created on every rebuild. Tapping a row fills the dial field and calls
        // straight away through the same checks as the call button.
        people.adapter = BookAdapter(rows) { ext ->
            number.text = ext.number
            placeCall(ext.number)
        }
    }

    // Missed calls reported by presence, followed by this phone's call history.
    private fun showCalls(query: String) {
        val q = query.trim().lowercase()
        val rows = mutableListOf<RecentRow>()
        // Presence.missed can hold declined and busy entries too, and each one is labelled by its
        // reason.
        for (m in Presence.missed) {
            val target = Directory.find(m.callee)
            val caller = Directory.find(m.caller)
            val who = target?.name ?: "Extension ${m.callee}"
            val from = if (caller != null) "${caller.number} ${caller.name}" else m.caller
            val kind = when (m.reason) { "declined" -> "Declined"; "busy" -> "Busy"; else -> "Missed" }
            // The timestamp is multiplied by 1000 because it is kept in seconds, while the clock
            // formatting is given milliseconds.
            val detail = "$kind from $from, ${CallHistory.clock(m.at * 1000)}"
            // A row is kept if the query appears in the name, the callee number, the caller text
            // or the detail line, so a search can match a time or a word such as "busy".
            if (q.isNotEmpty() && !who.lowercase().contains(q) && !m.callee.contains(q)
                && !from.lowercase().contains(q) && !detail.lowercase().contains(q)) continue
            // The last value marks only real missed calls, so declined and busy rows are flagged
            // differently.
            rows += RecentRow(m.callee, who, detail, m.caller, m.reason == "missed")
        }
        // These rows always follow the presence rows, because the two lists are simply joined
        // without sorting.
        for (call in CallHistory.list(this)) {
            val detail = "This phone, ${CallHistory.label(call)}"
            if (q.isNotEmpty() && !call.name.lowercase().contains(q) && !call.number.contains(q)
                && !detail.lowercase().contains(q)) continue
            rows += RecentRow(call.number, call.name, detail, call.number, call.kind == "missed")
        }
        // Tapping a row dials row.dial, which is the caller for presence entries and the number
        // for the phone's own history.
        people.adapter = CallAdapter(rows) { row ->
            number.text = row.dial
            placeCall(row.dial)
        }
    }

    private fun wireKeys() {
        val digits = mapOf(
            R.id.key1 to "1", R.id.key2 to "2", R.id.key3 to "3",
            R.id.key4 to "4", R.id.key5 to "5", R.id.key6 to "6",
            R.id.key7 to "7", R.id.key8 to "8", R.id.key9 to "9",
            R.id.keystar to "*", R.id.key0 to "0", R.id.keyhash to "#",
        )
        for ((id, d) in digits) {
            findViewById<View>(id).setOnClickListener {
                // Only digit keys change the field; the * and # keys are wired but append nothing.
                if (d.all { c -> c.isDigit() }) number.append(d)
            }
        }
    }

    private fun savedAccount(): Extension? {
        val prefs = getSharedPreferences(PhoneSession.PREFS, MODE_PRIVATE)
        // Returns null when no extension has been saved, and also when the saved one is not in
        // Directory.
        return Directory.find(prefs.getString("ext", null) ?: return null)
    }

    /**
     * The filter codes live only in memory and reset to FILTER_DESKS whenever the activity is
     * created again.
     */
    companion object {
        private const val FILTER_DESKS = 0
        private const val FILTER_ROOMS = 1
        private const val FILTER_ALL = 2
        private const val FILTER_RECENT = 3
    }
}
