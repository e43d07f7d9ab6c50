/*
 * Runs device pairing: starts a session, shows its link as a QR code, then polls until approval,
 * expiry or timeout. Approval stores the subscription base and enters the main screen.
 */
package io.nekohasekai.sfa

import android.graphics.Bitmap

import io.nekohasekai.sfa.database.Settings
import io.nekohasekai.sfa.obromex.Pairing
import io.nekohasekai.sfa.obromex.ui.PairingScreenView

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Shows the pairing QR code and polls until the device is approved or the code expires.
internal suspend fun MainActivity.runPairingLoop(pairing: PairingScreenView) {
    try {
        val start = Pairing.start()
        // QR rendering is moved to the Default dispatcher, off the caller's thread.
        val qr: Bitmap = withContext(Dispatchers.Default) { qrBitmap(start.verificationUriComplete) }
        val code = start.userCode
        // An 8-character code is split 4+4, e.g. ABCD1234 shows as ABCD 1234; other lengths show
        // unchanged.
        val pretty = if (code.length == 8) code.substring(0, 4) + " " + code.substring(4) else code
        pairing.showQrAndHint(
            qr,
            "Отсканируйте QR телефоном — откроется Telegram.\n" +
                "Войдите и подтвердите привязку одной кнопкой.\n" +
                "Вручную: pair.example/tv + код ниже.",
            "Код: $pretty",
        )
        // elapsed sums only the nominal waits, so slow polls don't stretch the expiry window.
        var elapsed = 0
        while (elapsed < start.expiresInSeconds) {
            delay(start.intervalSeconds * 1000L)
            elapsed += start.intervalSeconds
            // A failed poll is skipped and retried on the next interval.
            val poll = runCatching { Pairing.poll(start.deviceCode) }.getOrNull() ?: continue
            if (poll is Pairing.Poll.Approved) {
                Settings.obromexSubBase = poll.subscriptionBase
                enterMain()
                return
            }
            if (poll is Pairing.Poll.Expired) break
        }
        pairing.showExpired()
    } catch (e: CancellationException) {
        // Rethrown so cancelling the coroutine ends the loop instead of reaching the failure
        // message below.
        throw e
    } catch (e: Exception) {
        pairing.showFailure(e.message ?: e.toString())
    }
}
