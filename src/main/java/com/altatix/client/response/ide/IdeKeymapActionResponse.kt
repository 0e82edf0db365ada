package com.altatix.client.response.ide

/** The keyboard shortcuts a keymap binds to one action id. */
data class IdeKeymapActionResponse(val actionId: String, val shortcuts: List<IdeShortcutResponse>)
