package app.ide.settings

import com.altatix.client.response.ide.IdeEditorSettingsResponse
import com.altatix.client.response.ide.IdeProfileResponse
import com.altatix.client.response.ide.IdeSaveActionsResponse
import com.altatix.client.response.ide.IdeVsCodeKeybindingResponse
import com.altatix.idesettings.VsCodeConfigFolder
import java.nio.file.Files
import java.nio.file.Path
import tools.jackson.core.json.JsonReadFeature
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper

/**
 * Reads the IDE-profile slice out of a VS Code configuration folder (or out of a
 * single uploaded `settings.json` / `keybindings.json`, which has no folder behind it).
 *
 * VS Code settings files are JSONC — comments and trailing commas are allowed — so we
 * use a permissive Jackson mapper. Only top-level keys are read.
 */
object VsCodeSettingsReader {

    /**
     * Comments and trailing commas are accepted because VS Code writes and tolerates them in its
     * own settings files. Without these two features, such files would fail to parse and be
     * treated as missing.
     */
    private val mapper: JsonMapper = JsonMapper.builder()
        .enable(JsonReadFeature.ALLOW_JAVA_COMMENTS)
        .enable(JsonReadFeature.ALLOW_TRAILING_COMMA)
        .build()

    /** Reads the IDE-profile slice out of a discovered VS Code config folder. */
    fun readProfile(folder: VsCodeConfigFolder): IdeProfileResponse {
        val settings = readJsonFile(folder.userDir.resolve("settings.json"))
        val keybindings = readJsonFile(folder.userDir.resolve("keybindings.json"))
        // extensions.json lists the installed extensions as `identifier.id`, which tells
        // which vim extension is in use.
        val extensions = readJsonFile(folder.extensionsDir.resolve("extensions.json"))

        val editorSettings = readEditorSettings(settings, detectEditorFromExtensions(extensions))
        val vscodeKeybindings = readKeybindings(keybindings)

        return IdeProfileResponse(
            id = "vscode:${folder.label}",
            label = folder.label,
            ide = "vscode",
            editorSettings = editorSettings,
            vscodeKeybindings = vscodeKeybindings,
        )
    }

    /**
     * Build a VS Code profile from a single uploaded settings.json (object) or
     * keybindings.json (array).
     */
    fun readUploadedProfile(bytes: ByteArray, name: String): IdeProfileResponse {
        // Any parse failure, or a null tree, becomes the same 400 response. A malformed upload
        // therefore never leaks a Jackson exception.
        val node = runCatching { mapper.readTree(bytes) }.getOrNull()
            ?: throw StatusException(
                400,
                "“$name” is not a valid VS Code settings.json or keybindings.json file.",
            )
        // An object can only be settings.json and an array only keybindings.json, so each upload
        // fills exactly one half of the profile. Scalars are rejected.
        return when {
            node.isObject -> IdeProfileResponse(
                id = "vscode:upload:$name",
                label = name,
                ide = "vscode",
                editorSettings = readEditorSettings(node),
            )
            node.isArray -> IdeProfileResponse(
                id = "vscode:upload:$name",
                label = name,
                ide = "vscode",
                vscodeKeybindings = readKeybindings(node),
            )
            else -> throw StatusException(
                400,
                "“$name” is not a VS Code settings.json or keybindings.json file.",
            )
        }
    }

