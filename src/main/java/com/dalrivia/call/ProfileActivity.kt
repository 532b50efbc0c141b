/*
 * Shows the signed-in user's name, extension and app version, and offers password change, back and
 * sign-out. The account is the extension saved under "ext" in the shared preferences, looked up in
 * Directory; without one the screen closes at once.
 */
package com.dalrivia.call

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton

class ProfileActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        val me = savedAccount() ?: run { finish(); return }
        findViewById<TextView>(R.id.profile_name).text = me.name
        findViewById<TextView>(R.id.profile_ext).text = "Extension ${me.number}"
        findViewById<TextView>(R.id.profile_version).text =
            "Version ${AppUpdate.versionName(this)}"

        findViewById<MaterialButton>(R.id.profile_password).setOnClickListener {
            startActivity(Intent(this, PasswordActivity::class.java))
        }
        findViewById<MaterialButton>(R.id.profile_back).setOnClickListener { finish() }
        // Signing out stops the service, forgets the saved extension and starts MainActivity in a
        // cleared task, so Back cannot return to this screen.
        findViewById<MaterialButton>(R.id.profile_sign_out).setOnClickListener {
            PhoneSession.disconnect(this)
            getSharedPreferences(PhoneSession.PREFS, MODE_PRIVATE)
                .edit().remove("ext")
                .apply()
            startActivity(
                Intent(this, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
            )
            finish()
        }
    }

    private fun savedAccount(): Extension? {
        val prefs = getSharedPreferences(PhoneSession.PREFS, MODE_PRIVATE)
        // Null when no extension is saved or Directory finds none for it.
        return prefs.getString("ext", null)?.let { Directory.find(it) }
    }
}
