/*
 * Project startup activity that registers one LanguageServerSupport, supplied by a subclass
 * through the constructor, with the application registry. It does nothing in unit test mode.
 */
package dev.j_a.ide.lsp.api.registry

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity

import dev.j_a.ide.lsp.api.LanguageServerSupport

import java.util.concurrent.atomic.AtomicBoolean

abstract class RegisterLanguageServerSupportActivity(private val serverSupport: LanguageServerSupport) : ProjectActivity {
    /**
     * compareAndSet lets only the first execute call on this instance register, even if several
     * projects open at the same time.
     */
    private val wasCalled = AtomicBoolean(false)

    final override suspend fun execute(project: Project) {
        if (ApplicationManager.getApplication().isUnitTestMode) {
            return
        }
        // registers only once, on the first opened project
        if (wasCalled.compareAndSet(false, true)) {
            LanguageServerSupportRegistry.getInstanceAsync().register(serverSupport)
        }
    }
}
