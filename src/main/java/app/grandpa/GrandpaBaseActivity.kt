package app.grandpa

/** The name some activity files give grandpa's activity base. */
typealias GrandpaBaseActivity = GrandpaScene
