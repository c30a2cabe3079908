/*
 * invalidate clears a host's valid flag, which starts true; an owner holds exactly one host.
 */
package core

class PreferenceHost {
    @JvmField var valid = true

    fun invalidate() {
        valid = false
    }
}

class PreferenceOwner(@JvmField val preferences: PreferenceHost)
