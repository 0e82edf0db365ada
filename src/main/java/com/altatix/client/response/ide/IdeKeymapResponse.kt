package com.altatix.client.response.ide

/**
 * One keymap of a [source] (an IDE label or an upload's name). A virtual keymap is the active
 * one that no file of its own holds, such as the OS stock keymap.
 */
data class IdeKeymapResponse(
    val source: String,
    val name: String,
    val parent: String? = null,
    val active: Boolean,
    val actions: List<IdeKeymapActionResponse> = emptyList(),
    val virtual: Boolean = false,
)
