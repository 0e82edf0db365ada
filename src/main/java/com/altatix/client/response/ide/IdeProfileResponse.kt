package com.altatix.client.response.ide

/** One IDE's settings: its editor settings, its JetBrains keymaps or its VS Code keybindings. */
data class IdeProfileResponse(
    val id: String,
    val label: String,
    val ide: String,
    val editorSettings: IdeEditorSettingsResponse? = null,
    val keymaps: List<IdeKeymapResponse> = emptyList(),
    val vscodeKeybindings: List<IdeVsCodeKeybindingResponse> = emptyList(),
)
