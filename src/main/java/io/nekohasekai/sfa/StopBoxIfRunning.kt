package io.nekohasekai.sfa

import io.nekohasekai.sfa.bg.BoxService
import io.nekohasekai.sfa.constant.Status
import kotlinx.coroutines.delay

/** Дожидается завершения перехода, останавливает запущенное ядро и ждёт состояния Stopped. */
internal suspend fun MainActivity.stopBoxIfRunning() {
    // Stop is sent only from Started, so a start or stop in progress is awaited first.
    while (boxStatus() == Status.Starting || boxStatus() == Status.Stopping) delay(50)
    if (boxStatus() == Status.Started) BoxService.stop()
    while (boxStatus() != Status.Stopped) delay(50)
}
