package com.altatix.idesettings

/**
 * The operating systems whose IDE config layouts are known.
 *
 * @property folder the subfolder of a config's `options/` that holds this OS's keymap.xml
 */
enum class IdeOs(val folder: String) {
    MAC("mac"),
    WINDOWS("windows"),
    LINUX("linux");

    /**
     * The IDE's bundled default keymap on this OS, taken as active when no keymap.xml names one.
     * On Linux it follows [desktop], the XDG_CURRENT_DESKTOP value such as "ubuntu:GNOME".
     */
    fun stockKeymap(desktop: String?): String = when (this) {
        MAC -> "Mac OS X 10.5+"
        WINDOWS -> "\$default"
        LINUX -> when {
            desktop?.contains("GNOME") == true -> "Default for GNOME"
            desktop?.contains("KDE") == true -> "Default for KDE"
            else -> "Default for XWin"
        }
    }

    companion object {
        /** The running OS, from the os.name property. */
        fun detect(): IdeOs {
            val name = System.getProperty("os.name").lowercase()
            return when {
                name.startsWith("mac") || name.startsWith("darwin") -> MAC
                name.startsWith("windows") -> WINDOWS
                else -> LINUX
            }
        }
    }
}
