// Stand-in for the IntelliJ Platform's GeneralCommandLine: a command and its arguments.
package com.intellij.execution.configurations

import java.nio.charset.Charset

open class GeneralCommandLine(private val command: List<String>) {
    constructor(vararg command: String) : this(command.toList())

    /**
     * Always UTF-8 here, while the platform class lets withCharset change it.
     */
    val charset: Charset = Charsets.UTF_8

    fun createProcess(): Process = ProcessBuilder(command).start()
}
