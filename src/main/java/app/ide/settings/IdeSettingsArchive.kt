package app.ide.settings

import java.io.Closeable
import java.nio.file.Path
import java.util.zip.ZipException
import java.util.zip.ZipFile

/**
 * Random-access view into an IDE "Export Settings" `.zip` archive. Names returned
 * by [listNames] and accepted by [readBytes] are paths *inside* the archive.
 */
class IdeSettingsArchive private constructor(private val zip: ZipFile) : Closeable, ResourceLoader {

    companion object Opener {
        /**
         * Opens the export archive at [path]. Throws [StatusException] (400) when the file
         * isn't a zip archive.
         */
        fun openArchive(path: Path): IdeSettingsArchive =
            try {
                // The archive owns the open ZipFile until close(). Only ZipException becomes a
                // 400; other I/O errors propagate.
                IdeSettingsArchive(ZipFile(path.toFile()))
            } catch (e: ZipException) {
                throw StatusException(
                    400,
                    "That file is not a settings archive. In the IDE, export one with " +
                        "File → Manage IDE Settings → Export Settings."
                )
            }
    }

    /**
     * Lists direct children of [prefix] that are XML files, sorted and capped at 500 entries.
     */
    override fun listNames(prefix: String): List<String> {
        // The trailing slash keeps "options" from matching "optionsX/…". With prefix "options",
        // "options/editor.xml" yields "editor.xml", and "options/mac/a.xml" is excluded by the
        // next filter.
        val needle = "$prefix/"
        return zip.stream()
            .filter { entry -> !entry.isDirectory && entry.name.startsWith(needle) }
            .map { entry -> entry.name.removePrefix(needle) }
            .filter { name -> !name.contains('/') && name.endsWith(".xml", ignoreCase = true) }
            .sorted()
            .limit(MAX_LISTED_FILES.toLong())
            .toList()
    }

    /** Reads one entry's bytes. Returns null if the entry is missing, a directory, or > 2 MB. */
    override fun readBytes(name: String): ByteArray? {
        val entry = zip.getEntry(name) ?: return null
        if (entry.isDirectory) return null
        // Reading one byte past the 2,097,152-byte cap detects oversized entries without trusting
        // the declared size.
        val capped = zip.getInputStream(entry).use { it.readNBytes(MAX_FILE_BYTES.toInt() + 1) }
        if (capped.size > MAX_FILE_BYTES) return null
        return capped
    }

    override fun close() = zip.close()
}
