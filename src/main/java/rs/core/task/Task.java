package rs.core.task;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import rs.core.RsError;
import rs.core.event.Signal;

/**
 * A unit of work that starts once and finishes once: done, with an error, or cancelled.
 * <p>
 * start() runs doInit() (the first time only) and doStart(). A task stays running until done(),
 * errorFinish() or cancel(). Finishing runs doFinish(), then onFinishCallback, onFinishCallbackFun
 * and onFinishSignal, and only then tells the groups the task was added to, so a task's own finish
 * callbacks may still add work to its running group. dispose() does not stop that last step.
 * <p>
 * Written in Java so that callers may use both the property and the getter forms
 * (task.name and setName(), isSuccess and isSuccess(), event.task and event.getTask()).
 */
public class Task {

    public interface FinishCallback {
        void onFinish(TaskEvent event);
    }

    public interface OnFinishListener extends FinishCallback {
    }

    public final Signal<TaskEvent> onStartSignal = new Signal<>();

    public final Signal<TaskEvent> onFinishSignal = new Signal<>();

    public FinishCallback onFinishCallback;

    private Function1<? super TaskEvent, Unit> onFinishCallbackFun;

    private String name;

    private boolean isInitialized;

    private boolean isStarted;

    private boolean isRunning;

    private boolean isFinished;

    private boolean isCancelled;

    private boolean isRestartAllowed;

    private RsError error;

    private final ArrayList<CompositeTask> parents = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Function1<? super TaskEvent, Unit> getOnFinishCallbackFun() {
        return onFinishCallbackFun;
    }

    public void setOnFinishCallbackFun(Function1<? super TaskEvent, Unit> callback) {
        onFinishCallbackFun = callback;
    }

    public boolean isStarted() {
        return isStarted;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public boolean isFinished() {
        return isFinished;
    }

    public boolean isCancelled() {
        return isCancelled;
    }

    public boolean isSuccess() {
        return isFinished && !isCancelled && error == null;
    }

    public RsError getError() {
        return error;
    }

    public void setRestartAllowed(boolean value) {
        isRestartAllowed = value;
    }

    /**
     * Does nothing while the task runs. A finished task starts again only if restart is allowed.
     */
    public void start() {
        if (isRunning) {
            return;
        }
        if (isFinished) {
            if (!isRestartAllowed) {
                throw new IllegalStateException("Task already finished, restart not allowed: " + this);
            }
            isFinished = false;
            isCancelled = false;
            error = null;
        }
        isStarted = true;
        isRunning = true;
        if (!isInitialized) {
            isInitialized = true;
            doInit();
        }
        onStartSignal.dispatch(new TaskEvent(this));
        doStart();
    }

    public void done() {
        finish();
    }

    public void finish() {
        if (isFinished) {
            return;
        }
        isRunning = false;
        isFinished = true;
        TaskEvent event = new TaskEvent(this);
        doFinish(event);
        if (onFinishCallback != null) {
            onFinishCallback.onFinish(event);
        }
        if (onFinishCallbackFun != null) {
            onFinishCallbackFun.invoke(event);
        }
        onFinishSignal.dispatch(event);
        for (CompositeTask parent : new ArrayList<>(parents)) {
            parent.onChildFinish(this);
        }
    }

    public void errorFinish(RsError error) {
        if (isFinished) {
            return;
        }
        this.error = error;
        finish();
    }

    /**
     * Finishes the task as cancelled, whether it was started or not.
     */
    public void cancel() {
        if (isFinished) {
            return;
        }
        isCancelled = true;
        doCancel();
        finish();
    }

    public void dispose() {
        if (isRunning) {
            cancel();
        }
    }

    /**
     * Finishes this task the way inner finished: cancelled, with its error, or done.
     */
    protected void finishWith(Task inner) {
        if (!isRunning) {
            return;
        }
        if (inner.isCancelled()) {
            cancel();
        } else if (inner.getError() != null) {
            errorFinish(inner.getError());
        } else {
            done();
        }
    }

    void addParent(CompositeTask parent) {
        parents.add(parent);
    }

    protected void doInit() {
    }

    protected void doStart() {
    }

    protected void doCancel() {
    }

    protected void doFinish(TaskEvent e) {
    }
}
