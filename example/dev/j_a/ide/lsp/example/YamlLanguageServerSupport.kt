/*
 * Declares the YAML support and its server descriptor. When a file with a yaml or yml extension is
 * opened, fileOpened builds a descriptor and asks the starter to ensure its server runs. The
 * descriptor launches the server with node from the current directory and accepts only YAML files.
 * The activity class registers one support instance.
 */
package dev.j_a.ide.lsp.example

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.BaseLanguageServerSupport
import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.api.descriptor.AbstractCommandLineLanguageServerDescriptor
import dev.j_a.ide.lsp.api.registry.RegisterLanguageServerSupportActivity
import org.eclipse.lsp4j.services.LanguageServer
import java.io.File

/** A plugin author's support: a YAML server for .yaml and .yml files. */
class YamlLanguageServerSupport : BaseLanguageServerSupport("yaml", "YAML") {
    override fun fileOpened(project: Project, file: VirtualFile, serverStarter: LanguageServerSupport.LanguageServerStarter) {
        if (file.extension in YAML_EXTENSIONS) {
            // A new descriptor is created on each call, but descriptors of the same class, project
            // and support are equal, so a second YAML file reuses the running server.
            serverStarter.ensureStarted(YamlLanguageServerDescriptor(project, this))
        }
    }
}

/** Runs yaml-language-server, as npm installed it in node_modules, over stdio. */
class YamlLanguageServerDescriptor(project: Project, serverSupport: LanguageServerSupport) :
    AbstractCommandLineLanguageServerDescriptor<LanguageServer>(project, serverSupport, LanguageServer::class.java) {
    /**
     * Limits the files this server is given to the same extensions that start it.
     */
    override fun isSupported(file: VirtualFile): Boolean = file.extension in YAML_EXTENSIONS

    /**
     * absolutePath resolves against the JVM's working directory, so node_modules must sit there
     * and node must be on the PATH.
     */
    override fun createCommandLine() =
        GeneralCommandLine("node", File("node_modules/yaml-language-server/bin/yaml-language-server").absolutePath, "--stdio")
}

class RegisterYamlLanguageServerSupportActivity : RegisterLanguageServerSupportActivity(YamlLanguageServerSupport())

/**
 * Compared case-sensitively and without the dot, so a file named x.YAML does not match.
 */
private val YAML_EXTENSIONS = setOf("yaml", "yml")
