/**
 * Tracks a countdown in wall-clock milliseconds that can be paused, shifted and persisted. While
 * running, startTime and endTime (startTime + duration) answer the queries; while paused,
 * pausedElapsed freezes progress and resume rebuilds both times from it. save pauses the timer and
 * writes duration then elapsed. load reads them back in that order and leaves the timer paused, so
 * resume is needed to continue.
 */
public final class ElapsedTimer {
    public int duration;
    private int startTime;
    private int pausedElapsed;
    private int endTime;
    public boolean paused;
    private boolean registered;

    public ElapsedTimer() {
        this.reset(true);
    }

    private void reset(final boolean r) {
        this.duration = 0;
        this.endTime = (this.startTime = (this.pausedElapsed = 0));
        this.paused = true;
        this.registered = r;
    }

    /**
     * The timer adds itself to the game's timer list on the first start only; a timer created with
     * reset(true) is not listed until then.
     */
    public final void start(final int duration) {
        // registration with the game happens once, on the first start
        if (this.registered) {
            GameBase.getInstance().getTimers().add(this);
            this.registered = false;
        }
        this.duration = duration;
        this.startTime = now();
        this.endTime = this.startTime + this.duration;
        this.paused = false;
    }

    public final void shift(final int delta) {
        // Moving both ends back makes a running timer look as if it started delta ms earlier: with
        // delta 500, elapsed grows by 500 and remaining shrinks by 500. A paused timer ignores the
        // shift, because resume recomputes both times from pausedElapsed.
        this.endTime -= delta;
        this.startTime -= delta;
    }

    public final void pause() {
        if (this.paused) {
            return;
        }
        this.pausedElapsed = now() - this.startTime;
        this.paused = true;
    }

    public final void resume() {
        if (!this.paused) {
            return;
        }
        // Example: paused at 3000 ms elapsed and resumed when now is 10000, startTime becomes
        // 7000, so elapsed continues from 3000.
        this.startTime = now() - this.pausedElapsed;
        this.endTime = this.startTime + this.duration;
        this.paused = false;
    }

    public final int getElapsed() {
        final int elapsed = this.paused ? this.pausedElapsed : (now() - this.startTime);
        return (elapsed < 0) ? 0 : elapsed;
    }

    public final int getRemaining() {
        // Not clamped, so an overdue running timer returns a negative value.
        return this.paused ? (this.duration - this.pausedElapsed) : (this.endTime - now());
    }

    public final boolean isExpired() {
        if (this.paused) {
            return this.pausedElapsed >= this.duration;
        }
        return now() > this.endTime;
    }

    private static int now() {
        // Truncating to int wraps the value, but int subtraction keeps differences correct for
        // intervals below 2^31 ms.
        return (int)System.currentTimeMillis();
    }

    public final void save(final DataWriter writer) {
        // Pausing first fixes the elapsed value that gets stored; the timer stays paused after
        // saving.
        this.pause();
        writer.writeInt(this.duration);
        writer.writeInt(this.getElapsed());
    }

    public final void load(final ByteReader reader) {
        this.duration = reader.readInt();
        this.pausedElapsed = reader.readInt();
        this.paused = true;
    }
}
