/*
 * Checks the two settings stores directly, with no UI: a fresh AppearanceStore starts at intensity
 * 100 with Dark, and a fresh AutonomyStore starts at Ask. Each test writes through one instance
 * and reads back through a new one, so the values must come from storage rather than that
 * instance.
 */
package com.rennolia.rivet.ui

import com.rennolia.rivet.agent.AutonomyMode
import com.rennolia.rivet.storage.AutonomyStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The appearance and autonomy stores: their defaults and what they keep. */
@RunWith(RobolectricTestRunner::class)
class SettingsStoresTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun appearanceStartsAtItsDefaultsAndKeepsWhatIsSet() = runBlocking {
        val store = AppearanceStore(context)
        assertEquals(RivetAppearance(100, RivetThemeMode.Dark), store.appearance.first())

        store.setThemeMode(RivetThemeMode.Rose)
        store.setRoseIntensity(75)

        // Both setters must land: the theme set first is still there after the intensity write.
        assertEquals(RivetAppearance(75, RivetThemeMode.Rose), AppearanceStore(context).appearance.first())
    }

    @Test
    fun autonomyStartsAtAskAndKeepsWhatIsSet() = runBlocking {
        val store = AutonomyStore(context)
        assertEquals(AutonomyMode.Ask, store.mode.first())

        // Writes and reads back every AutonomyMode entry in turn, so a new entry is covered
        // without editing the test.
        for (mode in AutonomyMode.entries) {
            store.setMode(mode)
            assertEquals(mode, AutonomyStore(context).mode.first())
        }
    }
}
