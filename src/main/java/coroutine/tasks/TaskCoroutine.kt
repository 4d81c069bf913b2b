/*
 * Runs one suspending action on an untyped target, with stateId choosing both the cast and the
 * action, so a target of the wrong type throws ClassCastException. Results come back as Any?, with
 * Unit from the branches that only act.
 */
package coroutine.tasks

import androidx.work.impl.workers.ConstraintTrackingWorker
import datastore.DataStoreImpl
import job.Resumable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.firstOrNull
import result.PendingResult
import worker.PreferenceKeys
import worker.SuspendTask

class TaskCoroutine(

    private val target: Any,
    private val stateId: Int,

) {

    suspend fun invoke(): Any? = when (stateId) {
        // Only the first emitted snapshot is read, and an empty flow or a null map gives an empty
        // map.
        0 -> ((target as DataStoreHolder).dataStoreProvider.dataStore as DataStoreImpl).data.firstOrNull()?.asMap()
            ?: emptyMap<Any?, Any?>()
        1 -> {
            (target as SuspendTask).run()
            Unit
        }
        2 -> {
            (target as PreferenceKeys).execute()
            Unit
        }
        3 -> {
            // poll until the result has been set
            while ((target as PendingResult<*>).value == null) {
                // Returns only once the result is set, checking every 10 ms.
                delay(10)
            }
        }
        4 -> (target as Resumable).awaitReady()
        5 -> (target as ConstraintTrackingWorker).f()
        else -> (target as Flow<*>).collect()
    }
}
