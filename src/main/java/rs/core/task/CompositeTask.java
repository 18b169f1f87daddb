package rs.core.task;

import java.util.ArrayList;

/**
 * Runs its children and finishes once every child has finished. A "parallel" child starts when the
 * group starts, or at once when it is added to a running group; a "successive" child starts only
 * after every child added before it has finished. A child that is already running or finished is
 * not started again. A child that finishes with an error, unless it was added with canFail, fails
 * the group with that error and the other children are cancelled. Children added from a child's
 * finish callbacks keep the group running.
 */
public class CompositeTask extends Task {

    private static final class Child {
        final Task task;
        final boolean canFail;
        final boolean isSuccessive;
        boolean isLaunched;

        Child(Task task, boolean canFail, boolean isSuccessive) {
            this.task = task;
            this.canFail = canFail;
            this.isSuccessive = isSuccessive;
        }
    }

    private final ArrayList<Child> children = new ArrayList<>();

    private boolean isUpdating;

    private boolean isDirty;

    private boolean isFailing;

    public void add(Task task) {
        add(task, false, "parallel");
    }

    public void add(Task task, boolean canFail) {
        add(task, canFail, "parallel");
    }

    public void add(Task task, boolean canFail, String mode) {
        children.add(new Child(task, canFail, "successive".equals(mode)));
        task.addParent(this);
        if (isRunning()) {
            update();
        }
    }

    @Override
    protected void doStart() {
        update();
    }

    @Override
    protected void doCancel() {
        cancelChildren();
    }

    void onChildFinish(Task task) {
        if (!isRunning() || isCancelled() || isFailing) {
            return;
        }
        for (Child child : children) {
            if (child.task == task && !child.canFail && task.getError() != null) {
                isFailing = true;
                cancelChildren();
                isFailing = false;
                errorFinish(task.getError());
                return;
            }
        }
        update();
    }

    private void update() {
        if (isUpdating) {
            isDirty = true;
            return;
        }
        isUpdating = true;
        do {
            isDirty = false;
            for (int i = 0; i < children.size() && isRunning(); i++) {
                Child child = children.get(i);
                if (child.isLaunched || child.isSuccessive && !isFinishedBefore(i)) {
                    continue;
                }
                child.isLaunched = true;
                if (!child.task.isRunning() && !child.task.isFinished()) {
                    child.task.start();
                }
            }
        } while (isDirty);
        isUpdating = false;
        if (isRunning() && isFinishedBefore(children.size())) {
            done();
        }
    }

    private boolean isFinishedBefore(int index) {
        for (int i = 0; i < index; i++) {
            if (!children.get(i).task.isFinished()) {
                return false;
            }
        }
        return true;
    }

    private void cancelChildren() {
        for (Child child : new ArrayList<>(children)) {
            child.task.cancel();
        }
    }
}
