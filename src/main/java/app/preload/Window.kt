package app.preload

/** The preload's name for its window. */
typealias Window = MainWindow
