package app.ide.settings

import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.createDirectories
import kotlin.io.path.outputStream
import kotlin.io.path.writeText

/** Writes each (relative name, text) pair under this folder and returns the folder. */
fun Path.put(vararg files: Pair<String, String>): Path = apply {
    files.forEach { (name, text) -> resolve(name).apply { parent.createDirectories() }.writeText(text) }
}

/** Writes a zip of the (entry name, text) pairs at this path and returns the path. */
fun Path.zip(vararg files: Pair<String, String>): Path = apply {
    ZipOutputStream(outputStream()).use { out ->
        files.forEach { (name, text) -> out.putNextEntry(ZipEntry(name)); out.write(text.toByteArray()) }
    }
}

/** An options file holding one component with the given options. */
fun options(component: String, vararg options: Pair<String, String>): String =
    "<application><component name=\"$component\">" +
        options.joinToString("") { (name, value) -> "<option name=\"$name\" value=\"$value\"/>" } +
        "</component></application>"

fun activeKeymap(name: String): String =
    "<application><component name=\"KeymapManager\"><active_keymap name=\"$name\"/></component></application>"

fun keymap(name: String, actions: String = ""): String = "<keymap name=\"$name\">$actions</keymap>"
