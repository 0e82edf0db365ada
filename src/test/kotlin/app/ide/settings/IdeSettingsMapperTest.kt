/*
 * Tests how editor settings are built from a JetBrains config folder's option files, and the name
 * helpers behind them. Each case writes XML into a fresh folder, runs
 * IdeSettingsMapper.buildEditorSettings on it and compares the whole IdeEditorSettingsResponse, so
 * any field the files leave unset must stay null.
 */
package app.ide.settings

import com.altatix.client.response.ide.IdeEditorSettingsResponse
import com.altatix.client.response.ide.IdeSaveActionsResponse
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.io.TempDir

class IdeSettingsMapperTest {
    @TempDir
    lateinit var temp: Path

    /**
     * Each call makes its own temp folder under temp, so files written by one call are never seen
     * by the next in the same test.
     */
    private fun settings(vararg files: Pair<String, String>, vimAvailable: Boolean = false) =
        IdeSettingsMapper.buildEditorSettings(ConfigDirectory(Files.createTempDirectory(temp, "ide").put(*files)), vimAvailable)

    @Test
    fun `option values are clamped and read strictly, soft wraps are on for anything but false`() {
        // FONT_SIZE 30 is expected to come out as 24 and EDITOR_TAB_LIMIT 500 as 100, SemiBold
        // gives weight 600, and "yes" leaves showLineNumbers null because only a real boolean is
        // accepted.
        assertEquals(
            IdeEditorSettingsResponse(fontSize = 24, fontWeight = 600, softWrapFiles = false, autoSave = true, openMode = 100),
            settings(
                "options/editor-font.xml" to options("DefaultFont", "FONT_SIZE" to "30", "FONT_REGULAR_SUB_FAMILY" to "SemiBold"),
                "options/editor.xml" to options("EditorSettings", "USE_SOFT_WRAPS" to "FALSE", "ARE_LINE_NUMBERS_SHOWN" to "yes"),
                "options/ide.general.xml" to options("GeneralSettings", "saveOnFrameDeactivation" to "true"),
                "options/ui.lnf.xml" to options("UISettings", "EDITOR_TAB_LIMIT" to "500"),
            ),
        )
        // Any value but false, such as MAIN_EDITOR, turns soft wraps on, and FALSE above shows
        // that the check ignores case.
        assertEquals(true, settings("options/editor.xml" to options("EditorSettings", "USE_SOFT_WRAPS" to "MAIN_EDITOR")).softWrapFiles)
    }

    @Test
    fun `the global scheme names the theme, the laf classifies it, and autodetect makes it system`() {
        val themed = settings(
            "options/laf.xml" to """<application><component name="LafManager"><laf themeId="Islands Dark"/></component></application>""",
            "options/colors.scheme.xml" to
                """<application><component name="EditorColorsManagerImpl"><global_color_scheme name="Light Custom"/></component></application>""",
        )
        // The scheme name "Light Custom" becomes the theme, but its kind comes from the laf's
        // "Islands Dark", so it is dark.
        assertEquals("Light Custom" to "dark", themed.colorTheme to themed.colorScheme)
        val auto = settings(
            "options/laf.xml" to
                """<application><component name="LafManager" autodetect="true"><laf class-name="a.b.DarculaLookAndFeel"/></component></application>""",
        )
        // With autodetect set the kind is system, and with no global scheme the theme name comes
        // from the laf class name, a.b.DarculaLookAndFeel giving Darcula.
        assertEquals("Darcula" to "system", auto.colorTheme to auto.colorScheme)
    }

    @Test
    fun `the right margin comes from code style schemes before the codestyles folder`() {
        val margin = { value: String -> "<code_scheme><option name=\"RIGHT_MARGIN\" value=\"$value\"/></code_scheme>" }
        val repository = settings(
            "options/code.style.schemes.xml" to "<application><component>${margin("300")}</component></application>",
            "codestyles/Default.xml" to margin("100"),
        )
        // The scheme's 300 is expected as 240, and the codestyles value of 100 is ignored because
        // the schemes file is read first.
        assertEquals(true to 240, repository.guideLineEnabled to repository.guideLinePosition)
        val folder = settings(
            "codestyles/A.xml" to "not xml",
            "codestyles/B.xml" to margin("100"),
            "options/editor.xml" to options("EditorSettings", "IS_RIGHT_MARGIN_SHOWN" to "false"),
        )
        // The unparsable A.xml is skipped and B.xml supplies 100, while IS_RIGHT_MARGIN_SHOWN
        // false turns the guide off but keeps its position.
        assertEquals(false to 100, folder.guideLineEnabled to folder.guideLinePosition)
    }

    @Test
    fun `save actions read their own files before actionOnSave, and a vim file or vimrc turns vim on`() {
        val saveActions = settings(
            "options/formatOnSave.xml" to options("FormatOnSaveOptions", "myRunOnSave" to "true"),
            "options/actionOnSave.xml" to "<application>" +
                "<component name=\"FormatOnSaveOptions\"><option name=\"myRunOnSave\" value=\"false\"/></component>" +
                "<component name=\"OptimizeImportsOnSaveOptions\"><option name=\"myRunOnSave\" value=\"true\"/></component>" +
                "</application>",
        ).saveActions
        // The true in formatOnSave.xml wins over the false in actionOnSave.xml, organize imports
        // is read from actionOnSave.xml, and fix all stays null because neither file sets it.
        assertEquals(IdeSaveActionsResponse(organizeImportsOnSave = true, runOnSave = true), saveActions)

        val vim = IdeEditorSettingsResponse(vimPlugin = true, vimPluginEditor = "IdeaVim")
        assertEquals(vim, settings("options/ideavim.xml" to "<application/>"))
        assertEquals(vim, settings(vimAvailable = true))
        assertEquals(IdeEditorSettingsResponse(), settings())
    }

    @Test
    fun `names skip generic fonts, snap weights, and classify light before dark`() {
        // Quotes and spaces are stripped, and generic families such as monospace and serif are
        // passed over for the first named font.
        assertEquals("Fira Code", ThemeNameUtils.pickFontFamily(" 'monospace', \"Fira Code\", serif"))
        // 450 snaps to 400, Black to 700 and Thin to 300, while a word that names no weight gives
        // null.
        assertEquals(listOf(400, 700, 300, null), listOf("450", "Black", "Thin", "x").map(ThemeNameUtils::parseFontWeight))
        // Dark Light counts as light because light is tested first; Monokai is dark, Default is
        // light and Default Blue is unknown.
        assertEquals(
            listOf("light", "dark", "light", null),
            listOf("Dark Light", "Monokai", "Default", "Default Blue").map(ThemeNameUtils::classifyTheme),
        )
    }
}
