/*
 * Wraps an LSP4J server proxy. initialize, shutdown and executeCommand suspend until the request's
 * future completes and rethrow its failure, while the notifications initialized and exit return at
 * once.
 */
package dev.j_a.lsp.ide.kotlin.services

import kotlinx.coroutines.future.await
import org.eclipse.lsp4j.ExecuteCommandParams
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.InitializedParams
import org.eclipse.lsp4j.services.LanguageServer

/**
 * A suspending view over the LSP4J proxy of a server; [remoteProxy] serves any other request.
 */
open class SuspendingLanguageServer<out T : LanguageServer>(val remoteProxy: T) {
    suspend fun initialize(params: InitializeParams): InitializeResult = remoteProxy.initialize(params).await()

    fun initialized(params: InitializedParams) = remoteProxy.initialized(params)

    suspend fun shutdown(): Any? = remoteProxy.shutdown().await()

    fun exit() = remoteProxy.exit()

    /**
     * Goes through the proxy's workspaceService, unlike the other calls, which go straight to the
     * server proxy.
     */
    suspend fun executeCommand(params: ExecuteCommandParams): Any? = remoteProxy.workspaceService.executeCommand(params).await()
}
