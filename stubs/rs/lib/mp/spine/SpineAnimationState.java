// Stand-in for the native spine runtime's animation state (rs.lib.mp.spine.SpineAnimationState):
// per-track entries with spine's own rules for set/add (queue with delay), mixing, looping,
// completion and events, over placeholder skeleton data (SpinePlaceholderData).
package rs.lib.mp.spine;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks entries and queues events the way spine's AnimationState does, but drives no skeleton.
 * update advances track, mix and delay times, apply turns the time each entry crossed into
 * complete and user events, and drain passes everything queued to the entries' listeners. Unlike
 * spine, apply sets no bone or slot values, and animation names, durations and event times come
 * from SpinePlaceholderData, not from loaded skeleton data.
 */
public class SpineAnimationState {
    private final SpineObject owner;
    private final ArrayList<SpineTrackEntry> tracks = new ArrayList<>();
    private final ArrayList<Object[]> queue = new ArrayList<>();
    private boolean draining;
    private boolean drainDisabled;

    SpineAnimationState(SpineObject owner) {
        this.owner = owner;
    }

    public boolean hasAnimation(String name) {
        return SpinePlaceholderData.hasAnimation(name);
    }

    /** Duration in seconds of the named animation (0 when the skeleton lacks it). */
    public float getAnimationDuration(String name) {
        return hasAnimation(name) ? SpinePlaceholderData.getDuration(name) : 0f;
    }

    public SpineTrackEntry getCurrent(int trackIndex) {
        return trackIndex < tracks.size() ? tracks.get(trackIndex) : null;
    }

    /** Replaces the track's animation (mixing from the current one); never null, see isNull. */
    public SpineTrackEntry setAnimation(int trackIndex, String name, boolean loop) {
        if (!hasAnimation(name)) return new SpineTrackEntry(this, trackIndex, null, loop, true);
        boolean interrupt = true;
        SpineTrackEntry current = expandToIndex(trackIndex);
        if (current != null) {
            if (current.nextTrackLast == -1f) {
                // Don't mix from an entry that was never applied.
                tracks.set(trackIndex, current.mixingFrom);
                queue(SpineTrackEntry.INTERRUPT, current, "");
                queue(SpineTrackEntry.END, current, "");
                disposeNext(current);
                current = current.mixingFrom;
                interrupt = false;
            } else {
                disposeNext(current);
            }
        }
        SpineTrackEntry entry = trackEntry(trackIndex, name, loop, current);
        setCurrent(trackIndex, entry, interrupt);
        drain();
        return entry;
    }

    /**
     * Queues the animation after the track's last entry. delay > 0: seconds of the previous entry's
     * track time; delay <= 0: after the previous entry's duration, less the mix, plus delay.
     */
    public SpineTrackEntry addAnimation(int trackIndex, String name, boolean loop, float delay) {
        if (!hasAnimation(name)) return new SpineTrackEntry(this, trackIndex, null, loop, true);
        SpineTrackEntry last = expandToIndex(trackIndex);
        if (last != null) {
            while (last.next != null) last = last.next;
        }
        SpineTrackEntry entry = trackEntry(trackIndex, name, loop, last);
        if (last == null) {
            setCurrent(trackIndex, entry, true);
            drain();
        } else {
            last.next = entry;
            if (delay <= 0f) {
                float duration = last.animationEnd - last.animationStart;
                if (duration != 0f) {
                    if (last.loop) {
                        delay += duration * (1 + (int) (last.trackTime / duration));
                    } else {
                        delay += Math.max(duration, last.trackTime);
                    }
                    delay -= owner.getDefaultMix();
                } else {
                    delay = last.trackTime;
                }
            }
        }
        entry.delay = delay;
        return entry;
    }

    public void clearTrack(int trackIndex) {
        if (trackIndex >= tracks.size()) return;
        SpineTrackEntry current = tracks.get(trackIndex);
        if (current == null) return;
        queue(SpineTrackEntry.END, current, "");
        disposeNext(current);
        SpineTrackEntry entry = current;
        while (true) {
            SpineTrackEntry from = entry.mixingFrom;
            if (from == null) break;
            queue(SpineTrackEntry.END, from, "");
            entry.mixingFrom = null;
            entry.mixingTo = null;
            entry = from;
        }
        tracks.set(trackIndex, null);
        drain();
    }

