package dev.j_a.ide.lsp.api.command

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.lspClientLogger
import dev.j_a.ide.lsp.api.json.LanguageServerGson
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import org.eclipse.lsp4j.ExecuteCommandParams

/**
 * Convenience wrapper over [ExecuteCommandParams]. When the command is executed successfully, the result can be
 * cast to [T].
 */
class LanguageServerCommand<T>(private val commandName: String, private val responseType: Class<T>) {
    companion object {

        /**
         * Creates a new language server command whose result is converted to [T].
         */
        @JvmStatic
        inline fun <reified T> of(name: String): LanguageServerCommand<T> {
            // Reified T captures the class at the call site; for a generic T such as List<String>
            // only the raw class survives, so element types are not converted.
            return LanguageServerCommand(name, T::class.java)
        }

        /**
         * If supported, asynchronously executes an [ExecuteCommandParams] request.
         *
         * @param configuration The [LanguageServerConfiguration] for the server on which to execute the request.
         * @param params The request parameters.
         */
        @JvmStatic
        fun executeCommand(configuration: LanguageServerConfiguration<*>, params: ExecuteCommandParams) {
            if (!isCommandSupported(configuration, params)) {
                return
            }

            // Fire-and-forget: any result is discarded and no conversion happens.
            configuration.sendRequest { it.executeCommand(params) }
        }

        /**
         * If supported, asynchronously executes an [ExecuteCommandParams] request.
         *
         * @param configuration The [LanguageServerConfiguration] for the server on which to execute the request.
         * @param params The request parameters.
         * @return The result of the request, if supported.
         */
        @JvmStatic
        suspend fun executeCommandAsync(configuration: LanguageServerConfiguration<*>, params: ExecuteCommandParams): Any? {
            if (!isCommandSupported(configuration, params)) {
                return null
            }

            return configuration.sendRequestAsync { it.executeCommand(params) }
        }

        private fun isCommandSupported(configuration: LanguageServerConfiguration<*>, params: ExecuteCommandParams): Boolean {
            // Null here means the server did not advertise executeCommand at all, which is
            // distinct from an empty list of names.
            val commandSupport = configuration.getValueIfSupported(
                    null, ServerFeatures.Workspace.executeCommandSupportedNames, null)
            if (commandSupport == null) {
                lspClientLogger.warn("Attempted to execute command, but the server does not support executeCommand.")
                return false
            } else if (!commandSupport.contains(params.command) && configuration.descriptor.clientCustomization.commandExecutionSupport.isUnsupportedCommandRejected(params.command)) {
                lspClientLogger.warn("Attempted to execute command, but the server does not support command ${params.command}.")
                return false
            }
            return true
        }
    }

    /**
     * If supported, asynchronously executes an [ExecuteCommandParams] request.
     *
     * @param configuration The [LanguageServerConfiguration] for the server on which to execute the request.
     * @param arguments Arguments, if any, the command accepts.
     * @return The result of the request, if supported.
     */
    @JvmOverloads
    suspend fun execute(configuration: LanguageServerConfiguration<*>, arguments: List<Any?> = listOf()): T? {
        val params = ExecuteCommandParams(commandName, arguments)
        // A null result covers both an unsupported command and a server that answered with null,
        // so callers cannot tell them apart.
        val executeResponse = executeCommandAsync(configuration, params) ?: return null

        // The raw result arrives as generic JSON-shaped objects; serializing it back to a tree and
        // parsing it as responseType applies the descriptor's Gson adapters, which a plain cast
        // would skip.
        val gson = LanguageServerGson.getDefaultGson().newBuilder().apply {
            configuration.descriptor.configureGson(this)
        }.create()
        return gson.fromJson(gson.toJsonTree(executeResponse), responseType)
    }
}
