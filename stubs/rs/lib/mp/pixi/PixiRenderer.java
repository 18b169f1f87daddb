// Stand-in for the pixi GL renderer (rs.lib.mp.pixi.PixiRenderer): draws nothing; its frame loop
// posts a frame every 16 ms on the Android main Handler and ticks the ticker and every stage with
// the elapsed milliseconds (under Robolectric's paused looper, ShadowLooper.idleFor advances it).
package rs.lib.mp.pixi;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class PixiRenderer {
    public static final long FRAME_MS = 16;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Ticker ticker = new Ticker();
    private final ArrayList<Stage> stages = new ArrayList<>();
    private final Set<Object> spinePausers = new HashSet<>();
    private boolean running;
    private long lastFrameMs;
    private final Runnable frame = this::onFrame;

    public PixiRenderer() {
        start();
    }

    public Ticker getTicker() {
        return ticker;
    }

    /** Runs the job (a platform.StageJob) on the renderer's thread (the main thread here), after what is queued. */
    public void queueJob(Runnable job) {
        handler.post(job);
    }

    public boolean isRunning() {
        return running;
    }

    public void start() {
        if (running) return;
        running = true;
        lastFrameMs = SystemClock.uptimeMillis();
        handler.postDelayed(frame, FRAME_MS);
    }

    /** Draws the stages now; the stand-in draws nothing. */
    public void update() {
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(frame);
    }

    public void dispose() {
        stop();
        stages.clear();
    }

    void addStage(Stage stage) {
        stages.add(stage);
    }

    void removeStage(Stage stage) {
        stages.remove(stage);
    }

    /** Spines advance with the frames only while no owner (a spine manager) holds them paused. */
    public void setSpinesPaused(Object owner, boolean paused) {
        if (paused) {
            spinePausers.add(owner);
        } else {
            spinePausers.remove(owner);
        }
    }

    public boolean isSpinePlay() {
        return spinePausers.isEmpty();
    }

    private void onFrame() {
        if (!running) return;
        long now = SystemClock.uptimeMillis();
        long delta = now - lastFrameMs;
        lastFrameMs = now;
        ticker.tick(delta);
        for (Stage stage : new ArrayList<>(stages)) {
            if (!stage.isDisposed()) {
                stage.stageTick(delta);
            }
        }
        if (running) {
            handler.postDelayed(frame, FRAME_MS);
        }
    }
}
