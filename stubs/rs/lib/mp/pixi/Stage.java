// Stand-in for the pixi stage (rs.lib.mp.pixi.Stage): the top of a display tree, with its root
// container, camera, screen size and pointer signal; the renderer's frame loop ticks it.
package rs.lib.mp.pixi;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import rs.core.event.Event;
import rs.core.event.Signal;

public class Stage extends Container {
    private final PixiRenderer renderer;
    private final AppRoot root;
    private final Camera camera = new Camera();
    private final Screen screen = new Screen();
    private final ThreadController threadController = new ThreadController();
    private final Signal<Event> onPointerDown = new Signal<>();
    private waitscreen.WaitScreenController waitScreenController;

    public Stage(PixiRenderer renderer) {
        this.renderer = renderer;
        root = new AppRoot(renderer);
        addChild(root);
        renderer.addStage(this);
    }

    public PixiRenderer getRenderer() {
        return renderer;
    }

    public waitscreen.WaitScreenController getWaitScreenController() {
        return waitScreenController;
    }

    public void setWaitScreenController(waitscreen.WaitScreenController controller) {
        waitScreenController = controller;
    }

    public AppRoot getRoot() {
        return root;
    }

    public Camera getCamera() {
        return camera;
    }

    public Screen getScreen() {
        return screen;
    }

    public Signal<Event> getOnPointerDown() {
        return onPointerDown;
    }

    public ThreadController getThreadController() {
        return threadController;
    }

    @Override
    public float getWidth() {
        return screen.getWidth();
    }

    @Override
    public float getHeight() {
        return screen.getHeight();
    }

    @Override
    protected void doDispose() {
        renderer.removeStage(this);
        super.doDispose();
    }

    /** Stage camera position in screen pixels. */
    public static class Camera {
        private float x;
        private float y;

        public float getX() {
            return x;
        }

        public void setX(float x) {
            this.x = x;
        }

        public float getY() {
            return y;
        }

        public void setY(float y) {
            this.y = y;
        }
    }

    /** Size of the surface the stage is shown on; the device display until the view sets it. */
    public static class Screen {
        private float width = Resources.getSystem().getDisplayMetrics().widthPixels;
        private float height = Resources.getSystem().getDisplayMetrics().heightPixels;

        public float getWidth() {
            return width;
        }

        public float getHeight() {
            return height;
        }

        public void setSize(float width, float height) {
            this.width = width;
            this.height = height;
        }
    }

    /** The stage's (GL) thread: here the Android main thread. */
    public static class ThreadController {
        private final Handler handler = new Handler(Looper.getMainLooper());

        public void post(Runnable r) {
            handler.post(r);
        }
    }
}