    /**
     * `extensionEditor` is a vim-extension hint the caller computed from extensions.json.
     * It wins over the inference from setting keys inside this function.
     */
    private fun readEditorSettings(settings: JsonNode?, extensionEditor: String? = null): IdeEditorSettingsResponse {
        // A missing or non-object settings.json still reports the vim extension found in
        // extensions.json.
        if (settings == null || !settings.isObject) {
            // Only the vim-extension hint is known here.
            return IdeEditorSettingsResponse(
                vimPlugin = if (extensionEditor != null) true else null,
                vimPluginEditor = extensionEditor,
            )
        }
        // window.autoDetectColorScheme makes VS Code follow the OS scheme, which maps
        // to the system slot.
        val colorTheme = readStringSetting(settings, "workbench.colorTheme")
        // Auto-detect overrides the theme's own classification, but colorTheme is still reported
        // unchanged.
        val colorScheme = if (readBooleanSetting(settings, "window.autoDetectColorScheme") == true) {
            "system"
        } else {
            ThemeNameUtils.classifyTheme(colorTheme)
        }
        val fontFamily = ThemeNameUtils.pickFontFamily(readStringSetting(settings, "editor.fontFamily"))
        // readIntSetting rounds half to even, then the result is clamped. For example, 12.5 → 12,
        // 30 → 24 and 8 → 10.
        val fontSize = readIntSetting(settings, "editor.fontSize")?.coerceIn(10, 24)
        val fontWeight = ThemeNameUtils.parseFontWeight(readStringOrNumberSetting(settings, "editor.fontWeight"))
        // Values are lowercased first, so "wordWrapColumn" matches "wordwrapcolumn". Unrecognised
        // values stay null instead of guessing.
        val softWrapFiles = when (readStringSetting(settings, "editor.wordWrap")?.lowercase()) {
            "off" -> false
            "on", "wordwrapcolumn", "bounded" -> true
            else -> null
        }
        val showLineNumbers = when (readStringSetting(settings, "editor.lineNumbers")?.lowercase()) {
            "off" -> false
            "on", "relative", "interval" -> true
            else -> null
        }
        val showMiniMap = readBooleanSetting(settings, "editor.minimap.enabled")
        val indentGuides = readBooleanSetting(settings, "editor.guides.indentation")
        val (rulerEnabled, rulerColumn) = readRulers(settings.get("editor.rulers"))
        // VS Code's auto-save modes collapse to a boolean:
        // off → false; onFocusChange / onWindowChange / afterDelay → true.
        val autoSave = when (readStringSetting(settings, "files.autoSave")?.lowercase()) {
            "off" -> false
            "onfocuschange", "onwindowchange", "afterdelay" -> true
            else -> null
        }
        // workbench.editor.limit splits across two keys: enabled (bool) + value (count).
        // Disabled → 0; enabled → the count clamped to 1..100; unset → the count clamped to 0..100.
        val openMode = when (readBooleanSetting(settings, "workbench.editor.limit.enabled")) {
            // An explicit false yields 0 whatever the count is.
            false -> 0
            // With the limit on, 0 becomes 1 and 150 becomes 100. An enabled limit never reports
            // 0.
            true -> readIntSetting(settings, "workbench.editor.limit.value")?.coerceIn(1, 100)
            // With the enabled key unset, a count of 0 stays 0.
            null -> readIntSetting(settings, "workbench.editor.limit.value")?.coerceIn(0, 100)
        }
        val saveActions = readSaveActions(settings)
        // The extension hint wins; otherwise infer the vim extension from its setting keys.
        val confidentEditor = extensionEditor
            ?: if (settings.propertyNames().any { it.startsWith("vscode-neovim.") }) "VSCode Neovim"
            else if (settings.propertyNames().any { it.startsWith("vim.") }) "VSCodeVim"
            else null
        return IdeEditorSettingsResponse(
            colorScheme = colorScheme,
            colorTheme = colorTheme,
            fontFamily = fontFamily,
            fontSize = fontSize,
            fontWeight = fontWeight,
            softWrapFiles = softWrapFiles,
            showLineNumbers = showLineNumbers,
            showMiniMap = showMiniMap,
            indentGuides = indentGuides,
            guideLineEnabled = rulerEnabled,
            guideLinePosition = rulerColumn,
            autoSave = autoSave,
            openMode = openMode,
            saveActions = saveActions,
            vimPlugin = if (confidentEditor != null) true else null,
            vimPluginEditor = confidentEditor,
        )
    }

    /**
     * `editor.rulers` is an array whose entries can be a bare column number or an object
     * `{column, ...}`. We pick the first entry with a positive column, clamped to 40..240.
     * An empty array means "rulers off" — distinct from an absent key.
     */
    private fun readRulers(node: JsonNode?): Pair<Boolean?, Int?> {
        if (node == null || !node.isArray) return null to null
        // An empty array is returned as (false, null), while a missing or non-array key is (null,
        // null).
        if (node.isEmpty) return false to null
        for (entry in node) {
            val col = when {
                // asInt truncates fractions, so 80.7 → 80.
                entry.isNumber -> entry.asInt()
                entry.isObject -> entry.get("column")?.takeIf { it.isNumber }?.asInt()
                else -> null
            }
            // Only the first positive column counts. For example, [0, 30, 120] gives (true, 40)
            // because 30 is clamped up to 40. If every entry is non-positive or unreadable, the
            // result is (null, null), the same as unset.
            if (col != null && col > 0) return true to col.coerceIn(40, 240)
        }
        return null to null
    }

