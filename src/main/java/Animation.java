/**
 * Plays a list of up to 40 image frames, each shown for the same delay, timed by an ElapsedTimer
 * set to the whole run length. Frames are added with addFrame or loadFrames after reset or
 * resetWithDelay. After start, currentFrame steps through the frames once, holds the last one, and
 * isFinished turns true when the timer expires. Without start, playing stays false, and
 * currentFrame restarts the timer each time it expires, so the frames loop.
 */
final public class Animation {

	public Animation() {
		this.frames = new ImageSprite[40];

		this.timer = new ElapsedTimer();
	}
	
	public final void reset() {
		this.resetWithDelay(100);
	}

	public final void resetWithDelay(int delay) {
		int i;
		
		this.frameDelay = delay;
		this.frameCount = 0;
		this.playing = false;
		// Starting with a zero duration gives currentFrame an expired timer at once, so a
		// non-playing animation restarts from frame 0 on its first call.
		this.timer.start(0);
		for (i = 0; i < 40; i++) this.frames[i] = null;
	}

	public final void copyFrom(Animation anim) {
		int i;
		
		this.frameCount = anim.frameCount;
		this.frameDelay = anim.frameDelay;
		this.playing = false;
		// Only the references are copied, so both animations share the same ImageSprite objects.
		// This object is left stopped, like after reset.
		for (i = 0; i < this.frameCount; i++) {
			this.frames[i] = anim.frames[i];
		}
		this.timer.start(0);
	}

	public final void addFrame(ImageSprite f) {
		if (this.frameCount >= 40) {
			GameBase.fatal("too namy frames added to anim.");
			return;
		}
		this.frames[this.frameCount] = f;
		this.frameCount++;
	}

	public final void loadFrames(ImageLoader loader, String baseName, String extension,
			int count, boolean flipped, boolean removeMagenta) {
		int i;

		for (i = 0; i < count; i++) {
			this.addFrame(loader.getSequenceImage(baseName, extension, i,
					flipped, removeMagenta));
		}
	}

	public final int totalDuration() {
		return this.frameDelay * this.frameCount;
	}

	public final ImageSprite frameAt(int index) {
		if (index < 0) return null;
		if (index >= this.frameCount) return null;
		return this.frames[index];
	}

	public final void start() {
		// The timer runs for the full sequence, for example 5 frames at 100 ms give 500.
		this.timer.start(this.totalDuration());
		this.playing = true;
	}
	
	public final boolean isFinished() {
		if (!this.playing) return false;
		return this.timer.isExpired();	
	}

	public final ImageSprite currentFrame() {
		int elapsed;
		int frameIndex;
		
		if (this.frameCount == 0) return null;
		// A paused timer is never restarted here, and a started animation never loops, so after
		// expiry it keeps returning its last frame.
		if (!this.timer.paused && this.timer.isExpired() && !this.playing) {
			/* auto-restart the timer. */
			this.timer.start(this.totalDuration());
			return this.frames[0];
		}

		elapsed = this.timer.getElapsed();

		/* convert the elapsed time to an index into the animation frames set. */
		frameIndex = elapsed / this.frameDelay;
		if (frameIndex >= this.frameCount) frameIndex = this.frameCount - 1;
		
		return this.frames[frameIndex];
	}

	public final void pause() {
		this.timer.pause();
	}

	public final void resume() {
		this.timer.resume();
	}

	public ElapsedTimer timer;
	public ImageSprite[] frames;
	public int frameCount;
	public int frameDelay;
	public boolean playing;
	
}
