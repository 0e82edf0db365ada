package com.altatix.idesettings

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.name

/**
 * Discovers the on-disk IDE configuration locations: the JetBrains
 * configuration folders, each VS Code family install's `User` configuration
 * folder with its extensions folder, and whether a personal `.ideavimrc`
 * already exists.
 *
 * Lookups return an empty result when a location is absent. Paths are
 * resolved relative to [homeDir] and the operating system.
 *
 * @param homeDir the home directory to resolve paths against.
 * @param os the operating system the configuration roots follow.
 * @param env reads an environment variable, returning null when unset.
 */
class IdeConfigFolders(
    private val homeDir: Path,
    private val os: IdeOs,
    private val env: (String) -> String?
) {

    /**
     * Finds the IDE configuration folders.
     *
     * A single machine can hold several versions of an IDE product side by
     * side, so only the newest version of each product is selected rather
     * than every installed version. Folders are returned with a human-readable
     * label ("Android Studio 2025.3.2", ...).
     *
     * @return the newest configuration folder per product; empty when none found
     */
    fun findIdeFolders(): List<IdeConfigFolder> {
        // Folders from both roots are pooled before grouping. A product name found under both
        // roots therefore yields a single newest entry.
        val candidates = candidateRoots().flatMap { (root, productFilter) ->
            scanProductFolders(root, productFilter)
        }

        // groupBy never yields an empty group, so maxWith cannot throw. When two versions compare
        // equal, the one listed first is kept, and that order comes from the directory listing.
        return candidates
            .groupBy { it.product }
            .map { (_, versions) ->
                // Keep only the newest version of each product.
                versions.maxWith(compareBy(versionComparator) { it.version })
            }
            .sortedWith(compareBy({ it.productOrderKey() }, { it.labelKey() }))
            .map { IdeConfigFolder(it.label, it.path) }
    }

    /**
     * Finds the `User` configuration folders of every Visual Studio Code
     * family install on the machine (VS Code, Insiders, Cursor, Windsurf,
     * VSCodium). Installs whose `User` folder is absent are skipped.
     *
     * Each configuration folder is paired with its extensions folder (as a
     * path under the home directory).
     *
     * @return the discovered VS Code configuration folders; empty when none
     */
    fun findVsCodeFolders(): List<VsCodeConfigFolder> {
        val configHome = resolveConfigHome()
        // Results follow the order of vsCodeApps. The extensions folder is paired without checking
        // that it exists.
        return vsCodeApps.mapNotNull { app ->
            val userFolder = configHome.resolve(app.configFolder).resolve("User")
            if (!userFolder.isDirectory()) return@mapNotNull null
            VsCodeConfigFolder(
                label = app.label,
                userDir = userFolder,
                extensionsDir = homeDir.resolve(app.extensionsFolder)
            )
        }
    }

    /**
     * Reports whether the home directory already holds a personal IdeaVim
     * configuration.
     *
     * Either `~/.ideavimrc` or `~/.config/ideavim/ideavimrc` counts as an
     * existing configuration.
     *
     * @return true when a personal ideavimrc exists
     */
    fun hasIdeaVimRc(): Boolean {
        // The first path is checked first, and a directory at either path does not count.
        return homeDir.resolve(".ideavimrc").isRegularFile() ||
            homeDir.resolve(".config/ideavim/ideavimrc").isRegularFile()
    }

    /**
     * The configuration roots to scan as (root, product-name filter) pairs,
     * following the operating system's conventions. A non-null filter
     * restricts the root to that one product's folders.
     *
     * @return the roots to scan, each with the product filter (or null)
     */
    private fun candidateRoots(): List<Pair<Path, String?>> {
        val configHome = resolveConfigHome()
        return listOf(
            configHome.resolve("JetBrains") to null,
            configHome.resolve("Google") to "AndroidStudio"
        )
    }

    /**
     * Resolves the operating system's user configuration root.
     *
     * @return the configuration root path
     */
    private fun resolveConfigHome(): Path {
        return when (os) {
            // On macOS no environment variable overrides the root.
            IdeOs.MAC -> homeDir.resolve("Library/Application Support")
            IdeOs.WINDOWS -> configHome("APPDATA", "AppData/Roaming")
            IdeOs.LINUX -> configHome("XDG_CONFIG_HOME", ".config")
        }
    }

    /**
     * Resolves a configuration root from an environment variable, falling back
     * to a path under the home directory when the variable is absent or blank.
     *
     * @param variable the environment variable that may override the root
     * @param fallback the path under the home directory used when it is unset
     * @return the resolved configuration root
     */
    private fun configHome(variable: String, fallback: String): Path {
        // A blank variable counts as unset. A relative value resolves against the working
        // directory, not homeDir.
        return env(variable)?.takeIf { it.isNotBlank() }?.let { Path.of(it) }
            ?: homeDir.resolve(fallback)
    }

    /**
     * Scans a configuration root for product-version folders. Each directory
     * directly under the root is parsed into its product name and version;
     * non-version folders are ignored and nested folders are not descended
     * into. An optional product filter admits only that product's folders.
     * A missing root yields an empty list.
     *
     * @param root the vendor configuration root to scan
     * @param productFilter when non-null, only folders of this product count
     * @return the product-version folders found under the root
     */
    private fun scanProductFolders(root: Path, productFilter: String?): List<Found> {
        if (!root.isDirectory()) return emptyList()

        // The listing stream holds an open directory handle, so it is collected with toList inside
        // use, before the handle is closed.
        return Files.list(root).use { entries ->
            entries
                .filter { folder -> folder.isDirectory() }
                .toList()
                .mapNotNull { folder ->
                    val match = versionPattern.matchEntire(folder.name) ?: return@mapNotNull null
                    val (product, versionText) = match.destructured
                    // Only the Google root passes a filter, so that root's other folders are not
                    // reported as products.
                    if (productFilter != null && product != productFilter) return@mapNotNull null

                    // The pattern only admits digits here, but a part too large for an Int still
                    // parses to 0 rather than failing the scan.
                    val version = versionText.split('.').map { it.toIntOrNull() ?: 0 }
                    // A product missing from productLabels keeps its raw name, so "GoLand2024.2"
                    // is labelled "GoLand 2024.2".
                    val label = "${productLabels[product] ?: product} $versionText"
                    Found(product, version, label, folder)
                }
        }
    }

    /**
     * A discovered IDE configuration folder candidate.
     *
     * @property product the product name parsed from the folder name
     * @property version the version components for newest-version comparison
     * @property label the human-readable label shown to the user
     * @property path the product configuration folder path
     */
    private data class Found(
        val product: String,
        val version: List<Int>,
        val label: String,
        val path: Path
    )

    /**
     * Orders the IntelliJ IDEA products (named with an Idea/IntelliJ prefix)
     * before all other products.
     */
    private fun Found.productOrderKey(): Boolean {
        /**
         * false sorts before true, so products starting with Idea or IntelliJ come first. Ties
         * within each half are broken by label.
         */
        return !product.startsWith("Idea") && !product.startsWith("IntelliJ")
    }

    /**
     * Builds the sort key that breaks ties between products by label.
     *
     * @return the label used as a secondary sort key
     */
    private fun Found.labelKey(): String {
        return label
    }

    /**
     * A known Visual Studio Code family install, with enough detail to locate
     * its `User` configuration folder and its extensions.
     *
     * @property configFolder the application folder under the config root
     * @property label the human-readable application name
     * @property extensionsFolder the extensions folder relative to the home directory
     */
    private data class VsCodeApp(
        val configFolder: String,
        val label: String,
        val extensionsFolder: String
    )

    private companion object {
        private val vsCodeApps = listOf(
            VsCodeApp("Code", "VS Code", ".vscode/extensions"),
            VsCodeApp("Code - Insiders", "VS Code Insiders", ".vscode-insiders/extensions"),
            VsCodeApp("Cursor", "Cursor", ".cursor/extensions"),
            VsCodeApp("Windsurf", "Windsurf", ".windsurf/extensions"),
            VsCodeApp("VSCodium", "VSCodium", ".vscode-oss/extensions")
        )

        /** A product-version folder: a letters product name then a dotted version. */
        private val versionPattern = Regex("([A-Za-z]+?)(\\d{4}(?:\\.\\d+)+)")

        /** Compares two parsed version component lists numerically. */
        private val versionComparator = Comparator<List<Int>> { a, b -> compareVersions(a, b) }

        /** Compares two dotted version components (missing trailing parts are zero). */
        private fun compareVersions(a: List<Int>, b: List<Int>): Int {
            // Versions compare part by part as numbers, so [2024, 3] is older than [2024, 10]. A
            // missing part counts as 0, so [2024, 1] and [2024, 1, 0] are equal.
            for (i in 0 until maxOf(a.size, b.size)) {
                val x = a.getOrElse(i) { 0 }
                val y = b.getOrElse(i) { 0 }
                if (x != y) return x.compareTo(y)
            }
            return 0
        }

        /** Display names for the known products. */
        private val productLabels = mapOf(
            "IntelliJIdea" to "IntelliJ IDEA",
            "IdeaIC" to "IntelliJ IDEA Community",
            "IdeaIE" to "IntelliJ IDEA Edu",
            "AndroidStudio" to "Android Studio",
            "PyCharmCE" to "PyCharm Community",
            "PhpStorm" to "PhpStorm",
            "RubyMine" to "RubyMine",
            "DataSpell" to "DataSpell",
            "DataGrip" to "DataGrip"
        )
    }
}
