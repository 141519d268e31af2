// Stand-in for the IntelliJ Platform's KillableProcess.
package com.intellij.execution

interface KillableProcess {
    fun canKillProcess(): Boolean
    fun killProcess()
}
