package app.ide.settings

/**
 * Pure-Kotlin naming helpers for IDE themes and fonts.
 */
object ThemeNameUtils {

    /** CSS generic font families that should not be exposed as a chosen font. */
    private val GENERIC_FONT_FAMILIES = setOf(
        "monospace",
        "sans-serif",
        "serif",
        "cursive",
        "fantasy",
        "system-ui",
        "ui-monospace",
    )

    /**
     * Classify a human-readable editor scheme/theme name as `"light"` or
     * `"dark"`, or null when the name is unknown.
     *
     * Strategy: substring containment against curated lowercase token lists,
     * checking LIGHT first, then DARK. Exact-equality fallbacks handle
     * canonical short names that don't carry strong signal mid-string.
     */
    fun classifyTheme(name: String?): String? {
        val n = name?.trim()?.lowercase() ?: return null
        if (n.isEmpty()) return null

        // Light tokens are tested first, so a name matching both lists is light: "Dark Light" →
        // "light".
        if (LIGHT_THEMES.any { n.contains(it) }) return "light"
        if (DARK_THEMES.any { n.contains(it) }) return "dark"

        // Only names with no token match reach here: "Default" → "light", "Default Blue" → null.
        return when (n) {
            "default", "intellij", "classic light" -> "light"
            else -> null
        }
    }

    /**
     * Pick the first usable family from a CSS-style comma-separated
     * `font_family` value, skipping generic family keywords and quotes.
     */
    fun pickFontFamily(raw: String?): String? {
        val trimmed = raw?.trim() ?: return null
        if (trimmed.isEmpty()) return null
        return trimmed.split(',')
            .asSequence()
            .map { it.trim().trim('\'', '"').trim() }
            .firstOrNull { it.isNotEmpty() && it.lowercase() !in GENERIC_FONT_FAMILIES }
    }

    /**
     * Map a font weight given either as a keyword (`"Bold"`/`"Light"`/`"Medium"`)
     * or as an int to a snapped CSS weight step (300/400/500/600/700). Returns
     * null when the value cannot be interpreted.
     */
    fun parseFontWeight(raw: String?): Int? {
        val lower = raw?.trim()?.lowercase() ?: return null
        if (lower.isEmpty()) return null

        // minBy keeps the first minimum, so ties snap down: 450 → 400, 950 → 700, 100 → 300.
        lower.toIntOrNull()?.let { value ->
            return FONT_WEIGHTS.minBy { kotlin.math.abs(it - value) }
        }

        return when {
            "bold" in lower && ("semi" in lower || "demi" in lower) -> 600
            "bold" in lower || "black" in lower || "heavy" in lower -> 700
            "medium" in lower -> 500
            "light" in lower || "thin" in lower || "hairline" in lower -> 300
            "regular" in lower || "normal" in lower || "book" in lower -> 400
            else -> null
        }
    }

    /** Snap targets for [parseFontWeight]. */
    private val FONT_WEIGHTS = listOf(300, 400, 500, 600, 700)

    /** Tokens that mark a theme name as light. */
    private val LIGHT_THEMES = listOf(
        "light",
        "latte",
        "dawn",
        "day",
        "white",
        "paper",
        "snow",
        "solarized light",
        "quiet",
        "pearl",
        "alabaster",
        "github default",
    )

    /** Tokens that mark a theme name as dark. */
    private val DARK_THEMES = listOf(
        "dark",
        "darcula",
        "dracula",
        "night",
        "noir",
        "obsidian",
        "monokai",
        "nord",
        "mocha",
        "macchiato",
        "frappe",
        "abyss",
        "dim",
        "black",
        "midnight",
        "carbon",
        "kimbie",
        "high contrast",
        "hc black",
        "tomorrow night",
        "ayu mirage",
        "one dark",
        "gruvbox",
        "synthwave",
        "palenight",
        "cobalt",
    )
}
