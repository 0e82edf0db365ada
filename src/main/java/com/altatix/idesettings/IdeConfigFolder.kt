package com.altatix.idesettings

import java.nio.file.Path

/** A JetBrains IDE configuration folder and its human-readable label. */
data class IdeConfigFolder(val label: String, val path: Path)
