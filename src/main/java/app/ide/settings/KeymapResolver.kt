package app.ide.settings

import com.altatix.client.response.ide.IdeKeymapResponse
import com.altatix.idesettings.IdeOs

/**
 * Lists one source's keymaps and flags the active one.
 */
internal class KeymapResolver(
    private val os: IdeOs,
    private val desktop: String?,
) {
    fun loadKeymaps(
        at: ResourceLoader,
        ideLabel: String,
        includeBundled: Boolean,
    ): List<IdeKeymapResponse> {
        // Entries that cannot be read or parsed are dropped.
        val parsed = at.listNames("keymaps")
            .mapNotNull { entry -> at.readBytes("keymaps/$entry")?.let(KeymapXmlParser::parseKeymap) }
        // The OS stock keymap is used only when no file names an active keymap.
        val activeName = findActiveKeymapName(at)
            ?: if (includeBundled) os.stockKeymap(desktop) else null

        val base = parsed.map { keymap ->
            IdeKeymapResponse(
                source = ideLabel,
                name = keymap.name,
                parent = keymap.parent,
                active = keymap.name == activeName,
                actions = keymap.actions,
            )
        }.let { keymaps ->
            // An active keymap without a file of its own is listed as a virtual entry in front.
            if (activeName != null && keymaps.none { it.name == activeName }) {
                listOf(
                    IdeKeymapResponse(
                        source = ideLabel,
                        name = activeName,
                        active = true,
                        virtual = true,
                    ),
                ) + keymaps
            } else keymaps
        }

        // Active keymaps first; the order is otherwise kept.
        return base.sortedWith(compareByDescending<IdeKeymapResponse> { it.active })
    }

    // The current OS folder is checked first, then the other OS folders, then the shared file.
    private fun findActiveKeymapName(resources: ResourceLoader): String? {
        // The current OS comes first, then the remaining OS values in declaration order.
        val candidates = buildList {
            add(os)
            addAll(IdeOs.entries.filterNot { it == os })
        }
        candidates.forEach { candidate ->
            val content = resources.readBytes("options/${candidate.folder}/keymap.xml") ?: return@forEach
            // A file without a parseable name falls through to the next OS folder.
            KeymapXmlParser.parseActiveKeymapName(content)?.let { return it }
        }
        return resources.readBytes("options/keymap.xml")?.let(KeymapXmlParser::parseActiveKeymapName)
    }
}
