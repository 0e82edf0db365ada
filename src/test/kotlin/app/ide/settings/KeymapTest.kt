/*
 * Tests how KeymapResolver picks the active keymap from the per-OS and shared keymap.xml files and
 * when it adds the OS stock keymap as a virtual entry, and how KeymapXmlParser reads or rejects a
 * keymap file. Files are written under the temp dir and loaded with the source label IDE.
 */
package app.ide.settings

import com.altatix.client.response.ide.IdeKeymapActionResponse
import com.altatix.client.response.ide.IdeKeymapResponse
import com.altatix.client.response.ide.IdeShortcutResponse
import com.altatix.idesettings.IdeOs
import com.altatix.idesettings.ParsedKeymap
import java.nio.file.Path
import kotlin.io.path.deleteExisting
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.junit.jupiter.api.io.TempDir

class KeymapTest {
    @TempDir
    lateinit var dir: Path

    private fun load(os: IdeOs, desktop: String?, includeBundled: Boolean) =
        KeymapResolver(os, desktop).loadKeymaps(ConfigDirectory(dir), "IDE", includeBundled)

    @Test
    fun `the current OS's keymap file names the active keymap before the other OSes' and the shared file`() {
        dir.put(
            "options/keymap.xml" to activeKeymap("Shared"),
            "options/mac/keymap.xml" to "<application/>",
            "options/windows/keymap.xml" to activeKeymap("Win"),
            "options/linux/keymap.xml" to activeKeymap("Lin"),
        )
        // Gives the name of the single keymap flagged active for the given OS, with no desktop and
        // no bundled entry.
        fun active(os: IdeOs) = load(os, null, false).single { it.active }.name
        assertEquals("Lin", active(IdeOs.LINUX))
        // The mac file names none, and windows comes before linux.
        assertEquals("Win", active(IdeOs.MAC))
        dir.resolve("options/windows/keymap.xml").deleteExisting()
        dir.resolve("options/linux/keymap.xml").deleteExisting()
        // With the Windows and Linux files gone and the mac file naming none, the shared
        // options/keymap.xml decides.
        assertEquals("Shared", active(IdeOs.LINUX))
    }

    @Test
    fun `the OS stock keymap is a virtual entry in front for local folders only`() {
        dir.put("keymaps/Mine.xml" to keymap("Mine"))
        val mine = IdeKeymapResponse("IDE", "Mine", active = false)
        // No keymap.xml names an active keymap, so with includeBundled the KDE stock keymap goes
        // first, flagged active and virtual, and Mine stays inactive.
        assertEquals(
            listOf(IdeKeymapResponse("IDE", "Default for KDE", active = true, virtual = true), mine),
            load(IdeOs.LINUX, "KDE", true),
        )
        assertEquals(listOf(mine), load(IdeOs.LINUX, "KDE", false))
        // Desktop values are matched by substring, so ubuntu:GNOME picks the GNOME default, and a
        // null desktop falls back to XWin.
        assertEquals(
            listOf("Mac OS X 10.5+", "\$default", "Default for GNOME", "Default for XWin"),
            listOf(IdeOs.MAC to null, IdeOs.WINDOWS to null, IdeOs.LINUX to "ubuntu:GNOME", IdeOs.LINUX to null)
                .map { (os, desktop) -> os.stockKeymap(desktop) },
        )
    }

    @Test
    fun `keymap files merge repeated actions, drop shortcuts without a keystroke and reject other documents`() {
        val xml = """
            <keymap name="K" parent="P">
              <action id="A"><keyboard-shortcut first-keystroke=" ctrl A " second-keystroke=" "/></action>
              <action id="B"><keyboard-shortcut first-keystroke=""/></action>
              <action id="A"><keyboard-shortcut first-keystroke="alt A" second-keystroke="B"/></action>
            </keymap>
        """.trimIndent()
        // Keystrokes are trimmed and a blank second one becomes null; B's empty first keystroke
        // drops its only shortcut but keeps the action; the second A block is merged into the
        // first, in order.
        assertEquals(
            ParsedKeymap(
                "K", "P",
                listOf(
                    IdeKeymapActionResponse("A", listOf(IdeShortcutResponse("ctrl A", null), IdeShortcutResponse("alt A", "B"))),
                    IdeKeymapActionResponse("B", emptyList()),
                ),
            ),
            KeymapXmlParser.parseKeymap(xml.toByteArray()),
        )
        // A keymap without a name, another root element, a document with a DOCTYPE and non-XML
        // text all parse to null.
        listOf("<keymap/>", "<other name=\"K\"/>", "<!DOCTYPE keymap><keymap name=\"K\"/>", "not xml").forEach {
            assertNull(KeymapXmlParser.parseKeymap(it.toByteArray()), it)
        }
    }
}