    public void clearTracks() {
        boolean old = drainDisabled;
        drainDisabled = true;
        for (int i = 0; i < tracks.size(); i++) {
            clearTrack(i);
        }
        tracks.clear();
        drainDisabled = old;
        drain();
    }

    /** Advances every track by delta seconds (spine's AnimationState.update). */
    void update(float delta) {
        for (int i = 0; i < tracks.size(); i++) {
            SpineTrackEntry current = tracks.get(i);
            if (current == null) continue;
            current.animationLast = current.nextAnimationLast;
            current.trackLast = current.nextTrackLast;
            float currentDelta = delta * current.timeScale;
            if (current.delay > 0f) {
                current.delay -= currentDelta;
                if (current.delay > 0f) continue;
                currentDelta = -current.delay;
                current.delay = 0f;
            }
            SpineTrackEntry next = current.next;
            if (next != null) {
                // When the next entry's delay is passed, change to it.
                float nextTime = current.trackLast - next.delay;
                if (nextTime >= 0f) {
                    next.delay = 0f;
                    next.trackTime += current.timeScale == 0f ? 0f : (nextTime / current.timeScale + delta) * next.timeScale;
                    current.trackTime += currentDelta;
                    setCurrent(i, next, true);
                    while (next.mixingFrom != null) {
                        next.mixTime += delta;
                        next = next.mixingFrom;
                    }
                    continue;
                }
            } else if (current.trackLast >= current.trackEnd && current.mixingFrom == null) {
                tracks.set(i, null);
                queue(SpineTrackEntry.END, current, "");
                disposeNext(current);
                continue;
            }
            if (current.mixingFrom != null && updateMixingFrom(current, delta)) {
                // End mixing from entries once all have completed.
                SpineTrackEntry from = current.mixingFrom;
                current.mixingFrom = null;
                if (from != null) from.mixingTo = null;
                while (from != null) {
                    queue(SpineTrackEntry.END, from, "");
                    from = from.mixingFrom;
                }
            }
            current.trackTime += currentDelta;
        }
        drain();
    }

    private boolean updateMixingFrom(SpineTrackEntry to, float delta) {
        SpineTrackEntry from = to.mixingFrom;
        if (from == null) return true;
        boolean finished = updateMixingFrom(from, delta);
        from.animationLast = from.nextAnimationLast;
        from.trackLast = from.nextTrackLast;
        // Require mixTime > 0 so the mixing from entry was applied at least once.
        if (to.mixTime > 0f && to.mixTime >= to.mixDuration) {
            to.mixingFrom = from.mixingFrom;
            if (from.mixingFrom != null) from.mixingFrom.mixingTo = to;
            queue(SpineTrackEntry.END, from, "");
            return finished;
        }
        from.trackTime += delta * from.timeScale;
        to.mixTime += delta;
        return false;
    }

    /** Fires the events the last update crossed: user events, completions (spine's apply). */
    void apply() {
        for (SpineTrackEntry current : new ArrayList<>(tracks)) {
            if (current == null || current.delay > 0f) continue;
            applyMixingFrom(current);
            float animationTime = current.getAnimationTime();
            queueEvents(current, animationTime, firedEvents(current, current.animationLast, animationTime));
            current.nextAnimationLast = animationTime;
            current.nextTrackLast = current.trackTime;
        }
        drain();
    }

    private void applyMixingFrom(SpineTrackEntry to) {
        SpineTrackEntry from = to.mixingFrom;
        if (from == null) return;
        applyMixingFrom(from);
        float animationTime = from.getAnimationTime();
        // Below spine's default event threshold only completion is reported for mixing-out entries.
        if (to.mixDuration > 0f) queueEvents(from, animationTime, new ArrayList<SpinePlaceholderData.Event>());
        from.nextAnimationLast = animationTime;
        from.nextTrackLast = from.trackTime;
    }

