/*
 * The reasons a storage folder may be asked for; only saving landscapes.
 */
package ui

enum class StoragePurpose { SAVE_LANDSCAPE }
