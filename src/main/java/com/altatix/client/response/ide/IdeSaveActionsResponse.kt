package com.altatix.client.response.ide

/** What the IDE does when a file is saved; null where it is not known. */
data class IdeSaveActionsResponse(
    val organizeImportsOnSave: Boolean? = null,
    val fixAllOnSave: Boolean? = null,
    val runOnSave: Boolean? = null,
)
