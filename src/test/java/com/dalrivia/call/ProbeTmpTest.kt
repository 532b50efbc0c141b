package com.dalrivia.call

import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProbeTmpTest {
    @After fun tearDown() = Host.reset()

    @Test
    fun probe() {
        AppLock.open = true
        val main = Host.launch(MainActivity::class.java)
        val list = main.findViewById<RecyclerView>(R.id.extensions)
        println("PROBE children after setup: ${list.childCount} adapter ${list.adapter?.itemCount} h=${list.height}")
        main.findViewById<EditText>(R.id.search).setText("manager")
        println("PROBE children after search: ${list.childCount} adapter ${list.adapter?.itemCount}")
        Host.idle()
        println("PROBE children after idle: ${list.childCount} adapter ${list.adapter?.itemCount}")
    }
}
