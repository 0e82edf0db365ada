package com.altatix.client.response.ide

/** One keyboard shortcut: a keystroke, optionally followed by a second one. */
data class IdeShortcutResponse(val firstKeyStroke: String, val secondKeyStroke: String?)
