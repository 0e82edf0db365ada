package example

import app.ide.settings.IdeSettingsService
import app.ide.settings.StatusException
import java.nio.file.Path
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

/**
 * Runs one job of the library as a caller would and prints its response:
 * `profiles`, `keymaps`, `import-profile FILE [NAME]` or `import-keymap FILE [NAME]`.
 */
fun main(args: Array<String>) = runBlocking {
    val service = IdeSettingsService.create()
    val file = args.getOrNull(1)?.let { Path.of(it) }
    val name = args.getOrNull(2) ?: file?.fileName?.toString().orEmpty()
    try {
        val response = when (args.firstOrNull()) {
            "profiles" -> service.fetchProfiles()
            "keymaps" -> service.fetchKeymaps()
            "import-profile" -> service.importProfile(file ?: usage(), name)
            "import-keymap" -> service.importKeymap(file ?: usage(), name)
            else -> usage()
        }
        println(response)
    } catch (e: StatusException) {
        System.err.println("${e.statusCode} ${e.message}")
        exitProcess(1)
    }
}

private fun usage(): Nothing {
    System.err.println("usage: profiles | keymaps | import-profile FILE [NAME] | import-keymap FILE [NAME]")
    exitProcess(2)
}
