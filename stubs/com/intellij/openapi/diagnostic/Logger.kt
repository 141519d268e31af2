// Stand-in for the IntelliJ Platform's Logger: writes through java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger private constructor(private val delegate: java.util.logging.Logger) {
    val isDebugEnabled: Boolean
        get() = delegate.isLoggable(Level.FINE)

    fun debug(message: String) = delegate.fine(message)

    fun info(message: String) = delegate.info(message)

    fun warn(message: String, t: Throwable? = null) = delegate.log(Level.WARNING, message, t)

    companion object {
        @JvmStatic
        fun getInstance(category: String): Logger = Logger(java.util.logging.Logger.getLogger(category))

        @JvmStatic
        fun getInstance(cl: Class<*>): Logger = getInstance("#" + cl.name)
    }
}
