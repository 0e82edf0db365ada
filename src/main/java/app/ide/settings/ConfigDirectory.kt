/*
 * Presents a local config folder as a ResourceLoader. listNames returns the sorted names of XML
 * files in one subfolder, capped at MAX_LISTED_FILES. readBytes returns a file's bytes, or null
 * when the resolved path leaves the root, is not a regular file or is larger than MAX_FILE_BYTES.
 */
package app.ide.settings

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.fileSize
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.readBytes

internal const val MAX_LISTED_FILES = 500

internal const val MAX_FILE_BYTES = 2L * 1024 * 1024

/** [ResourceLoader] over a real local JetBrains IDE config folder. */
class ConfigDirectory(private val root: Path) : ResourceLoader {

    override fun listNames(name: String): List<String> {
        val dir = root.resolve(name)
        if (!dir.isDirectory()) return emptyList()
        // Sorting runs before limit, so the cap keeps the alphabetically first names.
        return Files.list(dir).use { stream ->
            stream
                .filter { it.isExistingXml() }
                .map { it.fileNameString() }
                .sorted()
                .limit(MAX_LISTED_FILES.toLong())
                .toList()
        }
    }

    override fun readBytes(name: String): ByteArray? {
        val file = root.resolve(name).normalize()
        // Normalizing first collapses ".." segments, so a name such as ../x resolves outside root
        // and is refused.
        if (!file.startsWith(root)) return null
        if (!file.isRegularFile() || file.fileSize() > MAX_FILE_BYTES) return null
        return file.readBytes()
    }

    private fun Path.isExistingXml(): Boolean = isRegularFile() && fileNameString().endsWith(".xml", ignoreCase = true)

    private fun Path.fileNameString(): String = fileName?.toString().orEmpty()
}
