package com.altatix.client.response.ide

/**
 * Editor settings read from an IDE. [colorScheme] is the theme's kind ("light", "dark" or
 * "system") and [colorTheme] its name. A setting that could not be read is null.
 */
data class IdeEditorSettingsResponse(
    val colorScheme: String? = null,
    val colorTheme: String? = null,
    val fontFamily: String? = null,
    val fontSize: Int? = null,
    val fontWeight: Int? = null,
    val softWrapFiles: Boolean? = null,
    val showLineNumbers: Boolean? = null,
    val showMiniMap: Boolean? = null,
    val indentGuides: Boolean? = null,
    val guideLineEnabled: Boolean? = null,
    val guideLinePosition: Int? = null,
    val autoSave: Boolean? = null,
    val openMode: Int? = null,
    val saveActions: IdeSaveActionsResponse? = null,
    val vimPlugin: Boolean? = null,
    val vimPluginEditor: String? = null,
)
