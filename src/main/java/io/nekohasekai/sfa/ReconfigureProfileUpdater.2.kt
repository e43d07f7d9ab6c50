package io.nekohasekai.sfa

import io.nekohasekai.sfa.bg.UpdateProfileWork

/** Перенастраивает фоновое обновление профилей. */
internal suspend fun reconfigureProfileUpdater() { UpdateProfileWork.reconfigureUpdater() }
