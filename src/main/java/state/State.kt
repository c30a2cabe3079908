/*
 * States carry a level: zero by default and for the InitialState singleton, any value for
 * LevelState, and Int.MAX_VALUE for TerminalState.
 */
package state

open class State(@JvmField val level: Int = 0)

class InitialState private constructor() : State() {
    companion object {
        @JvmField val DEFAULT = InitialState()
    }
}

class ResetState : State()

class LevelState(level: Int) : State(level)

class TerminalState : State(Int.MAX_VALUE)
