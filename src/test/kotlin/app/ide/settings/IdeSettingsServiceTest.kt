/*
 * Tests IdeSettingsService end to end on files written into a temp home: profiles and keymaps
 * found in local IDE folders, and those imported from an uploaded zip or JSON file. The service is
 * built for Linux on GNOME and reads environment variables from the variables map, so a test can
 * set XDG_CONFIG_HOME before first use. Failures are checked by StatusException's status code.
 */
package app.ide.settings

import com.altatix.client.response.ide.IdeEditorSettingsResponse
import com.altatix.client.response.ide.IdeKeymapActionResponse
import com.altatix.client.response.ide.IdeKeymapResponse
import com.altatix.client.response.ide.IdeKeymapsResponse
import com.altatix.client.response.ide.IdeProfileResponse
import com.altatix.client.response.ide.IdeShortcutResponse
import com.altatix.client.response.ide.IdeVsCodeKeybindingResponse
import com.altatix.idesettings.IdeConfigFolders
import com.altatix.idesettings.IdeOs
import java.nio.file.Path
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class IdeSettingsServiceTest {
    @TempDir
    lateinit var home: Path
    /**
     * Environment lookups read this map, and a key that was never put here reads as null.
     */
    private val variables = mutableMapOf<String, String>()
    /**
     * Lazy because home is a lateinit field that JUnit fills after the instance is built, so
     * building the service in an initializer would read it too early.
     */
    private val service by lazy {
        IdeSettingsService(IdeConfigFolders(home, IdeOs.LINUX) { variables[it] }, IdeOs.LINUX, "GNOME")
    }

    /**
     * One JetBrains config: Fira Code at 14, a Linux keymap.xml naming Mine as active, and two
     * keymap files, one binding ctrl F to Find.
     */
    private val jetBrainsFiles = arrayOf(
        "options/editor-font.xml" to options("DefaultFont", "FONT_FAMILY" to "Fira Code", "FONT_SIZE" to "14"),
        "options/linux/keymap.xml" to activeKeymap("Mine"),
        "keymaps/Mine.xml" to keymap("Mine", "<action id=\"Find\"><keyboard-shortcut first-keystroke=\"ctrl F\"/></action>"),
        "keymaps/Other.xml" to keymap("Other"),
    )
    private val jetBrainsSettings = IdeEditorSettingsResponse(fontFamily = "Fira Code", fontSize = 14)

    /**
     * Because keymap.xml names Mine, the expected list holds no virtual stock keymap; source is
     * the folder label or the upload's name.
     */
    private fun keymaps(source: String) = listOf(
        IdeKeymapResponse(
            source, "Mine", active = true,
            actions = listOf(IdeKeymapActionResponse("Find", listOf(IdeShortcutResponse("ctrl F", null)))),
        ),
        IdeKeymapResponse(source, "Other", active = false),
    )

    @Test
    fun `fetchProfiles gives a profile for a JetBrains folder and a VS Code install`() = runBlocking<Unit> {
        // Both the JetBrains and the VS Code folders are looked up under XDG_CONFIG_HOME, so they
        // are written below home/config.
        variables["XDG_CONFIG_HOME"] = "$home/config"
        home.resolve("config/JetBrains/IntelliJIdea2024.3").put(*jetBrainsFiles)
        home.resolve("config/Code/User").put(
            "settings.json" to """{"editor.fontSize": 15}""",
            "keybindings.json" to """[{"key": "ctrl+p", "command": "quickOpen"}]""",
        )
        val (jetBrains, vsCode) = service.fetchProfiles().profiles.also { assertEquals(2, it.size) }
        // The folder IntelliJIdea2024.3 is labelled IntelliJ IDEA 2024.3, and the id joins the IDE
        // kind and that label.
        assertEquals(
            IdeProfileResponse("jetbrains:IntelliJ IDEA 2024.3", "IntelliJ IDEA 2024.3", "jetbrains", jetBrainsSettings, keymaps("IntelliJ IDEA 2024.3")),
            jetBrains,
        )
        assertEquals(
            IdeProfileResponse(
                "vscode:VS Code", "VS Code", "vscode", IdeEditorSettingsResponse(fontSize = 15),
                vscodeKeybindings = listOf(IdeVsCodeKeybindingResponse("quickOpen", "ctrl+p")),
            ),
            vsCode,
        )
    }

    @Test
    fun `fetchKeymaps lists a folder's keymaps with the active one flagged`() = runBlocking<Unit> {
        // Without XDG_CONFIG_HOME the default .config under home is searched.
        home.resolve(".config/JetBrains/IntelliJIdea2024.3").put(*jetBrainsFiles)
        assertEquals(IdeKeymapsResponse(keymaps("IntelliJ IDEA 2024.3")), service.fetchKeymaps())
    }

    @Test
    fun `importProfile reads an export zip`() = runBlocking<Unit> {
        val zip = home.resolve("export.zip").zip(*jetBrainsFiles)
        // Uploads get ids of the form kind:upload:name and use the given name as label and keymap
        // source.
        assertEquals(
            IdeProfileResponse("jetbrains:upload:export.zip", "export.zip", "jetbrains", jetBrainsSettings, keymaps("export.zip")),
            service.importProfile(zip, "export.zip"),
        )
    }

    @Test
    fun `importProfile reads a settings json and a keybindings json`() = runBlocking<Unit> {
        val settings = home.resolve("settings.json").apply { writeText("""{"workbench.colorTheme": "Solarized Light"}""") }
        assertEquals(
            IdeProfileResponse(
                "vscode:upload:settings.json", "settings.json", "vscode",
                IdeEditorSettingsResponse(colorScheme = "light", colorTheme = "Solarized Light"),
            ),
            service.importProfile(settings, "settings.json"),
        )
        // The upload's name, not its path, picks the reader.
        val keybindings = home.resolve("upload").apply { writeText("""[{"key": "ctrl+p", "command": "quickOpen", "when": "editorFocus"}]""") }
        // The upper-case .JSONC ending still selects the keybindings reader, which leaves editor
        // settings null.
        val profile = service.importProfile(keybindings, "keybindings.JSONC")
        assertNull(profile.editorSettings)
        assertEquals(listOf(IdeVsCodeKeybindingResponse("quickOpen", "ctrl+p", "editorFocus")), profile.vscodeKeybindings)
    }

    @Test
    fun `importKeymap reads an export zip and refuses a file that is not one`() = runBlocking<Unit> {
        val zip = home.resolve("export.zip").zip(*jetBrainsFiles)
        // The name passed to importKeymap, not the file's own name, becomes each keymap's source.
        assertEquals(IdeKeymapsResponse(keymaps("My keys")), service.importKeymap(zip, "My keys"))
        val text = home.resolve("notes.zip").apply { writeText("not a zip") }
        // A file named .zip that is not a zip archive is refused with 400.
        assertEquals(400, assertFailsWith<StatusException> { service.importKeymap(text, "notes.zip") }.statusCode)
    }

    @Test
    fun `a json upload over 2 MB, broken JSON and a JSON scalar give 400`() = runBlocking<Unit> {
        // 2 MiB of spaces plus {} is just over the size limit, the second text stops mid-object,
        // and 42 parses but is a scalar.
        for (text in listOf(" ".repeat(2 * 1024 * 1024) + "{}", """{"a": """, "42")) {
            val upload = home.resolve("upload.json").apply { writeText(text) }
            val error = assertFailsWith<StatusException> { service.importProfile(upload, "upload.json") }
            assertEquals(400, error.statusCode)
            // The error message has to name the upload.
            assertTrue("upload.json" in error.message, error.message)
        }
    }

    @Test
    fun `an archive entry over 2 MB and a name that leaves the config folder read as nothing`() {
        // 2_097_153 bytes is one past 2 MiB and 2_097_152 exactly 2 MiB, so an entry of exactly 2
        // MiB is still read.
        val zip = home.resolve("big.zip").zip("options/big.xml" to "x".repeat(2_097_153), "options/max.xml" to "x".repeat(2_097_152))
        IdeSettingsArchive.openArchive(zip).use { archive ->
            assertNull(archive.readBytes("options/big.xml"))
            assertEquals(2_097_152, archive.readBytes("options/max.xml")?.size)
        }
        home.put("secret.xml" to "<a/>", "config/options/ok.xml" to "<a/>")
        val directory = ConfigDirectory(home.resolve("config"))
        // A relative name that climbs out of the config folder reads as null even though the file
        // exists.
        assertNull(directory.readBytes("../secret.xml"))
        assertNotNull(directory.readBytes("options/ok.xml"))
    }
}
