package app.ide.settings

import com.altatix.client.response.ide.IdeKeymapActionResponse
import com.altatix.client.response.ide.IdeShortcutResponse
import com.altatix.idesettings.ParsedKeymap
import java.io.ByteArrayInputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.xml.sax.helpers.DefaultHandler

/**
 * Pure JVM XML parsing for JetBrains keymap files.
 */
object KeymapXmlParser {

    /**
     * Parse a keymap XML document into a normalized [ParsedKeymap].
     *
     * @param bytes the raw XML bytes of a keymap file.
     * @return a [ParsedKeymap], or null if parsing fails or the document is not
     *   a usable JetBrains keymap (wrong root element / missing name).
     */
    fun parseKeymap(bytes: ByteArray): ParsedKeymap? {
        val root = parseDocument(bytes) ?: return null
        if (root.tagName != "keymap") return null

        // getAttribute returns an empty string for an absent attribute, so a missing name and a
        // blank name are both rejected.
        val name = root.getAttribute("name").takeIf { it.isNotBlank() } ?: return null
        val parent = root.getAttribute("parent").takeIf { it.isNotBlank() }

        // Merge duplicate <action> ids by appending their keyboard shortcuts.
        val actionMap = LinkedHashMap<String, MutableList<IdeShortcutResponse>>()
        for (action in root.getChildElements("action")) {
            val actionId = action.getAttribute("id").takeIf { it.isNotBlank() } ?: continue
            // The entry is created before the shortcuts are scanned, so an action with no usable
            // shortcut still appears with an empty list. Repeated ids keep their first-seen
            // position.
            val shortcuts = actionMap.getOrPut(actionId) { mutableListOf() }
            for (shortcut in action.getChildElements("keyboard-shortcut")) {
                val first = shortcut.getAttribute("first-keystroke").trim()
                // A shortcut without a first keystroke is dropped, and a blank second keystroke
                // becomes null.
                if (first.isEmpty()) continue
                val second = shortcut.getAttribute("second-keystroke").trim().ifEmpty { null }
                shortcuts += IdeShortcutResponse(firstKeyStroke = first, secondKeyStroke = second)
            }
        }

        return ParsedKeymap(
            name = name,
            parent = parent,
            actions = actionMap.map { (actionId, shortcuts) ->
                IdeKeymapActionResponse(actionId = actionId, shortcuts = shortcuts)
            },
        )
    }

    /**
     * Parse an `application` document and return the active keymap name
     * declared by its `KeymapManager` component.
     */
    fun parseActiveKeymapName(bytes: ByteArray): String? {
        val root = parseDocument(bytes) ?: return null
        if (root.tagName != "application") return null
        // Takes the first non-blank active_keymap name across all KeymapManager components, in
        // document order.
        return root.getChildElements("component")
            .filter { it.getAttribute("name") == "KeymapManager" }
            .flatMap { it.getChildElements("active_keymap") }
            .firstNotNullOfOrNull { it.getAttribute("name").takeIf { n -> n.isNotBlank() } }
    }

    /** Parse [bytes] into the document root element, or null on any error. */
    fun parseDocument(bytes: ByteArray): Element? = try {
        val factory = DocumentBuilderFactory.newInstance().apply {
            // Any document with a DOCTYPE makes parse throw, so no entity declarations are ever
            // processed and such input yields null.
            setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
        }
        val builder = factory.newDocumentBuilder().apply {
            // DefaultHandler ignores warnings and recoverable errors instead of printing them, and
            // rethrows fatal errors into the catch below.
            setErrorHandler(DefaultHandler())
        }
        builder.parse(ByteArrayInputStream(bytes)).documentElement
    } catch (e: Throwable) {
        null
    }

    /** Direct element children of this element with the given [tagName]. */
    fun Element.getChildElements(tagName: String): List<Element> {
        val childNodes = this.childNodes
        // Only direct Element children are kept; text, comment and deeper nodes are skipped.
        return (0 until childNodes.length)
            .mapNotNull { childNodes.item(it) as? Element }
            .filter { it.tagName == tagName }
    }
}
