/*
 * Names the two editions; AppFlavor picks FREE for a package name ending ".free", else UNLIMITED.
 */
package store

enum class Edition { FREE, UNLIMITED }
