// Stand-in for the skeleton data of the native spine runtime (rs.lib.mp.spine): no files are read;
// every animation name is known unless listed in unknownAnimations, each lasts DURATION seconds,
// and user events (name at a time in seconds) come from the events table.
package rs.lib.mp.spine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SpinePlaceholderData {
    public static final float DURATION = 1f;

    /** Animation names the placeholder skeletons lack (tests add to it). */
    public static final Set<String> unknownAnimations = new HashSet<>();

    /** animation name -> its user events, ordered by time. */
    private static final Map<String, List<Event>> events = new HashMap<>();

    static {
        // The door's open and close clips announce the door state (village/door/DoorController).
        addEvent("open_full", 0f, "open_start");
        addEvent("open_full", DURATION, "open_end");
        addEvent("close_full", 0f, "close_start");
        addEvent("close_full", DURATION, "close_end");
        // The clips a character goes out or in by open the door at their start and close it at
        // their end (app/character/CharacterActor, app/grandpa/GrandpaSingleAction).
        for (String clip : new String[]{"open_home_out", "open_home_out_happy", "open_home_out_sad",
                "open_home_out_run", "open_home_in", "open_home_in_scene", "open_home_in_well",
                "open_scene_pig2", "grandma/open_home_out", "grandma/open_home_in", "shake one's fist",
                "go out with a gun", "peep_out", "peep_out_candle"}) {
            addEvent(clip, 0f, "open_start");
            addEvent(clip, DURATION / 4, "open_end");
            addEvent(clip, DURATION * 3 / 4, "close_start");
            addEvent(clip, DURATION, "close_end");
        }
        // Grandpa lets go of the stick half way through his throw (app/grandpa/GrandpaDogPlay).
        addEvent("dog/throw_stick", DURATION / 2, "stick");
    }

    private SpinePlaceholderData() {
    }

    public static boolean hasAnimation(String name) {
        return name != null && !unknownAnimations.contains(name);
    }

    public static float getDuration(String name) {
        return DURATION;
    }

    public static void addEvent(String animation, float time, String name) {
        List<Event> list = events.get(animation);
        if (list == null) {
            list = new ArrayList<>();
            events.put(animation, list);
        }
        int i = 0;
        while (i < list.size() && list.get(i).time <= time) i++;
        list.add(i, new Event(time, name));
    }

    static List<Event> getEvents(String animation) {
        List<Event> list = events.get(animation);
        return list == null ? java.util.Collections.<Event>emptyList() : list;
    }

    static final class Event {
        final float time;
        final String name;

        Event(float time, String name) {
            this.time = time;
            this.name = name;
        }
    }
}
