/*
 * Runs a YAML language server end to end as an IDE host would. It writes a .yaml and a .txt file
 * to a temporary folder and opens that folder as a project. It subscribes to the project's
 * notification and LSP message topics, registers the YAML support, and opens both files. It then
 * waits for the server's handshake, prints its info and commands, and executes one listed command
 * and one unlisted command. For each command it counts the messages exchanged. Finally it closes
 * the project, which stops the server, and waits for the process to exit.
 */
package dev.j_a.ide.lsp.example

import com.intellij.execution.process.OSProcessHandler
import com.intellij.notification.Notification
import com.intellij.notification.Notifications
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.command.LanguageServerCommand
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.descriptor.LanguageServerMessageListener
import dev.j_a.ide.lsp.api.descriptor.LanguageServerMessageListener.MessageDirection
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.ExecuteCommandParams
import org.eclipse.lsp4j.jsonrpc.messages.NotificationMessage
import org.eclipse.lsp4j.jsonrpc.messages.RequestMessage
import org.eclipse.lsp4j.jsonrpc.messages.ResponseMessage
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.io.path.writeText

/** Does the host's part: opens a project with a .yaml and a .txt file, as the IDE would. */
fun main() {
    // A fresh temporary folder, so each run starts with no leftover files or servers.
    val folder = Files.createTempDirectory("yaml-example")
    folder.resolve("example.yaml").writeText("name: example\nitems:\n  - one\n")
    folder.resolve("notes.txt").writeText("not yaml\n")
    // The folder becomes the project's base path, which the configuration sends as rootUri in
    // initialize.
    val project = ProjectManager.getInstance().loadAndOpenProject(folder.toString())

    // Collects the text of every notification, such as those IdeLanguageClient.showMessage posts
    // for the server's window/showMessage.
    val notifications = mutableListOf<String>()
    // Atomic because listener callbacks may arrive on threads other than main.
    val traffic = AtomicInteger()
    project.messageBus.connect().subscribe(Notifications.TOPIC, object : Notifications {
        override fun notify(notification: Notification) {
            notifications += notification.content
        }
    })
    // Each request, response and notification in either direction adds one to traffic.
    project.messageBus.connect().subscribe(LanguageServerMessageListener.TOPIC, object : LanguageServerMessageListener {
        override fun request(descriptor: LanguageServerDescriptor<*>, message: RequestMessage, direction: MessageDirection) {
            traffic.incrementAndGet()
        }

        override fun response(descriptor: LanguageServerDescriptor<*>, message: ResponseMessage, direction: MessageDirection) {
            traffic.incrementAndGet()
        }

        override fun notification(descriptor: LanguageServerDescriptor<*>, message: NotificationMessage, direction: MessageDirection) {
            traffic.incrementAndGet()
        }
    })

    // The support must be registered before the files open, or fileOpened would reach no support.
    runBlocking { RegisterYamlLanguageServerSupportActivity().execute(project) }
    // Only example.yaml has an extension in YAML_EXTENSIONS, so notes.txt starts nothing.
    for (name in listOf("example.yaml", "notes.txt")) {
        FileEditorManager.getInstance(project).openFile(LocalFileSystem.getInstance().findFileByPath("$folder/$name")!!, true)
    }

    // single() throws unless exactly one configuration is running, which holds because only one
    // YAML file was opened.
    val configuration = LanguageServerManager.getInstance(project).serverConfigurations().single()
    runBlocking {
        // An empty action only suspends until initialized completes, so serverInfo and the
        // capabilities are set afterwards.
        configuration.sendRequestAsync { }
        println("server: ${configuration.serverInfo?.name} ${configuration.serverInfo?.version}, pid ${configuration.serverProcessPid}")
        // Null when the server declared no executeCommandProvider; orEmpty turns that into an
        // empty list.
        val commands = configuration.getValueIfSupported(null, ServerFeatures.Workspace.executeCommandSupportedNames, null).orEmpty()
        println("commands: $commands")
        // The first command is one the server listed. "notListed" tests the default rejection of
        // unlisted commands.
        for (command in listOf(commands.first(), "notListed")) {
            val params = ExecuteCommandParams(command, emptyList())
            // Subtracting this snapshot from the count after the call gives the messages that
            // command caused.
            val sent = traffic.get()
            println("$command: result ${LanguageServerCommand.executeCommandAsync(configuration, params)}, ${traffic.get() - sent} messages")
        }
    }
    println("notifications: $notifications")
    println("messages seen: ${traffic.get()}")

    // Taken before closing, because closing the project stops the server and removes its
    // configuration.
    val process = (configuration.serverProcess as OSProcessHandler).process
    // Disposing the project disposes its LanguageServerManagerImpl, which sends shutdown and exit
    // to each server.
    ProjectManager.getInstance().closeAndDispose(project)
    // Prints true only if the process ended within five seconds.
    println("server exited: ${process.waitFor(5, TimeUnit.SECONDS)}")
}
