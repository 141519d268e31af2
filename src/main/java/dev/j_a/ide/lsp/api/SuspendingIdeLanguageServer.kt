package dev.j_a.ide.lsp.api

import dev.j_a.lsp.ide.kotlin.services.SuspendingLanguageServer

/** The IDE's name for the suspending view over a server. */
typealias SuspendingIdeLanguageServer<T> = SuspendingLanguageServer<T>
