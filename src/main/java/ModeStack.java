/**
 * Keeps a stack of at most 32 Screens, and only the top one receives update, paint and key calls.
 * Push, pop and replace are never applied directly; they are scheduled into a single pending slot.
 * update applies that slot both before and after the top screen's update, so a change scheduled
 * inside a screen's update takes effect in the same frame. Each change calls onHide on the
 * outgoing top and onShow on the new one.
 */
public final class ModeStack {
    public Screen[] modes;
    public int topIndex;
    // -1 none, 0 push, 1 pop, 2 replace
    public int pendingAction;
    public Screen pendingMode;

    public ModeStack() {
        this.modes = new Screen[32];
        this.topIndex = -1;
        this.pendingAction = -1;
        this.pendingMode = null;
    }

    public final void scheduleReplace(final Screen pendingMode) {
        // Unlike push and pop, a replace that would overwrite a pending action is dropped
        // silently.
        if (this.pendingAction != -1) {
            return;
        }
        this.pendingAction = 2;
        this.pendingMode = pendingMode;
    }

    public final void schedulePush(final Screen pendingMode) {
        if (this.pendingAction != -1) {
            GameBase.fatal("pushMode: overwriting next action");
            return;
        }
        this.pendingAction = 0;
        this.pendingMode = pendingMode;
    }

    public final void schedulePop() {
        if (this.pendingAction != -1) {
            GameBase.fatal("popMode: overwriting next action");
            return;
        }
        this.pendingAction = 1;
        this.pendingMode = null;
    }

    public final Screen current() {
        if (this.topIndex == -1) {
            return null;
        }
        return this.modes[this.topIndex];
    }

    public final void update() {
        this.applyPending();
        final Screen current = this.current();
        if (current != null) {
            current.update();
        }
        this.applyPending();
    }

    public final void paint(final ScreenGraphics screenGraphics) {
        final Screen current = this.current();
        if (current != null) {
            current.paint(screenGraphics);
        }
    }

    public final void keyPressed(final int key) {
        final Screen current = this.current();
        if (current != null) {
            current.onKeyPress(key);
        }
    }

    private void replaceTop(final Screen screen) {
        // Replacing pops first, so the screen underneath gets onShow and then onHide before the
        // new screen is pushed.
        if (this.current() != null) {
            this.popMode();
        }
        this.pushMode(screen);
    }

    private void pushMode(final Screen screen) {
        // Index 31 is the last of the 32 slots.
        if (this.topIndex >= 31) {
            GameBase.fatal("mode stack overflow");
            return;
        }
        final Screen current = this.current();
        if (current != null) {
            current.onHide();
        }
        this.modes[++this.topIndex] = screen;
        this.current().onShow();
    }

    private void popMode() {
        final Screen current = this.current();
        if (current == null) {
            GameBase.fatal("doPopMode called when there is no mode");
            return;
        }
        current.onHide();
        --this.topIndex;
        final Screen current2 = this.current();
        if (current2 != null) {
            current2.onShow();
        }
    }

    private void applyPending() {
        while (this.pendingAction != -1) {
            final int pendingAction = this.pendingAction;
            final Screen pendingMode = this.pendingMode;
            // The slot is cleared before acting so that onHide or onShow callbacks can schedule a
            // follow-up, which this loop then applies.
            this.pendingAction = -1;
            this.pendingMode = null;
            if (pendingAction == 2) {
                this.replaceTop(pendingMode);
            }
            else if (pendingAction == 0) {
                this.pushMode(pendingMode);
            }
            else {
                if (pendingAction != 1) {
                    // An unrecognized code is dropped; the slot is already cleared, so the loop
                    // ends.
                    continue;
                }
                this.popMode();
            }
        }
    }

    public final void clear() {
        final Screen current = this.current();
        if (current != null) {
            current.onHide();
        }
        // Only the top screen gets onHide; the rest are discarded without callbacks, and any
        // pending action stays in place.
        this.topIndex = -1;
    }
}
