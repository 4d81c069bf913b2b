/*
 * Passes a value to a one-argument block, with stateId picking the cast: a preferences snapshot,
 * or the raw connection unwrapped from a connection.
 */
package coroutine.tasks

import connection.RawConnection
import connection.RawConnectionAccessor
import preferences.PreferencesSnapshot

class EditBlock(
    private val block: (Any?) -> Any?,
    private val stateId: Int,
) {

    suspend fun invoke(value: Any?): Any? = when (stateId) {
        0 -> {
            val prefs         = value as PreferencesSnapshot
            block.invoke(prefs)
            // The block's result is dropped, and this branch returns Unit.
            Unit
        }

        else -> {
            val connection    = value as RawConnection
            val raw           = (connection as RawConnectionAccessor).rawConnection
            block.invoke(raw)
        }
    }

}
