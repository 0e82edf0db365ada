package com.altatix.idesettings

import com.altatix.client.response.ide.IdeKeymapActionResponse

/** A keymap file's name, the keymap it extends, and its actions. */
data class ParsedKeymap(val name: String, val parent: String?, val actions: List<IdeKeymapActionResponse>)
