package com.dalrivia.call

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/** Saves a new line password for the signed-in line and signs the line in again with it. */
class PasswordActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_password)

        val prefs = getSharedPreferences(PhoneSession.PREFS, MODE_PRIVATE)
        val me = prefs.getString("ext", null)?.let { Directory.find(it) } ?: run { finish(); return }
        findViewById<TextView>(R.id.password_for).text = "Line password for ${me.name}  ·  ${me.number}"
        val first = findViewById<EditText>(R.id.new_password)
        val second = findViewById<EditText>(R.id.confirm_password)
        val error = findViewById<TextView>(R.id.password_error)

        findViewById<View>(R.id.save_password).setOnClickListener {
            val pass = first.text.toString()
            when {
                pass.isEmpty() -> error.text = "Enter the new password"
                pass != second.text.toString() -> error.text = "The passwords do not match"
                else -> {
                    LineSecrets.save(this, me, pass)
                    PhoneSession.disconnect(this)
                    PhoneSession.connect(this, me.number, prefs.getString("server", "203.0.113.10") ?: "203.0.113.10")
                    finish()
                }
            }
        }
        findViewById<View>(R.id.cancel_password).setOnClickListener { finish() }
    }
}
