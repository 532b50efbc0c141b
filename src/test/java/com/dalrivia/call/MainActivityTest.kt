/*
 * Tests the launcher: a password gate, then a searchable list of lines where a line is chosen, its
 * password entered and an optional server set, after which the line is saved and the phone screen
 * opens. lines() builds each row by creating and binding a view holder directly, so the list can
 * be read without laying out the RecyclerView. tearDown runs Host.reset after every test.
 */
package com.dalrivia.call

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @After fun tearDown() = Host.reset()

    /** The numbers the sign-in list shows, each row bound as the list binds it. */
    private fun lines(list: RecyclerView): List<View> {
        // Throws if the list has no adapter yet.
        val adapter = list.adapter!!
        return (0 until adapter.itemCount).map { i ->
            adapter.createViewHolder(list, adapter.getItemViewType(i)).also { adapter.bindViewHolder(it, i) }.itemView
        }
    }
    private fun numbers(list: RecyclerView) = lines(list).map { it.findViewById<TextView>(R.id.ext_number).text.toString() }

    @Test
    fun gateStaysShutWithoutThePassword() {
        val gate = Host.launch(MainActivity::class.java)
        val message = gate.findViewById<TextView>(R.id.password_message)
        // An empty password gets the prompt message, not the wrong-password one.
        gate.findViewById<View>(R.id.enter).performClick()
        assertEquals("Enter the app password", message.text.toString())
        gate.findViewById<EditText>(R.id.password).setText("not the password")
        gate.findViewById<View>(R.id.enter).performClick()
        assertEquals("Wrong password", message.text.toString())
        // A wrong password leaves the lock shut, the line list absent from the layout and no
        // activity started.
        assertFalse(AppLock.open)
        assertNull(gate.findViewById(R.id.extensions))
        assertNull(shadowOf(gate).nextStartedActivity)
    }

    @Test
    fun signInBehindTheGate() {
        // The lock is opened before launch, so the screen shows the line list instead of the gate.
        AppLock.open = true
        val main = Host.launch(MainActivity::class.java)
        val list = main.findViewById<RecyclerView>(R.id.extensions)
        val search = main.findViewById<EditText>(R.id.search)
        val error = main.findViewById<TextView>(R.id.line_error)
        assertEquals(listOf("701", "702", "703"), numbers(list))
        // Search ignores case and matches names as well as numbers.
        search.setText("MANAGER")
        assertEquals(listOf("702"), numbers(list))
        search.setText("701")
        assertEquals(listOf("701"), numbers(list))
        // Opening with no line chosen is refused.
        main.findViewById<View>(R.id.open_line).performClick()
        assertEquals("Choose your line first", error.text.toString())

        // The filtered list holds only 701, so the first row is that line; choosing it shows the
        // password panel.
        lines(list)[0].performClick()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.password_panel).visibility)
        assertEquals("Password for Reception app  ·  701", main.findViewById<TextView>(R.id.password_for).text.toString())
        main.findViewById<View>(R.id.open_line).performClick()
        assertEquals("Enter the line password", error.text.toString())
        main.findViewById<EditText>(R.id.line_password).setText("reception1")
        // The server field stays hidden until the toggle is pressed.
        main.findViewById<View>(R.id.server_toggle).performClick()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.server_box).visibility)
        main.findViewById<EditText>(R.id.server).setText("127.0.0.1")
        main.findViewById<View>(R.id.open_line).performClick()

        // A successful sign-in stores the extension and server in preferences and the password in
        // LineSecrets, starts the phone and finishes this screen.
        val prefs = main.getSharedPreferences(PhoneSession.PREFS, 0)
        assertEquals("701", prefs.getString("ext", null))
        assertEquals("127.0.0.1", prefs.getString("server", null))
        assertEquals("reception1", LineSecrets.current(main, Directory.find("701")!!))
        assertEquals(PhoneActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        assertTrue(main.isFinishing)

        // With the line saved, the launcher goes straight to the phone.
        val again = Host.launch(MainActivity::class.java)
        assertEquals(PhoneActivity::class.java.name, shadowOf(again).nextStartedActivity.component?.className)
        assertTrue(again.isFinishing)
    }
}
