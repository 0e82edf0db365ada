package app.ide.settings

/** An error that carries a status code to report alongside its message. */
class StatusException(val statusCode: Int, override val message: String) : RuntimeException(message)
