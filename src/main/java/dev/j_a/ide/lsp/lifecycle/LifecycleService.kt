package dev.j_a.ide.lsp.lifecycle

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * Application service that owns the application-wide coroutine scope, cancelled when the
 * application is disposed.
 */
class LifecycleService : Disposable {
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the whole scope and its
     * siblings.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun dispose() = scope.cancel()

    companion object {
        @JvmStatic
        fun applicationScope(): CoroutineScope = service<LifecycleService>().scope
    }
}
