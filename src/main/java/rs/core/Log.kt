/*
 * Each one-argument function here ends in Logger.log through log, except severe, which writes
 * Logger.error under the fixed tag "severe"; the tagged p forwards to Logger.debug.
 */
package rs.core

import logging.Logger

// The project's top-level log functions; they write through logging.Logger.

fun log(message: String) {
    Logger.log(message)
}

fun p(message: String) {
    log(message)
}

fun p(tag: String, message: String) {
    logWithTag(tag, message)
}

fun logMessage(message: String) {
    log(message)
}

fun logDebug(message: String) {
    log(message)
}

fun logWithTag(tag: String, message: String) {
    Logger.debug(tag, message)
}

fun info(message: String) {
    log(message)
}

fun severe(message: String) {
    Logger.error("severe", message)
}
