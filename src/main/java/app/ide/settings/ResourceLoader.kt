package app.ide.settings

/**
 * Loads the raw bytes of IDE resources by path.
 */
interface ResourceLoader {

    /** List the file names directly under [path]. */
    fun listNames(path: String): List<String>

    /** Read the file at [path] and return its raw bytes. */
    fun readBytes(path: String): ByteArray?

    companion object
}
