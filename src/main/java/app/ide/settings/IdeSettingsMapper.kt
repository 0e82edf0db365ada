/*
 * Builds an editor-settings response from the IDE's XML configuration files, read through a
 * ResourceLoader. buildEditorSettings loads several option components into name-to-value maps,
 * then calls helpers for the theme, right margin and save actions. It turns the raw strings into
 * typed, range-clamped values. A missing file or component gives an empty map or a null, so the
 * matching response field is left null and nothing fails.
 */
package app.ide.settings

import app.ide.settings.KeymapXmlParser.getChildElements
import com.altatix.client.response.ide.IdeEditorSettingsResponse
import com.altatix.client.response.ide.IdeSaveActionsResponse
import org.w3c.dom.Element

internal object IdeSettingsMapper {
    fun buildEditorSettings(
        resources: ResourceLoader,
        vimAvailable: Boolean,
    ): IdeEditorSettingsResponse {
        // readOptionMap returns an empty map when the file is absent, so each lookup below then
        // yields null.
        val editorFont = readOptionMap(resources.readBytes("options/editor-font.xml"), "DefaultFont")
        val editor = readOptionMap(resources.readBytes("options/editor.xml"), "EditorSettings")
        val ui = readOptionMap(resources.readBytes("options/ui.lnf.xml"), "UISettings")
        val general = readOptionMap(resources.readBytes("options/ide.general.xml"), "GeneralSettings")
        val theme = readThemeNames(resources)
        val rightMargin = readRightMargin(resources)
        val saveActions = readSaveActions(resources)

        val fontWeight = ThemeNameUtils.parseFontWeight(editorFont["FONT_REGULAR_SUB_FAMILY"])
        // Any non-blank value other than "false" (case-insensitive) counts as on. For example,
        // "true" or "1" gives true, "" gives false, and a missing option gives null.
        val useSoftWraps = editor["USE_SOFT_WRAPS"]?.let { value ->
            value.isNotBlank() && !value.equals("false", ignoreCase = true)
        }
        // Vim counts as enabled when the caller reports it available or either Vim settings file
        // exists. Below, takeIf turns a false into null.
        val vimEnabled = vimAvailable ||
            resources.readBytes("options/vim_settings.xml") != null ||
            resources.readBytes("options/ideavim.xml") != null

        // toBooleanStrictOrNull accepts only exactly "true" or "false". A font size of 30 is
        // clamped to 24. A found right margin implies the guide line is on when its flag is
        // absent. autoSaveIfInactive takes precedence over saveOnFrameDeactivation.
        return IdeEditorSettingsResponse(
            colorScheme = theme.second,
            colorTheme = theme.first,
            fontFamily = ThemeNameUtils.pickFontFamily(editorFont["FONT_FAMILY"]),
            fontSize = editorFont["FONT_SIZE"]?.toIntOrNull()?.coerceIn(10, 24),
            fontWeight = fontWeight,
            softWrapFiles = useSoftWraps,
            showLineNumbers = editor["ARE_LINE_NUMBERS_SHOWN"]?.toBooleanStrictOrNull(),
            indentGuides = editor["IS_INDENT_GUIDES_SHOWN"]?.toBooleanStrictOrNull(),
            guideLineEnabled = editor["IS_RIGHT_MARGIN_SHOWN"]?.toBooleanStrictOrNull()
                ?: rightMargin?.let { true },
            guideLinePosition = rightMargin,
            autoSave = general["autoSaveIfInactive"]?.toBooleanStrictOrNull()
                ?: general["saveOnFrameDeactivation"]?.toBooleanStrictOrNull(),
            openMode = ui["EDITOR_TAB_LIMIT"]?.toIntOrNull()?.coerceIn(0, 100),
            saveActions = saveActions,
            vimPlugin = vimEnabled.takeIf { it },
            vimPluginEditor = if (vimEnabled) "IdeaVim" else null,
        )
    }

    // Returns the colour scheme name and the theme kind.
    private fun readThemeNames(resources: ResourceLoader): Pair<String?, String?> {
        val lafDoc = resources.readBytes("options/laf.xml")?.let(KeymapXmlParser::parseDocument)
        val lafManager = lafDoc?.getChildElements("component")
            ?.firstOrNull { it.getAttribute("name") == "LafManager" }
        val autodetect = lafManager?.getAttribute("autodetect")?.toBooleanStrictOrNull() ?: false
        val laf = lafManager?.getChildElements("laf")?.firstOrNull()
        // A non-blank themeId is preferred. Otherwise the class name's last segment, minus
        // "LookAndFeel", is used, so "a.b.FooLookAndFeel" becomes "Foo".
        val themeName = laf?.getAttribute("themeId")?.trim()?.takeIf { it.isNotEmpty() }
            ?: laf?.getAttribute("class-name")?.substringAfterLast('.')?.removeSuffix("LookAndFeel")?.takeIf { it.isNotEmpty() }

        val schemeDoc = resources.readBytes("options/colors.scheme.xml")?.let(KeymapXmlParser::parseDocument)
        val colorsManager = schemeDoc?.getChildElements("component")
            ?.firstOrNull { it.getAttribute("name") == "EditorColorsManagerImpl" }
        val globalScheme = colorsManager?.getChildElements("global_color_scheme")
            ?.firstOrNull()
            ?.getAttribute("name")
            ?.trim()
            ?.takeIf { it.isNotEmpty() }

        // The global colour scheme outranks the theme name. The theme kind is "system" under
        // autodetect; otherwise the theme name is classified first, and then the scheme name.
        val schemeName = globalScheme ?: themeName
        val theme = when {
            autodetect -> "system"
            else -> ThemeNameUtils.classifyTheme(themeName) ?: ThemeNameUtils.classifyTheme(globalScheme)
        }
        return schemeName to theme
    }

