/*
 * Tests IdeConfigFolders on a Windows layout under a temp home: which JetBrains and Google folders
 * become IDE folders and in what order, which VS Code family installs are found, and how an
 * ideavimrc is detected.
 */
package com.altatix.idesettings

import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.createFile
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class IdeConfigFoldersTest {
    @TempDir
    lateinit var home: Path

    @Test
    fun `keeps the newest version of each product, admits only Android Studio under Google, IDEA first`() {
        val root = home.resolve("AppData/Roaming")
        listOf(
            "JetBrains/IntelliJIdea2024.3", "JetBrains/IntelliJIdea2024.10", "JetBrains/GoLand2024.2",
            "JetBrains/PyCharmCE2023.1", "JetBrains/IdeaIC2022.1", "JetBrains/consent",
            "Google/AndroidStudio2025.1", "Google/Chrome2024.1", "Cursor/User", "Code",
        ).forEach { root.resolve(it).createDirectories() }
        // Every variable lookup returns a blank string, and the expected paths are the default
        // AppData/Roaming and .cursor locations.
        val folders = IdeConfigFolders(home, IdeOs.WINDOWS) { " " }

        // 2024.10 beats 2024.3, so versions compare by number; IdeaIC and PyCharmCE count as their
        // own products; consent and Chrome are skipped.
        assertEquals(
            listOf(
                "IntelliJ IDEA 2024.10" to "JetBrains/IntelliJIdea2024.10",
                "IntelliJ IDEA Community 2022.1" to "JetBrains/IdeaIC2022.1",
                "Android Studio 2025.1" to "Google/AndroidStudio2025.1",
                "GoLand 2024.2" to "JetBrains/GoLand2024.2",
                "PyCharm Community 2023.1" to "JetBrains/PyCharmCE2023.1",
            ),
            folders.findIdeFolders().map { it.label to root.relativize(it.path).toString() },
        )
        // Code has no User folder, so only Cursor is listed.
        assertEquals(
            listOf(VsCodeConfigFolder("Cursor", root.resolve("Cursor/User"), home.resolve(".cursor/extensions"))),
            folders.findVsCodeFolders(),
        )
        assertFalse(folders.hasIdeaVimRc())
        home.resolve(".config/ideavim").createDirectories().resolve("ideavimrc").createFile()
        assertTrue(folders.hasIdeaVimRc())
    }
}
