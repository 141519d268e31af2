// Stand-in for the IntelliJ Platform's projects: a project is a folder, opened and closed through
// ProjectManager; the project listeners of META-INF/plugin.xml subscribe to its message bus.
package com.intellij.openapi.project

import com.intellij.openapi.components.ComponentManager
import java.util.concurrent.CopyOnWriteArrayList

class Project internal constructor(val basePath: String?) : ComponentManager("projectService") {
    /**
     * These values are fixed here; the platform reports each project's own state.
     */
    val isDefault = false
    val isInitialized = true

    init {
        pluginXml("listener").filter { (it.parentNode as org.w3c.dom.Element).tagName == "projectListeners" }.forEach {
            messageBus.subscribe(Class.forName(it.getAttribute("topic")), instantiate(it.getAttribute("class")))
        }
    }
}

class ProjectManager private constructor() {
    private val projects = CopyOnWriteArrayList<Project>()

    val openProjects: Array<Project>
        get() = projects.toTypedArray()

    fun loadAndOpenProject(filePath: String): Project = Project(filePath).also(projects::add)

    fun closeAndDispose(project: Project): Boolean = projects.remove(project).also { project.dispose() }

    companion object {
        private val instance = ProjectManager()

        @JvmStatic
        fun getInstance(): ProjectManager = instance
    }
}
