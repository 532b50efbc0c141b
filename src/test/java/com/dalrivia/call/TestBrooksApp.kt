package com.dalrivia.call

/** The application under test: points the server setting at the lodge stand-in on this machine. */
class TestBrooksApp : BrooksApp() {
    override fun onCreate() {
        getSharedPreferences(PhoneSession.PREFS, MODE_PRIVATE).edit().putString("server", "127.0.0.1").commit()
        super.onCreate()
    }
}