    private fun readSaveActions(settings: JsonNode): IdeSaveActionsResponse? {
        val formatOnSave = readBooleanSetting(settings, "editor.formatOnSave")

        val codeActions = settings.get("editor.codeActionsOnSave")?.takeIf { it.isObject }
        val organizeImportsOnSave = codeActions?.let { readCodeActionFlag(it, "source.organizeImports") }
        val fixAllOnSave = codeActions?.let { readCodeActionFlag(it, "source.fixAll") }

        // Returns null rather than an object of all-null fields, so "nothing configured" has one
        // representation.
        if (formatOnSave == null && organizeImportsOnSave == null && fixAllOnSave == null) return null
        return IdeSaveActionsResponse(
            organizeImportsOnSave = organizeImportsOnSave,
            fixAllOnSave = fixAllOnSave,
            runOnSave = formatOnSave,
        )
    }

    /**
     * VS Code's `codeActionsOnSave` value can be a boolean or a string state.
     * "explicit" / "always" / "true" → true; "never" / "false" → false. Anything else is
     * treated as unknown (null).
     */
    private fun readCodeActionFlag(node: JsonNode, key: String): Boolean? {
        val n = node.get(key) ?: return null
        return when {
            n.isBoolean -> n.asBoolean()
            // Matching is case-insensitive, so "Explicit" counts as true.
            n.isString -> when (n.asString().lowercase()) {
                "always", "explicit", "true" -> true
                "never", "false" -> false
                else -> null
            }
            else -> null
        }
    }

    /**
     * Looks through extensions.json for the two vim-class extension ids and returns the
     * matching editor name, or null when neither is installed.
     */
    private fun detectEditorFromExtensions(extensions: JsonNode?): String? {
        if (extensions == null || !extensions.isArray) return null
        for (entry in extensions) {
            // Entries without a string identifier.id are skipped. The first vim extension in array
            // order decides the result.
            val id = entry.get("identifier")?.get("id")?.takeIf { it.isString }?.asString() ?: continue
            when (id.lowercase()) {
                "vscodevim.vim" -> return "VSCodeVim"
                "asvetliakov.vscode-neovim" -> return "VSCode Neovim"
            }
        }
        return null
    }

    private fun readKeybindings(keybindings: JsonNode?): List<IdeVsCodeKeybindingResponse> {
        if (keybindings == null || !keybindings.isArray) return emptyList()
        val out = mutableListOf<IdeVsCodeKeybindingResponse>()
        for (entry in keybindings) {
            // Entries without a non-blank key or command are dropped. File order is kept, and the
            // when clause is optional.
            if (!entry.isObject) continue
            val key = readStringSetting(entry, "key") ?: continue
            val command = readStringSetting(entry, "command") ?: continue
            out.add(
                IdeVsCodeKeybindingResponse(
                    command = command,
                    key = key,
                    whenClause = readStringSetting(entry, "when"),
                )
            )
        }
        return out
    }

    /** Parses a JSONC file of at most 2 MB. Returns null if it is missing, too large, or fails to parse. */
    private fun readJsonFile(path: Path): JsonNode? {
        // The size check runs before any bytes are read. The limit is 2 * 1024 * 1024 = 2,097,152
        // bytes, and a file exactly that size is allowed.
        if (!Files.isRegularFile(path) || Files.size(path) > MAX_FILE_BYTES) return null
        return runCatching {
            // Jackson's ALLOW_JAVA_COMMENTS handles // and /* */ comments.
            mapper.readTree(Files.readAllBytes(path))
        }.getOrNull()
    }

    /** Reads a top-level string setting, trimmed; blank values read as null. */
    private fun readStringSetting(node: JsonNode, key: String): String? =
        node.get(key)?.takeIf { it.isString }?.asString()?.trim()?.takeIf { it.isNotEmpty() }

    private fun readBooleanSetting(node: JsonNode, key: String): Boolean? =
        node.get(key)?.takeIf { it.isBoolean }?.asBoolean()

    /**
     * Double.toInt saturates, so 1e12 becomes Int.MAX_VALUE before any clamping. Math.rint rounds
     * 13.5 → 14 and 12.5 → 12.
     */
    private fun readIntSetting(node: JsonNode, key: String): Int? =
        node.get(key)?.takeIf { it.isNumber }?.let { Math.rint(it.asDouble()).toInt() }

    /**
     * `editor.fontWeight` shows up as either a string (`"500"`) or a JSON number (`500`);
     * both are returned as text.
     */
    private fun readStringOrNumberSetting(node: JsonNode, key: String): String? {
        val v = node.get(key) ?: return null
        return when {
            v.isString -> v.asString()
            // Numbers are truncated to an int, so 500.5 becomes "500". Strings pass through
            // untrimmed.
            v.isNumber -> v.asInt().toString()
            else -> null
        }
    }
}
