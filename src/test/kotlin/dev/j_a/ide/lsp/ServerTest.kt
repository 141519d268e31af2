/*
 * Starts real server processes inside a freshly opened temporary project: the server of the yaml
 * support, and a node script in several modes. The tests check starting by file type, lookup,
 * restart, stop, handling of a killed server, commands, custom requests, message tracing and
 * messages the server shows. JUnit gives each test its own instance, project and manager;
 * closeProject removes the yaml support and disposes the project afterwards. Helpers block on a
 * request before handing out a configuration, and waitUntil polls for events that arrive on other
 * threads.
 */
package dev.j_a.ide.lsp

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.OSProcessHandler
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.notification.Notifications
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.BaseLanguageServerSupport
import dev.j_a.ide.lsp.api.IdeLanguageClient
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeature
import dev.j_a.ide.lsp.api.command.LanguageServerCommand
import dev.j_a.ide.lsp.api.descriptor.AbstractCommandLineLanguageServerDescriptor
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.descriptor.LanguageServerMessageListener
import dev.j_a.ide.lsp.api.descriptor.LanguageServerMessageListener.MessageDirection
import dev.j_a.ide.lsp.api.descriptor.customization.ClientCustomization
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport
import dev.j_a.ide.lsp.api.registry.LanguageServerSupportRegistry
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures.Workspace.executeCommandSupportedNames
import dev.j_a.ide.lsp.example.RegisterYamlLanguageServerSupportActivity
import dev.j_a.ide.lsp.example.YamlLanguageServerSupport
import dev.j_a.ide.lsp.impl.LanguageServerManagerImpl
import dev.j_a.ide.lsp.impl.LanguageServerSupportRegistryImpl
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.ExecuteCommandParams
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.MessageType
import org.eclipse.lsp4j.jsonrpc.messages.NotificationMessage
import org.eclipse.lsp4j.jsonrpc.messages.RequestMessage
import org.eclipse.lsp4j.jsonrpc.messages.ResponseMessage
import org.eclipse.lsp4j.jsonrpc.services.JsonRequest
import org.eclipse.lsp4j.services.LanguageServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.logging.StreamHandler
import java.util.logging.LogRecord
import kotlin.io.path.writeText

interface EchoServer : LanguageServer {
    @JsonRequest("custom/echo")
    fun echo(params: Any): CompletableFuture<Any?>
}

class ScriptSupport(id: String) : BaseLanguageServerSupport(id, "Script $id") {
    /**
     * Does nothing on file open, so these servers start only through ensureServerStarted. The id
     * also serves as the script's mode.
     */
    override fun fileOpened(project: Project, file: VirtualFile, serverStarter: LanguageServerSupport.LanguageServerStarter) = Unit
}

/** Runs src/test/resources/script-server.js; "none" starts it without executeCommand. */
class ScriptDescriptor(
    project: Project,
    private val mode: String,
    override val clientCustomization: ClientCustomization = ClientCustomization()
) : AbstractCommandLineLanguageServerDescriptor<EchoServer>(project, ScriptSupport(mode), EchoServer::class.java) {
    /**
     * Needs node on the PATH. The script path is relative, so it resolves against the working
     * directory of the test run.
     */
    override fun createCommandLine() = GeneralCommandLine("node", "src/test/resources/script-server.js", mode)
}

/**
 * The type a sum command's result is read into. As a data class it compares by total, so Total(3)
 * equals the decoded reply.
 */
data class Total(val total: Int)

class ServerTest {
    private val folder = Files.createTempDirectory("project")
    private val project = ProjectManager.getInstance().loadAndOpenProject(folder.toString())
    private val manager = LanguageServerManager.getInstance(project)
    private val registry = LanguageServerSupportRegistry.getInstance() as LanguageServerSupportRegistryImpl
    private val yaml = YamlLanguageServerSupport()

    @AfterEach
    fun closeProject() {
        // Removing yaml also stops its servers in each open project; the set is left as it is when
        // yaml was never registered.
        registry.remove(yaml)
        ProjectManager.getInstance().closeAndDispose(project)
    }

    /**
     * Rewrites the file with "a: 1\n" on every call and then looks it up; the !! fails the test if
     * the file system does not find the file.
     */
    private fun file(name: String) = LocalFileSystem.getInstance().findFileByPath(folder.resolve(name).also { it.writeText("a: 1\n") }.toString())!!

    /**
     * Blocks until an empty request sent through sendRequestAsync has completed, then returns the
     * same configuration.
     */
    private fun <T : LanguageServerConfiguration<*>> T.initialized() = apply { runBlocking { sendRequestAsync { } } }

