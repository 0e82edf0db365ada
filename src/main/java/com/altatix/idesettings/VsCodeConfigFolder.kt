package com.altatix.idesettings

import java.nio.file.Path

/** A VS Code family install's `User` configuration folder and its extensions folder. */
data class VsCodeConfigFolder(val label: String, val userDir: Path, val extensionsDir: Path)
