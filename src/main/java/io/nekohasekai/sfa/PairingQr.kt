package io.nekohasekai.sfa

import io.nekohasekai.sfa.obromex.Pairing

/** QR-код со ссылкой подтверждения сопряжения, 480 пикселей. */
internal fun pairingQrBitmap(start: Pairing.Start) = Pairing.qrBitmap(start.verificationUriComplete, 480)
