/*
 * Asks a region's wake endpoint to start a server for a subscription token and returns the status
 * string it reports. The token goes out as a JSON body. Every failure becomes a WakeError whose
 * message is meant for display: a blank token, no response, unparsable JSON, or a reply without a
 * status.
 */
package io.nekohasekai.sfa.obromex

import io.nekohasekai.sfa.utils.HTTPClient
import java.util.concurrent.CancellationException
import org.json.JSONObject

object Wake {
    class WakeError(val userMessage: String) : Exception(userMessage)

    suspend fun wake(regionId: String, subToken: String): String {
        if (subToken.isBlank()) throw WakeError("Не удалось определить подписку для запуска сервера")
        val body = JSONObject().put("sub_token", subToken).toString()
        val response = try {
            HTTPClient.postJsonOrNull(ObromexContract.wakeUrl(regionId), body, WAKE_TIMEOUT_MS)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the calling coroutine still stops; otherwise the broad
            // catch below would turn it into an "unavailable" error.
            throw e
        } catch (_: Exception) {
            null
        }
        if (response == null) {
            throw WakeError("Сервер запуска недоступен. Попробуйте позже.")
        }
        val json = try {
            JSONObject(response)
        } catch (_: Exception) {
            throw WakeError("Неожиданный ответ сервера при запуске.")
        }
        val status = json.optString("status")
        /**
         * A blank or missing status means failure. The detail text then picks the message by
         * substring, and the first check in order wins.
         */
        if (status.isBlank()) throw WakeError(mapDetail(json.optString("detail")))
        return status
    }

    private fun mapDetail(detail: String): String = when {
        detail.contains("disabled") -> "Серверы по запросу сейчас отключены."
        detail.contains("not an ephemeral") -> "Этот сервер нельзя запустить по запросу."
        detail.contains("invalid subscription") -> "Подписка не распознана — перепривяжите телевизор."
        detail.contains("too many") -> "Слишком много попыток запуска. Подождите и попробуйте снова."
        detail.contains("cloud provider") -> "Провайдер недоступен, попробуйте ещё раз через минуту."
        else -> "Не удалось запустить сервер. Попробуйте ещё раз."
    }

    private const val WAKE_TIMEOUT_MS = 20_000L
}