    private fun startScript(mode: String, project: Project = this.project): LanguageServerConfiguration<EchoServer> {
        val manager = LanguageServerManager.getInstance(project)
        manager.ensureServerStarted(ScriptDescriptor(project, mode))
        // single fails unless exactly one configuration carries the mode as its id.
        return manager.findServerConfigurations(ScriptDescriptor::class.java).single { it.languageServerSupport.id.id == mode }.initialized()
    }

    private fun notifications() = CopyOnWriteArrayList<Notification>().also { list ->
        project.messageBus.connect().subscribe(Notifications.TOPIC, object : Notifications {
            override fun notify(notification: Notification) {
                list += notification
            }
        })
    }

    /**
     * Tries the condition up to 500 times with 20 ms between tries, about 10 seconds in all, and
     * fails the test if it never holds.
     */
    private fun waitUntil(condition: () -> Boolean) = assertTrue((1..500).any { condition() || run { Thread.sleep(20); false } })

    @Test
    fun `the activity registers its support once, and not in unit-test mode`() {
        val activity = RegisterYamlLanguageServerSupportActivity()
        // In unit-test mode the activity registers nothing; the flag is reset before the second
        // run.
        ApplicationManager.getApplication().isUnitTestMode = true
        runBlocking { activity.execute(project) }
        ApplicationManager.getApplication().isUnitTestMode = false
        assertFalse(yaml in registry.supports)
        runBlocking { activity.execute(project) }
        assertTrue(yaml in registry.supports)
        registry.remove(yaml)
        // After the support is removed, a further run does not add it back.
        runBlocking { activity.execute(project) }
        assertFalse(yaml in registry.supports)
    }

    @Test
    fun `opening yaml files starts one server, which answers for its files and features`() {
        registry.register(yaml)
        val editors = FileEditorManager.getInstance(project)
        // A .txt file matches no support, so no server starts.
        editors.openFile(file("notes.txt"), true)
        assertTrue(manager.serverConfigurations().isEmpty())
        editors.openFile(file("a.yaml"), true)
        editors.openFile(file("b.yml"), true)
        // The .yaml and the .yml file share one server.
        val configuration = manager.serverConfigurations().single().initialized()
        assertEquals("yaml-language-server", configuration.serverInfo?.name)
        assertTrue(ProcessHandle.of(configuration.serverProcessPid!!).get().isAlive)
        assertEquals(listOf("jumpToSchema"), configuration.getValueIfSupported(file("a.yaml"), executeCommandSupportedNames, null))

        // A client feature checks the client's capabilities; this one holds when
        // workspace.executeCommand is set.
        val executeCommand = ClientFeature("executeCommand") { it.workspace?.executeCommand != null }
        assertTrue(configuration.isSupported(file("a.yaml"), executeCommandSupportedNames, executeCommand))
        // A file the server does not serve is unsupported, and so is a null file with the codeLens
        // feature; the value for an unsupported file is null.
        assertFalse(configuration.isSupported(file("notes.txt"), null, null))
        assertFalse(configuration.isSupported(null, null, ClientFeature("codeLens") { it.textDocument?.codeLens != null }))
        assertNull(configuration.getValueIfSupported(file("notes.txt"), executeCommandSupportedNames, null))
    }

    @Test
    fun `servers are found by id, type, filter and across projects, stopped and restarted`() {
        val script = startScript("commands")
        val other = ProjectManager.getInstance().loadAndOpenProject(Files.createTempDirectory("other").toString())
        try {
            val otherScript = startScript("commands", other)
            // An id finds its server only in its own project, while findAnyProjectServerById
            // searches every open project.
            assertSame(script, script.id.find(project))
            assertNull(script.id.find(other))
            assertSame(otherScript, LanguageServerManager.findAnyProjectServerById(otherScript.id))
            assertEquals(listOf(script), manager.findServerConfigurations { it.serverInfo?.name == "script" })
        } finally {
            ProjectManager.getInstance().closeAndDispose(other)
        }

        // A restart replaces the configuration with one under a new id, and the old process exits
        // within 5 seconds.
        manager.ensureServerRestart(script)
        val restarted = manager.serverConfigurations().single().initialized()
        assertNotEquals(script.id, restarted.id)
        assertTrue((script.serverProcess as OSProcessHandler).process.waitFor(5, TimeUnit.SECONDS))
        manager.stopServer(restarted)
        assertTrue(manager.serverConfigurations().isEmpty())
        assertTrue((restarted.serverProcess as OSProcessHandler).process.waitFor(5, TimeUnit.SECONDS))
    }

