package dev.j_a.ide.lsp.api.command

import dev.j_a.lsp.ide.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.ExecuteCommandParams

/** Sends workspace/executeCommand and drops its result. */
class LanguageServerCommandCompanionExecuteCommandClosure(private val params: ExecuteCommandParams) :
    suspend (SuspendingLanguageServer<*>) -> Unit {
    override suspend fun invoke(server: SuspendingLanguageServer<*>) {
        server.executeCommand(params)
    }
}

/** Sends workspace/executeCommand and returns its result. */
class LanguageServerCommandCompanionExecuteCommandAsyncClosure2(private val params: ExecuteCommandParams) :
    suspend (SuspendingLanguageServer<*>) -> Any? {
    override suspend fun invoke(server: SuspendingLanguageServer<*>): Any? = server.executeCommand(params)
}
