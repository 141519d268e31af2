// Stand-in for the IntelliJ Platform's ProjectActivity, run when a project opens.
package com.intellij.openapi.startup

import com.intellij.openapi.project.Project

interface ProjectActivity {
    suspend fun execute(project: Project)
}
