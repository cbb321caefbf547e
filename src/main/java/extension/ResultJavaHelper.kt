package extension

/**
 * Result is an inline class, so these wrappers expose its members to callers outside Kotlin.
 */
object ResultJavaHelper {
    fun isSuccess(result: Result<*>): Boolean {
        return result.isSuccess
    }

    fun <T> getOrNull(result: Result<T>): T? {
        return result.getOrNull()
    }

    /**
     * Only a failure invokes other, and its value replaces the exception.
     */
    fun <T> getOrElse(result: Result<T>, other: (() -> T)): T {
        return result.getOrElse { other() }
    }

    fun <T> exceptionOrNull(result: Result<T>): Throwable? {
        return result.exceptionOrNull()
    }

    // Throws [other] for a failure and also for a successful null value.
    fun <T> getOrThrow(result: Result<T>, other: Throwable): T {
        return result.getOrNull() ?: throw other
    }
}
