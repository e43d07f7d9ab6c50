package io.nekohasekai.sfa

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.sfa.database.Settings
import io.nekohasekai.sfa.start.AndroidHost
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import standin.Backend

fun View.all(): List<View> = listOf(this) + ((this as? android.view.ViewGroup)?.let { group ->
    (0 until group.childCount).flatMap { group.getChildAt(it).all() }
} ?: emptyList())

fun View.texts(): List<String> = all().filter { it.isShown && it is TextView }.map { (it as TextView).text.toString() }

/** The member the running core's "proxy" selector holds, or null with no running core. */
fun proxySelection(): String? =
    runCatching { Libbox.newStandaloneCommandClient().groups.first { it.tag == "proxy" }.selected }.getOrNull()

/** The texts in the order shown, a repeat of the same text dropped. */
fun List<String>.changes(): List<String> = filterIndexed { index, text -> index == 0 || text != this[index - 1] }

/** The app started as the launcher starts it, with the backend stand-in and the host's part. */
internal class AppJob(paired: Boolean) {
    val host: AndroidHost
    private val controller: ActivityController<MainActivity>

    /** The activity on screen now: a recreated one replaces the first. */
    val activity: MainActivity get() = controller.get()

    init {
        Backend.start()
        Backend.reset()
        host = AndroidHost()
        if (paired) Settings.obromexSubBase = Backend.newSubscription()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        if (paired) await("main screen with its servers") { activity.mainUiBuilt && rows() > 1 }
    }

    fun text(id: Int): String = activity.findViewById<TextView>(id)!!.text.toString()

    /** Every text the view [id] (the status line unless named) shows from now on. */
    fun texts(id: Int = R.id.status_text): MutableList<String> = mutableListOf<String>().also { shown ->
        activity.findViewById<TextView>(id)!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable) { shown += s.toString() }
        })
    }

    /** Clicks the server row whose title is [title]. */
    fun clickRow(title: String) {
        val list = activity.findViewById<android.view.ViewGroup>(R.id.connections_list_container)!!
        val row = (0 until list.childCount).map { list.getChildAt(it) }.first { title in it.texts() }
        assertTrue(row.performClick())
    }

    fun click(id: Int) = assertTrue(activity.findViewById<View>(id)!!.performClick())

    /** Server rows in the list, the off row aside. */
    fun rows(): Int = activity.findViewById<android.view.ViewGroup>(R.id.connections_list_container)!!.childCount - 1

    fun await(what: String, millis: Long = 20_000, done: () -> Boolean) =
        assertTrue("timed out waiting for $what", host.run(millis, done))
}
