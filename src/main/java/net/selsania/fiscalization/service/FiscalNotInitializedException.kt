/*
 * Exception type whose four constructors pass an optional message and cause straight to Exception.
 */
package net.selsania.fiscalization.service

class FiscalNotInitializedException: Exception {
    constructor(): super()
    constructor(message: String): super(message)
    constructor(message: String, cause: Throwable): super(message, cause)
    constructor(cause: Throwable): super(cause)
}
