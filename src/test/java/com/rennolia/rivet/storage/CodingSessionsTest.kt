/*
 * Tests CodingSessions, a session store built on the Robolectric application and created anew
 * before each test, plus one pair of stores on a named file. newSession clears the current session
 * and saves one user message. That starts a new session and makes it current, so chaining calls
 * builds several sessions in order. The tests check listing order and pinning, compare-and-set
 * renaming, deletion and selection, and usage totals split by run kind. They also check reopening
 * and the size cap that save and AgentSessionCodec enforce.
 */
package com.rennolia.rivet.storage

import com.rennolia.rivet.agent.AgentMessage
import com.rennolia.rivet.agent.AgentRole
import com.rennolia.rivet.agent.AgentUsage
import com.rennolia.rivet.provider.ProviderType
import com.rennolia.rivet.provider.ReasoningLevel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CodingSessionsTest {
    private lateinit var store: CodingSessions

    @Before
    fun setUp() {
        store = CodingSessions(RuntimeEnvironment.getApplication(), null)
    }

    private fun user(text: String) = AgentMessage(AgentRole.User, text)

    /** Saves [text] into a new session and returns its id. */
    private suspend fun newSession(text: String): String {
        // Without clear, the save would go into the current session rather than start a new one.
        store.clear()
        store.save(listOf(user(text)), false)
        return requireNotNull(store.currentId())
    }

    @Test
    fun emptyStoreLoadsNoSession() = runBlocking {
        // With nothing saved, load gives a default AgentSession, and saving an empty list creates
        // no session.
        assertEquals(AgentSession(), store.load())
        store.save(emptyList(), false)
        assertTrue(store.list().isEmpty())
    }

    @Test
    fun firstSaveCreatesTheDefaultTitledSession() = runBlocking {
        store.save(listOf(user("hi")), true)
        val loaded = store.load()
        assertEquals(listOf(user("hi")), loaded.messages)
        assertEquals(CodingSessions.DEFAULT_TITLE, loaded.title)
        // The default title is also the literal "New session", which the rename tests below pass
        // as the expected title.
        assertEquals("New session", loaded.title)
        assertTrue(loaded.interrupted)
        val header = store.list().single()
        assertEquals(loaded.id, header.id)
        assertTrue(header.autoTitle)
        assertFalse(header.pinned)
    }

    @Test
    fun pinMovesToTopAndUnpinMovesBack() = runBlocking {
        val first = newSession("one")
        // The short sleeps keep the sessions apart in time, so the newest-first order cannot tie.
        Thread.sleep(5)
        val second = newSession("two")
        Thread.sleep(5)
        val third = newSession("three")
        assertEquals(listOf(third, second, first), store.list().map { it.id })
        // A pinned session moves above newer ones, and unpinning returns it to its place by age.
        store.setPinned(first, true)
        assertEquals(listOf(first, third, second), store.list().map { it.id })
        assertTrue(store.list().first().pinned)
        store.setPinned(first, false)
        assertEquals(listOf(third, second, first), store.list().map { it.id })
    }

    @Test
    fun renameIfCurrentTitleOnlyReplacesTheExpectedTitle() = runBlocking {
        val id = newSession("hello")
        // renameIfCurrentTitle renames only while the title still equals the expected one, and a
        // successful rename clears autoTitle. Plain rename also trims surrounding spaces.
        assertTrue(store.renameIfCurrentTitle(id, "New session", "Greeting"))
        assertEquals("Greeting", store.list().single().title)
        assertFalse(store.list().single().autoTitle)
        assertFalse(store.renameIfCurrentTitle(id, "New session", "Other"))
        assertEquals("Greeting", store.list().single().title)
        store.rename(id, "  Mine  ")
        assertEquals("Mine", store.load().title)
    }

    @Test
    fun clearAutoTitleKeepsTheTitle() = runBlocking {
        val id = newSession("hello")
        store.clearAutoTitle(id)
        val header = store.list().single()
        assertFalse(header.autoTitle)
        assertEquals("New session", header.title)
    }

    @Test
    fun deletingTheCurrentSessionLeavesNone() = runBlocking {
        val first = newSession("one")
        val second = newSession("two")
        assertEquals(second, store.currentId())
        // Deleting a session that is not current returns the current one. Deleting the current one
        // leaves no current session, an empty list and no usage under its id.
        val afterOther = store.delete(first)
        assertEquals(second, afterOther.id)
        val afterCurrent = store.delete(second)
        assertEquals(AgentSession(), afterCurrent)
        assertNull(store.currentId())
        assertEquals(AgentSession(), store.load())
        assertTrue(store.list().isEmpty())
        assertEquals(0, store.usage(second).reportedRuns)
    }

    @Test
    fun selectMakesASessionCurrent() = runBlocking {
        val first = newSession("one")
        newSession("two")
        val selected = store.select(first)
        assertEquals(listOf(user("one")), selected.messages)
        assertEquals(first, store.currentId())
        // Saving after select writes into the chosen session and replaces its messages, giving two
        // rather than three.
        store.save(listOf(user("one"), user("more")), false)
        assertEquals(2, store.select(first).messages.size)
    }

    @Test
    fun usageSumsReportedAndUnknownRuns() = runBlocking {
        val id = newSession("hello")
        // Records one run for a turn. The title- and compaction- prefixes on the turn id mark runs
        // that are counted separately below.
        suspend fun record(turn: String?, usage: AgentUsage?, type: ProviderType = ProviderType.OpenAi) {
            store.recordUsage(
                id, turn, "p", "m", usage, listOf(user("hello")), "system", emptyList(),
                "http://127.0.0.1:1", type, ReasoningLevel.Default,
            )
        }
        // Before any run, input tokens are null, reported runs are zero and there are no
        // diagnostics.
        val empty = store.usage(id)
        assertNull(empty.inputTokens)
        assertEquals(0, empty.reportedRuns)
        assertNull(empty.diagnostics())

        record("t1", AgentUsage(inputTokens = 10, outputTokens = 5, totalTokens = 15))
        record("t2", AgentUsage(inputTokens = 20, outputTokens = 7, cacheReadTokens = 4, cacheCreationTokens = 2), ProviderType.Anthropic)
        record("t3", null)
        record("title-t1", AgentUsage(inputTokens = 3, outputTokens = 1))
        record("compaction-t4", AgentUsage(inputTokens = 100, outputTokens = 9))

        val usage = store.usage(id)
        // Worked totals: inputs 10 + 20 + 3 + 100 = 133 and outputs 5 + 7 + 1 + 9 = 22, from four
        // reported runs. t3 had no usage, so it is the one unknown run and adds nothing.
        assertEquals(133L, usage.inputTokens)
        assertEquals(22L, usage.outputTokens)
        assertEquals(4, usage.reportedRuns)
        assertEquals(1, usage.unknownRuns)
        assertEquals(4L, usage.cacheReadTokens)
        assertEquals(2L, usage.cacheCreationTokens)
        // Anthropic counts cached tokens beside the input: 20 + 4 + 2.
        assertEquals(10L + 26L + 3L + 100L, usage.contextInputTokens)
        // The compaction was recorded last, so the latest input is its 100 and latestCompaction is
        // set.
        assertEquals(1, usage.titleRuns)
        assertEquals(1, usage.compactionRuns)
        assertEquals(100L, usage.compactionUsage?.inputTokens)
        assertTrue(usage.latestCompaction)
        assertEquals(100L, usage.latestInputTokens)
        assertEquals("reported", usage.latestSource)
        assertTrue(usage.diagnostics()!!.contains("Input tokens"))
        // Five requests counts every recorded run, the unknown one included.
        assertTrue(usage.summary()!!.contains("5 requests"))
    }

    @Test
    fun sessionsSurviveANewStoreOnTheSameFile() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        // A second store on the same named file sees the first store's current id and messages.
        val named = CodingSessions(context, "sessions-test.db")
        named.save(listOf(user("kept")), false)
        val id = named.currentId()
        val reopened = CodingSessions(context, "sessions-test.db")
        assertEquals(id, reopened.currentId())
        assertEquals(listOf(user("kept")), reopened.load().messages)
    }

    @Test
    fun codecRefusesAndDecodeRefusesPastTheCap() = runBlocking {
        val big = listOf(user("x".repeat(AgentSessionCodec.MAX_SERIALIZED_BYTES)))
        // One message of MAX_SERIALIZED_BYTES characters already exceeds the cap once serialized.
        // A reserve equal to the whole cap leaves no room even for a small message.
        assertFalse(store.canSaveWithReserve(big, 0))
        assertTrue(store.canSaveWithReserve(listOf(user("small")), 0))
        assertFalse(store.canSaveWithReserve(listOf(user("small")), AgentSessionCodec.MAX_SERIALIZED_BYTES))
        try {
            store.save(big, false)
            fail("expected AgentSessionLimitException")
        } catch (e: AgentSessionLimitException) {
            assertTrue(e.actualBytes > AgentSessionCodec.MAX_SERIALIZED_BYTES)
        }
        assertNull(store.currentId())
        try {
            AgentSessionCodec.decode("\"" + "x".repeat(AgentSessionCodec.MAX_SERIALIZED_BYTES) + "\"")
            fail("expected AgentSessionLimitException")
        } catch (_: AgentSessionLimitException) {
        }
        // decode throws for oversized input, but returns an empty list for text that is not JSON
        // and for null.
        assertEquals(emptyList<AgentMessage>(), AgentSessionCodec.decode("not json"))
        assertEquals(emptyList<AgentMessage>(), AgentSessionCodec.decode(null))
    }
}
