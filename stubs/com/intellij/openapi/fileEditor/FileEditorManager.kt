// Stand-in for the IntelliJ Platform's editor manager: opening a file tells the project's
// FileEditorManagerListener subscribers.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic

class FileEditorManager private constructor(val project: Project) {
    /**
     * This only publishes fileOpened: no editor is created, nothing is returned and focusEditor is
     * ignored.
     */
    fun openFile(file: VirtualFile, focusEditor: Boolean) =
        project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileOpened(this, file)

    companion object {
        @JvmStatic
        fun getInstance(project: Project) = FileEditorManager(project)
    }
}

interface FileEditorManagerListener {
    fun fileOpened(source: FileEditorManager, file: VirtualFile)

    companion object {
        @JvmField
        val FILE_EDITOR_MANAGER = Topic("file editor", FileEditorManagerListener::class.java)
    }
}
