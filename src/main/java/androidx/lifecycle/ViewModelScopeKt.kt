package androidx.lifecycle

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

private const val JOB_KEY = "androidx.lifecycle.ViewModelCoroutineScope.JOB_KEY"

/**
 * [CoroutineScope] tied to this [ViewModel], created once and stored under [JOB_KEY].
 *
 * This scope is bound to
 * [Dispatchers.Main.immediate][kotlinx.coroutines.MainCoroutineDispatcher.immediate]
 */
public val ViewModel.viewModelScope: CoroutineScope
    get() { 
        // Reuse the stored scope so every read of the property shares one job.
        val scope: CoroutineScope? = this.getTag(JOB_KEY)
        if (scope != null) {
            return scope
        }
        // SupervisorJob keeps one failed child from cancelling its siblings or the scope. The
        // cached scope is returned on later reads.
        return setTagIfAbsent(JOB_KEY,
            CloseableCoroutineScope(SupervisorJob().plus(Dispatchers.Main.immediate))
        )
    }
