/*
 * Tests the phone screen's book, keypad, recents and history, and the profile and password
 * screens, with no network peers. phone() saves a sign-in and sets PhoneHub.extension before
 * launching, and tests then set Presence and CallHistory directly. rows() turns each bound row
 * into one string: a header as its title, a line as its non-empty texts joined by " | ", with
 * clock times masked as hh:mm so results do not depend on when the test runs.
 */
package com.dalrivia.call

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhoneScreensTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @After fun tearDown() = Host.reset()

    private fun click(screen: Activity, id: Int) = screen.findViewById<View>(id).performClick()
    private fun text(screen: Activity, id: Int) = screen.findViewById<TextView>(id).text.toString()

    /** The list's rows, each bound as the list binds it. */
    private fun views(list: RecyclerView): List<View> {
        val adapter = list.adapter!!
        // Each row is created and bound by position, as the list would, without laying out the
        // RecyclerView.
        return (0 until adapter.itemCount).map { i ->
            adapter.createViewHolder(list, adapter.getItemViewType(i)).also { adapter.bindViewHolder(it, i) }.itemView
        }
    }

    /** Each row as a user reads it: a header's title, or the texts of a line; times read hh:mm. */
    private fun rows(screen: Activity) = views(screen.findViewById(R.id.people)).map { row ->
        if (row is TextView) row.text.toString()
        else listOf(R.id.ext_name, R.id.ext_place, R.id.ext_number, R.id.ext_status)
            .map { row.findViewById<TextView>(it).text.toString() }.filter { it.isNotEmpty() }
            .joinToString(" | ").replace(Regex("\\b\\d\\d:\\d\\d\\b"), "hh:mm")
    }

    private fun phone(ext: String): Activity {
        Host.signIn(ext)
        PhoneHub.extension = Directory.find(ext)
        return Host.launch(PhoneActivity::class.java)
    }

    @Test
    fun phoneBook() {
        val phone = phone("701")
        Presence.online = setOf("202", "703", "402")
        Presence.busy = setOf("203")
        click(phone, R.id.filter_desks)
        assertEquals(listOf(
            "App lines · 2", "Guides app | App login | 703 | On", "Manager app | App login | 702 | Off",
            "Key desks · 3", "Bar | Key desk | 203 | Busy", "Kitchen | Key desk | 202 | On",
            "Reception desk | Key desk | 201 | Off",
        ), rows(phone))
        click(phone, R.id.filter_rooms)
        assertEquals(listOf(
            "Rooms & cottages · 2", "Staff house | Room · Staff house | 402 | On",
            "Manager's cottage | Room · Manager's cottage | 401 | Off",
            "Other lines · 2", "Main gate | Room · Other line | 501 | Off", "Workshop | Room · Other line | 502 | Off",
        ), rows(phone))
        click(phone, R.id.filter_all)
        // The All filter shows every group; headers are the rows with "·" and no " | ".
        assertEquals(listOf("App lines · 2", "Key desks · 3", "Rooms & cottages · 2", "Other lines · 2"),
            rows(phone).filter { "·" in it && "|" !in it })

        val search = phone.findViewById<EditText>(R.id.people_search)
        fun found(q: String): List<String> {
            search.setText(q)
            // The third field of a line row is its number.
            return rows(phone).filter { "|" in it }.map { it.split(" | ")[2] }
        }
        // A name, a number prefix ("50" finds 501 and 502) and mixed-case words all match; text
        // that matches nothing leaves no line rows.
        assertEquals(listOf("201"), found("reception"))
        assertEquals(listOf("501", "502"), found("50"))
        assertEquals(listOf("203", "202", "201"), found("key AREA"))
        assertEquals(emptyList<String>(), found("guest"))
    }

    @Test
    fun placeCallRefusals() {
        val phone = phone("701")
        // Indexed by digit, so keys[c - '0'] is the key for that character.
        val keys = listOf(R.id.key0, R.id.key1, R.id.key2, R.id.key3, R.id.key4, R.id.key5, R.id.key6, R.id.key7, R.id.key8, R.id.key9)
        fun call(number: String): String {
            // Clears the dial field with backspace before typing the new number.
            while (text(phone, R.id.dial_number).isNotEmpty()) click(phone, R.id.backspace)
            number.forEach { click(phone, keys[it - '0']) }
            click(phone, R.id.call_button)
            return text(phone, R.id.sign_in_status)
        }
        click(phone, R.id.show_people)
        // After show_people is clicked, the keypad must be visible.
        assertEquals(View.VISIBLE, phone.findViewById<View>(R.id.keypad).visibility)
        assertEquals("Enter an extension", call("7"))
        // Room numbers are refused before any connection state is checked.
        assertEquals("Rooms cannot be called from the app", call("101"))
        PhoneHub.statusText = "Connecting Reception app."
        // While the phase is idle, the refusal repeats PhoneHub.statusText.
        assertEquals("Connecting Reception app.", call("202"))
        PhoneHub.phase = PhoneHub.PHASE_READY
        assertEquals("The line is not ready yet", call("202"))
    }

    @Test
    fun recents() {
        CallHistory.add(app, "202", "Kitchen", "out", 65)
        CallHistory.add(app, "203", "Bar", "missed", 0)
        val phone = phone("701")
        // One missed call from presence, on top of the local missed call.
        Presence.missed = listOf(Presence.Missed("701", "201", 1_700_000_000, "missed"))
        click(phone, R.id.filter_all)
        // The badge counts both missed calls, the local one and the one from presence.
        assertEquals("Missed 2", text(phone, R.id.filter_recent))

        click(phone, R.id.filter_recent)
        assertEquals("Recents", text(phone, R.id.filter_recent))
        // The presence entry is listed first, then local history newest first; the 65 s outgoing
        // call reads 1:05, and that row has no status part.
        assertEquals(listOf(
            "Reception app | Missed from 201 Reception desk, hh:mm | 701 | Missed",
            "Bar | This phone, Missed, hh:mm | 203 | Missed",
            "Kitchen | This phone, Outgoing 1:05, hh:mm | 202",
        ), rows(phone))
        // A tap calls back the caller.
        views(phone.findViewById(R.id.people))[0].performClick()
        assertEquals("201", text(phone, R.id.dial_number))
    }

    @Test
    fun historyKeepsTheNewestFifty() {
        // Adding 51 calls keeps 50, newest first: "50" heads the list, "1" ends it and "0" is
        // gone.
        repeat(51) { CallHistory.add(app, "$it", "Line $it", "out", 0) }
        val calls = CallHistory.list(app)
        assertEquals(listOf(50, "50", "1"), listOf(calls.size, calls.first().number, calls.last().number))
    }

    @Test
    fun signOutFromProfile() {
        Host.signIn("702")
        val profile = Host.launch(ProfileActivity::class.java)
        assertEquals("Manager app", text(profile, R.id.profile_name))
        assertEquals("Extension 702", text(profile, R.id.profile_ext))
        click(profile, R.id.profile_password)
        assertEquals(PasswordActivity::class.java.name, shadowOf(profile).nextStartedActivity.component?.className)

        // Signing out clears the saved extension, sends STOP to the service, opens the launcher
        // and finishes the profile.
        click(profile, R.id.profile_sign_out)
        assertNull(profile.getSharedPreferences(PhoneSession.PREFS, 0).getString("ext", null))
        assertEquals("com.dalrivia.call.STOP", shadowOf(app).nextStartedService.action)
        assertEquals(MainActivity::class.java.name, shadowOf(profile).nextStartedActivity.component?.className)
        assertTrue(profile.isFinishing)
    }

    @Test
    fun passwordChangeReconnects() {
        Host.signIn("702")
        val screen = Host.launch(PasswordActivity::class.java)
        assertEquals("Line password for Manager app  ·  702", text(screen, R.id.password_for))
        // Saving with no new password is refused.
        click(screen, R.id.save_password)
        assertEquals("Enter the new password", text(screen, R.id.password_error))
        screen.findViewById<EditText>(R.id.new_password).setText("lodge-2")
        screen.findViewById<EditText>(R.id.confirm_password).setText("lodge-3")
        // Fields that differ are refused.
        click(screen, R.id.save_password)
        assertEquals("The passwords do not match", text(screen, R.id.password_error))
        screen.findViewById<EditText>(R.id.confirm_password).setText("lodge-2")
        click(screen, R.id.save_password)

        // A matching pair is saved in LineSecrets and the service is restarted: first STOP, then a
        // start carrying the extension, server and new password.
        assertEquals("lodge-2", LineSecrets.current(app, Directory.find("702")!!))
        assertEquals("com.dalrivia.call.STOP", shadowOf(app).nextStartedService.action)
        val start = shadowOf(app).nextStartedService
        assertEquals(listOf("702", "127.0.0.1", "lodge-2"), listOf(PhoneSession.EXTRA_EXT, PhoneSession.EXTRA_SERVER, PhoneSession.EXTRA_PASS).map { start.getStringExtra(it) })
        assertTrue(screen.isFinishing)
    }
}
