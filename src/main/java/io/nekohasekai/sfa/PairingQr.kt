package io.nekohasekai.sfa

import io.nekohasekai.sfa.obromex.Pairing
import io.nekohasekai.sfa.obromex.ui.PairingScreenView

/** QR-код со ссылкой подтверждения сопряжения, 480 пикселей. */
internal fun pairingQrBitmap(start: Pairing.Start) = Pairing.qrBitmap(start.verificationUriComplete, PairingScreenView.QR_SIZE_PX)
