package com.altatix.client.response.ide

/** One VS Code keybinding: a command bound to a key, with its optional when clause. */
data class IdeVsCodeKeybindingResponse(val command: String, val key: String, val whenClause: String? = null)
