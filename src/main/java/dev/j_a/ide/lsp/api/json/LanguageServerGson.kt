package dev.j_a.ide.lsp.api.json

import com.google.gson.Gson
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler

object LanguageServerGson {
    /**
     * Built once, on first use; the empty map registers no method-specific parameter types.
     */
    private val gson: Gson by lazy { MessageJsonHandler(emptyMap()).gson }

    /** The Gson that LSP4J's message handler builds by default. */
    @JvmStatic
    fun getDefaultGson(): Gson = gson
}
