package com.dalrivia.call

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * The launcher: the app lock's gate first, then either the phone screen for a saved line or the
 * sign-in, where one picks an app line, types its password and may change the server.
 */
class MainActivity : AppCompatActivity() {

    /** The line picked in the sign-in list, null until one is tapped. */
    private var chosen: Extension? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (AppLock.open) openApp() else showGate()
    }

    private fun showGate() {
        setContentView(R.layout.activity_gate)
        val field = findViewById<EditText>(R.id.password)
        val message = findViewById<TextView>(R.id.password_message)
        findViewById<View>(R.id.enter).setOnClickListener {
            val typed = field.text.toString()
            when {
                typed.isBlank() -> message.text = "Enter the app password"
                !AppLock.check(this, typed) -> message.text = "Wrong password"
                else -> openApp()
            }
        }
    }

    private fun openApp() {
        val prefs = getSharedPreferences(PhoneSession.PREFS, MODE_PRIVATE)
        if (prefs.getString("ext", null)?.let { Directory.find(it) } != null) {
            startActivity(Intent(this, PhoneActivity::class.java))
            finish()
        } else {
            showSignIn(prefs)
        }
    }

    private fun showSignIn(prefs: SharedPreferences) {
        setContentView(R.layout.activity_main)
        val list = findViewById<RecyclerView>(R.id.extensions)
        val panel = findViewById<View>(R.id.password_panel)
        val password = findViewById<EditText>(R.id.line_password)
        val error = findViewById<TextView>(R.id.line_error)
        val server = findViewById<EditText>(R.id.server)
        val serverBox = findViewById<View>(R.id.server_box)
        server.setText(prefs.getString("server", DEFAULT_SERVER))
        list.layoutManager = LinearLayoutManager(this)

        // Only the app's own lines can sign in; the search matches name or number.
        fun showLines(query: String) {
            val q = query.trim().lowercase()
            val lines = Directory.admins.filter { q.isEmpty() || it.name.lowercase().contains(q) || it.number.contains(q) }
            list.adapter = BookAdapter(lines.map { BookRow.Person(it) }) { ext ->
                chosen = ext
                findViewById<TextView>(R.id.password_for).text = "Password for ${ext.name}  ·  ${ext.number}"
                error.text = ""
                panel.visibility = View.VISIBLE
            }
        }
        findViewById<EditText>(R.id.search).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) =
                showLines(s?.toString().orEmpty())
            override fun afterTextChanged(s: Editable?) = Unit
        })
        showLines("")

        findViewById<View>(R.id.server_toggle).setOnClickListener {
            serverBox.visibility = if (serverBox.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        findViewById<View>(R.id.open_line).setOnClickListener {
            val ext = chosen
            val pass = password.text.toString()
            when {
                ext == null -> error.text = "Choose your line first"
                pass.isEmpty() -> error.text = "Enter the line password"
                else -> {
                    // A blank server field saves the default, as PhoneActivity would use it.
                    prefs.edit().putString("ext", ext.number)
                        .putString("server", server.text.toString().trim().ifBlank { DEFAULT_SERVER })
                        .apply()
                    LineSecrets.save(this, ext, pass)
                    // PhoneActivity connects the saved line.
                    startActivity(Intent(this, PhoneActivity::class.java))
                    finish()
                }
            }
        }
    }

    companion object {
        private const val DEFAULT_SERVER = "203.0.113.10"
    }
}