    private fun readRightMargin(resources: ResourceLoader): Int? {
        val repoDoc = resources.readBytes("options/code.style.schemes.xml")?.let(KeymapXmlParser::parseDocument)
        // Values are clamped to 40..240, so 300 becomes 240. A missing or non-integer value falls
        // through to the codestyles entries.
        val repoValue = repoDoc?.let { findOptionValue(it, "RIGHT_MARGIN") }?.toIntOrNull()?.coerceIn(40, 240)
        if (repoValue != null) return repoValue

        // The first entry, in listNames order, holding an integer RIGHT_MARGIN wins. Unreadable
        // entries are skipped.
        resources.listNames("codestyles").forEach { entry ->
            val doc = resources.readBytes("codestyles/$entry")?.let(KeymapXmlParser::parseDocument) ?: return@forEach
            val value = findOptionValue(doc, "RIGHT_MARGIN")?.toIntOrNull()?.coerceIn(40, 240)
            if (value != null) return value
        }
        return null
    }

    private fun readSaveActions(resources: ResourceLoader): IdeSaveActionsResponse? {
        // For each action, the dedicated file wins. actionOnSave.xml is consulted only when that
        // file gives null, meaning it is absent or holds a non-strict boolean.
        val formatOnSave = readOptionMap(resources.readBytes("options/formatOnSave.xml"), "FormatOnSaveOptions")["myRunOnSave"]
            ?.toBooleanStrictOrNull()
            ?: readOptionMap(resources.readBytes("options/actionOnSave.xml"), "FormatOnSaveOptions")["myRunOnSave"]
                ?.toBooleanStrictOrNull()
        val optimizeImportsOnSave = readOptionMap(resources.readBytes("options/optimizeImportsOnSave.xml"), "OptimizeImportsOnSaveOptions")["myRunOnSave"]
            ?.toBooleanStrictOrNull()
            ?: readOptionMap(resources.readBytes("options/actionOnSave.xml"), "OptimizeImportsOnSaveOptions")["myRunOnSave"]
                ?.toBooleanStrictOrNull()
        // With neither setting found, no save-actions object is returned at all.
        if (formatOnSave == null && optimizeImportsOnSave == null) return null
        return IdeSaveActionsResponse(
            organizeImportsOnSave = optimizeImportsOnSave,
            runOnSave = formatOnSave,
        )
    }

    private fun readOptionMap(bytes: ByteArray?, componentName: String): Map<String, String> {
        val doc = bytes?.let(KeymapXmlParser::parseDocument) ?: return emptyMap()
        // Only the first component whose name attribute matches is read.
        val component = doc.getChildElements("component").firstOrNull { it.getAttribute("name") == componentName } ?: return emptyMap()
        return buildMap {
            component.getChildElements("option").forEach { option ->
                val name = option.getAttribute("name").trim()
                // Options whose name is blank after trimming are skipped.
                if (name.isEmpty()) return@forEach
                val value = option.getAttribute("value")
                // The DOM's getAttribute returns "" for a missing attribute, so hasAttribute keeps
                // an explicitly empty value while still dropping options with no value. A repeated
                // name overwrites the earlier entry.
                if (value.isNotEmpty() || option.hasAttribute("value")) put(name, value)
            }
        }
    }

    // Depth-first search for <option name="..." value="..."/> anywhere below the element.
    private fun findOptionValue(element: Element, optionName: String): String? {
        // The element itself is matched before its children, and the option must carry a value
        // attribute to count.
        if (element.tagName == "option" && element.getAttribute("name") == optionName && element.hasAttribute("value")) {
            return element.getAttribute("value")
        }
        val childNodes = element.childNodes
        // Children are visited in document order, and text and other non-element nodes are
        // skipped. The first match in pre-order wins, so a match inside an earlier sibling's
        // subtree beats one in a later sibling.
        for (i in 0 until childNodes.length) {
            val child = childNodes.item(i) as? Element ?: continue
            findOptionValue(child, optionName)?.let { return it }
        }
        return null
    }
}