    /** The entry's user events with lastTime < time <= time, as spine's event timeline fires them. */
    private List<SpinePlaceholderData.Event> firedEvents(SpineTrackEntry entry, float lastTime, float time) {
        ArrayList<SpinePlaceholderData.Event> fired = new ArrayList<>();
        List<SpinePlaceholderData.Event> frames = SpinePlaceholderData.getEvents(entry.animationName);
        if (frames.isEmpty()) return fired;
        float duration = entry.animationEnd - entry.animationStart;
        if (entry.loop && duration != 0f) {
            time %= duration;
            if (lastTime > 0f) lastTime %= duration;
        }
        if (lastTime > time) {
            // Events after the last time, for looped animations.
            for (SpinePlaceholderData.Event e : frames) {
                if (e.time > lastTime) fired.add(e);
            }
            lastTime = -1f;
        } else if (lastTime >= frames.get(frames.size() - 1).time) {
            return fired;
        }
        if (time < frames.get(0).time) return fired;
        for (SpinePlaceholderData.Event e : frames) {
            if (e.time > time) break;
            if (lastTime < frames.get(0).time || e.time > lastTime) fired.add(e);
        }
        return fired;
    }

    private void queueEvents(SpineTrackEntry entry, float animationTime, List<SpinePlaceholderData.Event> events) {
        float animationStart = entry.animationStart;
        float animationEnd = entry.animationEnd;
        float duration = animationEnd - animationStart;
        float trackLastWrapped = duration == 0f ? entry.trackLast : entry.trackLast % duration;
        int i = 0;
        int n = events.size();
        // Events before the complete.
        for (; i < n; i++) {
            SpinePlaceholderData.Event e = events.get(i);
            if (e.time < trackLastWrapped) break;
            if (e.time > animationEnd) continue;
            queue(SpineTrackEntry.EVENT, entry, e.name);
        }
        boolean complete;
        if (entry.loop) {
            complete = duration == 0f || trackLastWrapped > entry.trackTime % duration;
        } else {
            complete = animationTime >= animationEnd && entry.animationLast < animationEnd;
        }
        if (complete) queue(SpineTrackEntry.COMPLETE, entry, "");
        // Events after the complete.
        for (; i < n; i++) {
            SpinePlaceholderData.Event e = events.get(i);
            if (e.time < animationStart) continue;
            queue(SpineTrackEntry.EVENT, entry, e.name);
        }
    }

    private SpineTrackEntry expandToIndex(int index) {
        while (tracks.size() <= index) tracks.add(null);
        return tracks.get(index);
    }

    private SpineTrackEntry trackEntry(int trackIndex, String name, boolean loop, SpineTrackEntry last) {
        SpineTrackEntry entry = new SpineTrackEntry(this, trackIndex, name, loop, false);
        // Spine takes the mix duration for this pair of animations from its AnimationStateData,
        // which can hold a mix for each pair and falls back to its default. This stub always uses
        // the owner's default mix, and addAnimation subtracts the same value from its delay.
        entry.mixDuration = last == null ? 0f : owner.getDefaultMix();
        return entry;
    }

    private void setCurrent(int index, SpineTrackEntry current, boolean interrupt) {
        SpineTrackEntry from = expandToIndex(index);
        tracks.set(index, current);
        if (from != null) {
            if (interrupt) queue(SpineTrackEntry.INTERRUPT, from, "");
            current.mixingFrom = from;
            from.mixingTo = current;
            current.mixTime = 0f;
        }
        queue(SpineTrackEntry.START, current, "");
    }

    private void disposeNext(SpineTrackEntry entry) {
        SpineTrackEntry next = entry.next;
        while (next != null) {
            queue(SpineTrackEntry.DISPOSE, next, "");
            next = next.next;
        }
        entry.next = null;
    }

    private void queue(int type, SpineTrackEntry entry, String name) {
        queue.add(new Object[]{type, entry, name});
    }

    /** Delivers queued events in order; listeners may set or add animations meanwhile. */
    private void drain() {
        if (draining || drainDisabled) return;
        draining = true;
        try {
            for (int i = 0; i < queue.size(); i++) {
                Object[] e = queue.get(i);
                int type = (Integer) e[0];
                SpineTrackEntry entry = (SpineTrackEntry) e[1];
                // Spine returns each entry to a pool after its dispose event and may reuse it for
                // a later animation. Here every entry is a new object that is never reused, so a
                // reference kept after DISPOSE still points to the same entry.
                entry.dispatch(type, (String) e[2]);
                if (type == SpineTrackEntry.END) {
                    // An ended entry is disposed after its end event, as in spine.
                    entry.dispatch(SpineTrackEntry.DISPOSE, "");
                }
            }
        } finally {
            queue.clear();
            draining = false;
        }
    }

    void dispose() {
        clearTracks();
    }
}
