/*
 * Tests VsCodeSettingsReader: how a VS Code settings.json maps to editor settings, what its off
 * and unknown values give, where the vim extension is detected from, and which keybindings are
 * kept. Most cases go through readUploadedProfile with the name settings.json, so only the given
 * JSON is read.
 */
package app.ide.settings

import com.altatix.client.response.ide.IdeEditorSettingsResponse
import com.altatix.client.response.ide.IdeSaveActionsResponse
import com.altatix.client.response.ide.IdeVsCodeKeybindingResponse
import com.altatix.idesettings.VsCodeConfigFolder
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.io.TempDir

class VsCodeSettingsReaderTest {
    private fun read(json: String) =
        VsCodeSettingsReader.readUploadedProfile(json.toByteArray(), "settings.json").editorSettings

    @Test
    fun `JSONC settings map to the editor settings`() {
        val json = """
            {
              // A comment, and a trailing comma below.
              "workbench.colorTheme": "Monokai", /* another */
              "window.autoDetectColorScheme": true,
              "editor.fontFamily": "monospace, 'JetBrains Mono'",
              "editor.fontSize": 12.5,
              "editor.fontWeight": 500,
              "editor.wordWrap": "wordWrapColumn",
              "editor.lineNumbers": "relative",
              "editor.rulers": [0, 30, 120],
              "files.autoSave": "afterDelay",
              "workbench.editor.limit.value": 150,
              "editor.formatOnSave": true,
              "editor.codeActionsOnSave": {"source.organizeImports": "Explicit", "source.fixAll": "never"},
            }
        """
        // Comments and the trailing comma are accepted; autoDetectColorScheme gives system, 12.5
        // is cut to 12, rulers [0, 30, 120] give 40, a limit of 150 gives 100, and Explicit and
        // never read as true and false.
        assertEquals(
            IdeEditorSettingsResponse(
                colorScheme = "system", colorTheme = "Monokai", fontFamily = "JetBrains Mono", fontSize = 12, fontWeight = 500,
                softWrapFiles = true, showLineNumbers = true, guideLineEnabled = true, guideLinePosition = 40, autoSave = true,
                openMode = 100, saveActions = IdeSaveActionsResponse(organizeImportsOnSave = true, fixAllOnSave = false, runOnSave = true),
            ),
            read(json),
        )
    }

    @Test
    fun `rulers, the editor limit, word wrap and auto save have off and unknown states`() {
        // A disabled editor limit gives openMode 0 whatever its value, and an empty rulers list
        // turns the guide off with no position.
        assertEquals(
            IdeEditorSettingsResponse(softWrapFiles = false, guideLineEnabled = false, autoSave = false, openMode = 0),
            read("""{"editor.rulers": [], "workbench.editor.limit.enabled": false, "workbench.editor.limit.value": 5,
                "editor.wordWrap": "off", "files.autoSave": "off"}"""),
        )
        // A ruler object's column is used, an enabled limit of 0 gives 1, and unrecognised
        // wordWrap and autoSave strings leave those fields null.
        assertEquals(
            IdeEditorSettingsResponse(guideLineEnabled = true, guideLinePosition = 90, openMode = 1),
            read("""{"editor.rulers": [{"column": 90}], "workbench.editor.limit.enabled": true, "workbench.editor.limit.value": 0,
                "editor.wordWrap": "sometimes", "files.autoSave": "later"}"""),
        )
    }

    @Test
    fun `the vim extension comes from extensions json before the setting keys`(@TempDir home: Path) {
        // With both a vscode-neovim key and a vim key set, VSCode Neovim is reported.
        assertEquals("VSCode Neovim", read("""{"vscode-neovim.ctrlKeysForNormalMode": [], "vim.leader": ","}""")?.vimPluginEditor)
        home.put(
            "User/settings.json" to """{"vscode-neovim.ctrlKeysForNormalMode": []}""",
            "extensions/extensions.json" to """[{"identifier": {}}, {"identifier": {"id": "VSCodeVim.Vim"}}]""",
        )
        // extensions.json outranks the settings key: the entry with an empty identifier is skipped
        // and VSCodeVim.Vim gives VSCodeVim.
        val profile = VsCodeSettingsReader.readProfile(VsCodeConfigFolder("VS Code", home.resolve("User"), home.resolve("extensions")))
        assertEquals(IdeEditorSettingsResponse(vimPlugin = true, vimPluginEditor = "VSCodeVim"), profile.editorSettings)
    }

    @Test
    fun `keybindings without a key or a command are dropped`() {
        val json = """[{"key": "ctrl+a", "command": "a"}, {"key": " ", "command": "b"}, {"command": "c"}, {"key": "ctrl+d"}, 5,
            {"key": "ctrl+e", "command": "e", "when": " "}]"""
        // A blank or missing key or command drops the entry, as does the non-object 5, and a blank
        // when clause becomes null.
        assertEquals(
            listOf(IdeVsCodeKeybindingResponse("a", "ctrl+a"), IdeVsCodeKeybindingResponse("e", "ctrl+e")),
            VsCodeSettingsReader.readUploadedProfile(json.toByteArray(), "keybindings.json").vscodeKeybindings,
        )
    }
}
