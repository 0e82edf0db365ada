/*
 * Builds keymap and profile responses either from installed IDEs or from an uploaded file. Each
 * public call runs its blocking file work on the IO dispatcher through runInterruptible. Installed
 * JetBrains folders are wrapped in ConfigDirectory and passed to the shared KeymapResolver with
 * bundled keymaps included. Uploads are opened as an IdeSettingsArchive, which is closed after
 * use, and bundled keymaps are left out. Profiles pair editor settings from IdeSettingsMapper with
 * keymaps, while VS Code folders and .json or .jsonc uploads go through VsCodeSettingsReader
 * instead.
 */
package app.ide.settings

import com.altatix.client.response.ide.IdeKeymapsResponse
import com.altatix.client.response.ide.IdeProfileResponse
import com.altatix.client.response.ide.IdeProfilesResponse
import com.altatix.idesettings.IdeConfigFolders
import com.altatix.idesettings.IdeOs
import java.nio.file.Path
import kotlin.io.path.fileSize
import kotlin.io.path.readBytes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Reads IDE settings from local IDE config folders or from an uploaded
 * JetBrains settings file or VS Code settings file.
 */
class IdeSettingsService(
    private val configFolders: IdeConfigFolders,
    os: IdeOs,
    desktop: String?
) : IdeSettingsService2 {

    /**
     * Shared by every keymap and profile path, so the OS and desktop given to the constructor
     * shape all keymap output.
     */
    private val keymapLoader = KeymapResolver(os, desktop)

    /**
     * runInterruptible lets coroutine cancellation interrupt the blocking folder scan rather than
     * wait for it to finish.
     */
    override suspend fun fetchKeymaps(): IdeKeymapsResponse = runInterruptible(Dispatchers.IO) {
        keymapsFromFolders()
    }

    override suspend fun importKeymap(
        path: Path,
        name: String
    ): IdeKeymapsResponse = runInterruptible(Dispatchers.IO) {
        keymapFromFile(path = path, name = name)
    }

    override suspend fun fetchProfiles(): IdeProfilesResponse = runInterruptible(Dispatchers.IO) {
        profilesFromFolders()
    }

    override suspend fun importProfile(path: Path, name: String): IdeProfileResponse =
        runInterruptible(Dispatchers.IO) {
            profileFromFile(name = name, path = path)
        }

    private fun keymapsFromFolders(): IdeKeymapsResponse {
        // Keymaps from every detected IDE folder are concatenated into one list, in folder order.
        val keymaps = configFolders.findIdeFolders().flatMap { folder ->
            keymapLoader.loadKeymaps(
                at = ConfigDirectory(folder.path),
                ideLabel = folder.label,
                includeBundled = true
            )
        }
        return IdeKeymapsResponse(keymaps = keymaps)
    }

    private fun keymapFromFile(path: Path, name: String): IdeKeymapsResponse {
        // use closes the archive even when loading throws.
        return IdeSettingsArchive.openArchive(path).use { archive ->
            IdeKeymapsResponse(
                keymaps = keymapLoader.loadKeymaps(
                    at = archive,
                    ideLabel = name,
                    includeBundled = false
                )
            )
        }
    }

    private fun profilesFromFolders(): IdeProfilesResponse {
        // Checked once and applied to every JetBrains profile, not looked up per folder.
        val hasIdeaVimRc = configFolders.hasIdeaVimRc()
        val jetBrainsProfiles = configFolders.findIdeFolders().map { folder ->
            val directory = ConfigDirectory(folder.path)
            // Local ids take the form jetbrains:<label>, which keeps them distinct from the
            // jetbrains:upload:<name> ids given to uploads.
            IdeProfileResponse(
                id = "jetbrains:${folder.label}",
                label = folder.label,
                ide = "jetbrains",
                editorSettings = IdeSettingsMapper.buildEditorSettings(
                    resources = directory,
                    vimAvailable = hasIdeaVimRc
                ),
                keymaps = keymapLoader.loadKeymaps(
                    at = directory,
                    ideLabel = folder.label,
                    includeBundled = true
                )
            )
        }
        val vsCodeProfiles = configFolders.findVsCodeFolders().map(VsCodeSettingsReader::readProfile)
        // JetBrains profiles come first, followed by the VS Code ones.
        return IdeProfilesResponse(profiles = jetBrainsProfiles + vsCodeProfiles)
    }

    private fun profileFromFile(name: String, path: Path): IdeProfileResponse {
        // The extension of the supplied name picks the reader, not the file contents; any other
        // name is treated as a JetBrains archive.
        if (name.endsWith(".json", ignoreCase = true) || name.endsWith(".jsonc", ignoreCase = true)) {
            // The size is checked before readBytes, so a file over MAX_FILE_BYTES, the same cap
            // ConfigDirectory applies, is never loaded. The message states that cap as 2 MB.
            if (path.fileSize() > MAX_FILE_BYTES) {
                throw StatusException(
                    400,
                    "“$name” is larger than 2 MB and cannot be read as a VS Code settings file."
                )
            }
            return VsCodeSettingsReader.readUploadedProfile(
                bytes = path.readBytes(),
                name = name
            )
        }

        return IdeSettingsArchive.openArchive(path).use { archive ->
            IdeProfileResponse(
                id = "jetbrains:upload:$name",
                label = name,
                ide = "jetbrains",
                editorSettings = IdeSettingsMapper.buildEditorSettings(archive, false),
                keymaps = keymapLoader.loadKeymaps(
                    at = archive,
                    ideLabel = name,
                    includeBundled = false
                )
            )
        }
    }

    companion object Factory {
        /** Build against the real OS: locate installed IDEs and apply OS-specific keymaps. */
        fun create(): IdeSettingsService {
            // The same detected OS drives both folder lookup and keymap resolution.
            val os = IdeOs.detect()
            val home = Path.of(System.getProperty("user.home"))
            return IdeSettingsService(
                configFolders = IdeConfigFolders(
                    homeDir = home,
                    os = os,
                    env = System::getenv,
                ),
                os = os,
                desktop = System.getenv("XDG_CURRENT_DESKTOP")
            )
        }
    }
}
