package yo.lib.mp.model.options

import platform.Platform

/** The saved egg hunt, as JSON. */
object EggHuntOptions {
    val jsonString: String
        get() = Platform.getContext().getSharedPreferences("options", 0).getString("eggHunt", null) ?: "{}"
}

/** Option flags a window's landscapes boot with (flag 4: the egg hunt is offered). */
class BootOptions {
    val flags = Flags()

    class Flags {
        var value = 0
        fun has(flag: Int): Boolean = value and flag != 0
    }
}
