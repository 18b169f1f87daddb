package rs.core

/**
 * An error a task or a request finishes with.
 */
open class RsError(val description: String) {
    override fun toString(): String = description
}
