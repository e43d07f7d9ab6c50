/*
 * Starts unpaired and follows the pairing screen. A code must appear both in the backend and on
 * screen, next to an image with a drawable. Expiring the code shows a retry button that fetches a
 * different code. Approving that code opens the main screen and stores a subscription base under
 * the pairing host.
 */
package io.nekohasekai.sfa

import android.view.View
import android.widget.Button
import android.widget.ImageView
import io.nekohasekai.sfa.database.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.Backend

@RunWith(RobolectricTestRunner::class)
class PairingJobTest {

    @Test
    fun expiredCodeGetsANewOneAndApprovalOpensTheMainScreen() {
        val app = AppJob(paired = false)
        val root = app.activity.findViewById<View>(android.R.id.content)!!
        app.await("a code") { Backend.latestUserCode() != null && root.texts().any { it.startsWith("Код: ") } }
        val first = Backend.latestUserCode()!!
        assertNotNull((root.all().first { it is ImageView } as ImageView).drawable)
        // The code is shown split after its fourth character, so a code ABCD1234 reads "Код: ABCD
        // 1234".
        assertEquals("Код: ${first.take(4)} ${first.drop(4)}", root.texts().first { it.startsWith("Код: ") })

        Backend.expire(first)
        app.await("the expiry") { root.texts().any { it.startsWith("Код истёк") } }
        // The first Button in the tree is taken as the retry button, so any button earlier in the
        // layout would be picked instead.
        val retry = root.all().first { it is Button } as Button
        assertEquals(View.VISIBLE, retry.visibility)
        retry.performClick()
        app.await("a new code") { Backend.latestUserCode() != null && root.texts().any { it.startsWith("Код: ") } }
        val second = Backend.latestUserCode()!!
        assertNotEquals(first, second)

        Backend.approve(second)
        app.await("the main screen") { app.activity.mainUiBuilt }
        assertTrue(Settings.obromexSubBase.startsWith("https://pairing.example/sub/"))
    }
}
