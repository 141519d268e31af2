// Stand-in for the IntelliJ Platform's virtual files, over the local file system only.
package com.intellij.openapi.vfs

import java.io.File

abstract class VirtualFileSystem {
    abstract val protocol: String
}

abstract class VirtualFile {
    abstract val name: String
    abstract val path: String

    val extension: String?
        get() = name.substringAfterLast('.', "").ifEmpty { null }

    abstract fun getFileSystem(): VirtualFileSystem
}

class LocalFileSystem private constructor() : VirtualFileSystem() {
    override val protocol = "file"

    fun findFileByPath(path: String): VirtualFile? = File(path).takeIf { it.exists() }?.let { file ->
        object : VirtualFile() {
            override val name: String = file.name
            // This uses the OS separator, so backslashes on Windows; platform paths always use
            // '/'.
            override val path: String = file.absolutePath
            override fun getFileSystem() = this@LocalFileSystem
        }
    }

    companion object {
        private val instance = LocalFileSystem()

        @JvmStatic
        fun getInstance(): LocalFileSystem = instance
    }
}
