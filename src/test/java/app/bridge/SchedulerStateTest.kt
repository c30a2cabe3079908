/*
 * Tests MultiTypeHolder through its constructors that take a Provider, a PreferenceOwner, a
 * ResultDispatcher or only an Int. The tests check the SchedulerConfig built from a provided
 * clock, forward-only state changes, preference invalidation and result delivery. Each test builds
 * its own holder and collaborators, so no state passes between tests. They run under Robolectric.
 */
package app.bridge

import core.PreferenceHost
import core.PreferenceOwner

import errors.UnexpectedStateException

import injectapi.Provider

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import pending.PendingResult
import pending.ResultDispatcher

import scheduling.SchedulerConfig
import scheduling.SchedulerFlag

import state.InitialState
import state.LevelState
import state.ResetState
import state.State
import state.TerminalState

import tasks.ResultListener

import time.Clock

import transport.Priority

import widget.ValueBuilder

@RunWith(RobolectricTestRunner::class)
class SchedulerStateTest {
    /**
     * Wraps the value in an anonymous Provider, so the holder's get() sees exactly that value,
     * null included.
     */
    private fun provider(value: Any?) = MultiTypeHolder(object : Provider { override fun get() = value }, 0)

    @Test
    fun schedulerConfigHasEveryPriority() {
        val clock = object : Clock {}
        // get() must return a SchedulerConfig that keeps the same clock instance and has exactly
        // these three priority entries.
        val config = provider(clock).get() as SchedulerConfig
        assertSame(clock, config.clock)
        assertEquals(mapOf(
            Priority.DEFAULT to ValueBuilder.Value(emptySet(), 30000, 86400000),
            Priority.HIGHEST to ValueBuilder.Value(emptySet(), 1000, 86400000),
            Priority.VERY_LOW to ValueBuilder.Value(setOf(SchedulerFlag.DEVICE_IDLE), 86400000, 86400000)), config.configs)
        // A null value must fail with a NullPointerException carrying this exact message, so
        // changing the text breaks the test.
        val e = assertThrows(NullPointerException::class.java) { provider(null).get() }
        assertEquals("missing required property: clock", e.message)
    }

    @Test
    fun stateOnlyMovesForward() {
        val holder = MultiTypeHolder(0)
        assertSame(InitialState.DEFAULT, holder.currentState())
        val reset = ResetState()
        val level2 = LevelState(2)
        val level3 = LevelState(3)
        val end = TerminalState()
        holder.updateState(reset)
        assertSame(reset, holder.currentState())
        holder.updateState(level2)
        // A lower level is ignored: level 1 after level 2 leaves level 2 as the current state.
        holder.updateState(LevelState(1))
        assertSame(level2, holder.currentState())
        holder.updateState(level3)
        assertSame(level3, holder.currentState())
        holder.updateState(end)
        // After the terminal state is set, even a higher level such as 5 is ignored.
        holder.updateState(LevelState(5))
        assertSame(end, holder.currentState())
        // A holder built with 1 whose state is a plain State(1) must reject a later LevelState
        // with UnexpectedStateException rather than ignore it.
        val odd = MultiTypeHolder(1).apply { updateState(State(1)) }
        assertThrows(UnexpectedStateException::class.java) { odd.updateState(LevelState(2)) }
    }

    @Test
    fun preferencesInvalidated() {
        val host = PreferenceHost()
        val holder = MultiTypeHolder(PreferenceOwner(host), 0)
        assertSame(host, holder.getPreferences())
        // Invalidation must reach the host returned by getPreferences and clear its valid flag.
        holder.invalidatePreferences()
        assertFalse(host.valid)
    }

    @Test
    fun resultDeliveredOnceToEachListener() {
        var calls = 0
        // pending starts non-null so the test can check that delivery clears it.
        val dispatcher = ResultDispatcher().apply { pending = Any() }
        repeat(2) { dispatcher.listeners += object : ResultListener { override fun onReady() { calls++ } } }
        val result = PendingResult()
        // Delivery must store the result, call onReady once per listener, then empty the listener
        // list and null pending. With two listeners, calls reaches 2.
        MultiTypeHolder(dispatcher, 0).deliverResult(result)
        assertSame(result, dispatcher.result)
        assertEquals(2, calls)
        assertTrue(dispatcher.listeners.isEmpty())
        assertNull(dispatcher.pending)
    }
}