    @Test
    fun `a killed server is reported and removed`() {
        val logged = CopyOnWriteArrayList<String>()
        // Collects the records of the java.util.logging logger named "#" followed by the class
        // name of LanguageServerManagerImpl.
        java.util.logging.Logger.getLogger("#" + LanguageServerManagerImpl::class.java.name).addHandler(object : StreamHandler() {
            override fun publish(record: LogRecord) {
                logged += record.message
            }
        })
        val script = startScript("commands")
        // A forced kill ends the process by signal 9, which Unix-like systems report as exit code
        // 128 + 9 = 137.
        ProcessHandle.of(script.serverProcessPid!!).get().destroyForcibly()
        waitUntil { manager.serverConfigurations().isEmpty() }
        // Exactly one record is expected, ending with exit code 137 and the text "script server
        // started".
        assertTrue(logged.single().endsWith("ended with exit code 137: script server started\n"), logged.toString())
        manager.ensureServerStarted(script.descriptor)
        assertNotEquals(script, manager.serverConfigurations().single())
    }

    @Test
    fun `commands are sent only when the server lists them, with a typed result, and custom requests too`() {
        val notifications = notifications()
        val script = startScript("commands")
        // sum with the arguments 1 and 2 is expected to give Total(3). other is not among the
        // server's commands, so execute returns null.
        assertEquals(Total(3), runBlocking { LanguageServerCommand.of<Total>("sum").execute(script, listOf(1, 2)) })
        assertNull(runBlocking { LanguageServerCommand.of<Total>("other").execute(script) })
        // Does not wait for the result, so the test polls until notifications for both sum calls
        // have arrived.
        LanguageServerCommand.executeCommand(script, ExecuteCommandParams("sum", listOf(4)))
        waitUntil { notifications.size == 2 }
        assertEquals(listOf("executed sum", "executed sum"), notifications.map { it.content })

        // The custom request goes through the EchoServer proxy and returns the map it sent.
        assertEquals(mapOf("a" to "b"), runBlocking { script.sendCustomRequestAsync(null) { echo(mapOf("a" to "b")) } })

        val none = startScript("none")
        // In mode none the server offers no executeCommand, so execute gives null.
        assertFalse(none.isSupported(null, executeCommandSupportedNames, null))
        assertNull(runBlocking { LanguageServerCommand.of<Total>("sum").execute(none) })
    }

    @Test
    fun `messages of both directions are published on the topic`() {
        // The listener subscribes before the server starts, so initialize is recorded too.
        val seen = CopyOnWriteArrayList<String>()
        project.messageBus.connect().subscribe(LanguageServerMessageListener.TOPIC, object : LanguageServerMessageListener {
            override fun request(descriptor: LanguageServerDescriptor<*>, message: RequestMessage, direction: MessageDirection) {
                seen += "$direction ${message.method}"
            }

            override fun response(descriptor: LanguageServerDescriptor<*>, message: ResponseMessage, direction: MessageDirection) {
                seen += "$direction response"
            }

            override fun notification(descriptor: LanguageServerDescriptor<*>, message: NotificationMessage, direction: MessageDirection) {
                seen += "$direction ${message.method}"
            }
        })
        manager.stopServer(startScript("commands"))
        // The expected order: initialize and its response, then initialized, then shutdown and its
        // response before exit.
        assertEquals(
            listOf("ClientToServer initialize", "ServerToClient response", "ClientToServer initialized", "ClientToServer shutdown", "ServerToClient response", "ClientToServer exit"),
            seen
        )
    }

    @Test
    fun `a server message is a notification of the generic group unless suppressed`() {
        val notifications = notifications()
        val window = object : ClientWindowUserInterfaceSupport() {
            override fun getMessageType(messageParams: MessageParams) =
                if (messageParams.message == "quiet") MessageDisplayType.Suppressed else MessageDisplayType.Notification
        }
        // The client is built on a descriptor that is never started, so showMessage is tested on
        // its own.
        val client = IdeLanguageClient(project, ScriptDescriptor(project, "none", object : ClientCustomization() {
            override val windowUserInterfaceSupport = window
        }))
        client.showMessage(MessageParams(MessageType.Warning, "hello"))
        client.showMessage(MessageParams(MessageType.Info, "quiet"))
        // Checked at once, with no polling: only "hello" becomes a notification, in the generic
        // group, with Warning turned into NotificationType.WARNING.
        assertEquals(listOf(window.genericNotificationGroup.displayId, "hello", NotificationType.WARNING), notifications.flatMap { listOf(it.groupId, it.content, it.type) })
    }
}
