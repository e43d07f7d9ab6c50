package io.nekohasekai.sfa.obromex

import org.junit.Assert.assertEquals
import org.junit.Test

class UiConnectionTest {
    private fun title(flags: String, label: String) = row("x", flags = flags, label = label).displayTitle

    @Test
    fun displayTitlePairsFlagsWithSegments() {
        assertEquals("🇷🇺 Россия → 🇳🇱 Нидерланды", title("🇷🇺 → 🇳🇱", "Россия  → Нидерланды"))
        assertEquals("Авто", title("", "Авто"))
        assertEquals("Россия → ⚡ Авто", title(" → ⚡", "Россия → Авто"))
        // Counts differ: flags go in front as a whole, or not at all when empty.
        assertEquals("🇳🇱 Россия → Нидерланды", title("🇳🇱", "Россия → Нидерланды"))
        assertEquals("Россия → Нидерланды", title("", "Россия → Нидерланды"))
    }
}
