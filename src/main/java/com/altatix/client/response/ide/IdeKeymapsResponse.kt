package com.altatix.client.response.ide

/** The keymaps found in local IDE config folders or in an uploaded settings archive. */
data class IdeKeymapsResponse(val keymaps: List<IdeKeymapResponse>)
