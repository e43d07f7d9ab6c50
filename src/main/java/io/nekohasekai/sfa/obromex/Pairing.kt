/*
 * Pairs the device through a device-code flow: start asks the pairing server for codes and a
 * verification URL, and poll is then called with the returned deviceCode until it yields the
 * approved subscription base or expiry. qrBitmap turns the verification URL into a black-and-white
 * QR image for a phone to scan.
 */
package io.nekohasekai.sfa.obromex

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import io.nekohasekai.sfa.utils.HTTPClient
import java.io.IOException
import org.json.JSONObject

/** Device pairing: a code for the TV that the account owner approves on the phone. */
object Pairing {

    /**
     * expiresInSeconds and intervalSeconds come from the server's expires_in and interval fields.
     */
    data class Start(
        val deviceCode: String,
        val userCode: String,
        val verificationUriComplete: String,
        val expiresInSeconds: Int,
        val intervalSeconds: Int,
    )

    sealed interface Poll {
        data class Approved(val subscriptionBase: String) : Poll
        data object Expired : Poll
        data object Pending : Poll
    }

    /**
     * Applied to each request on its own.
     */
    private const val TIMEOUT_MS = 15_000L

    private suspend fun post(path: String, body: JSONObject): JSONObject {
        // A null response becomes an IOException; a body that is not a JSON object makes the
        // JSONObject constructor throw.
        val text = HTTPClient.postJsonOrNull("${ObromexContract.PAIR_API_BASE}$path", body.toString(), TIMEOUT_MS)
            ?: throw IOException("тайм-аут сервера привязки")
        return JSONObject(text)
    }

    suspend fun start(): Start {
        val json = post("/tv/pair/start", JSONObject())
        return Start(
            deviceCode = json.getString("device_code"),
            userCode = json.getString("user_code"),
            verificationUriComplete = json.getString("verification_uri_complete"),
            expiresInSeconds = json.getInt("expires_in"),
            intervalSeconds = json.getInt("interval"),
        )
    }

    suspend fun poll(deviceCode: String): Poll {
        val json = post("/tv/pair/poll", JSONObject().put("device_code", deviceCode))
        // optString returns an empty string when status is absent, so a missing or unknown status
        // counts as Pending.
        return when (json.optString("status")) {
            "approved" -> Poll.Approved(json.getString("subscription_base"))
            "expired" -> Poll.Expired
            else -> Poll.Pending
        }
    }

    fun qrBitmap(text: String, size: Int): Bitmap {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
        // Pixels are laid out row by row: index i is column i % size and row i / size, so with
        // size 4 index 5 is column 1, row 1.
        val pixels = IntArray(size * size) { if (matrix[it % size, it / size]) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
    }
}
