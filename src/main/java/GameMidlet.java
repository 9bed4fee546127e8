/*
 * Runs a MIDlet game loop by queuing itself again and again on the display's serial event queue.
 * Each run does one-time setup, finishes a pending resume, measures frame time, counts down the
 * engine timer, calls the subclass update and ends the frame. startApp, pauseApp and destroyApp
 * only set flags and notify the engine. run reads those flags to decide whether to queue itself
 * again or, on a conditional exit, to shut the engine down and call notifyDestroyed. Subclasses
 * get numbered state changes through onStateChange.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet implements Runnable {

    /**
     * Time of the previous frame; startApp resets it on resume so the first frame after a pause
     * does not count the paused time as its delta.
     */
    private long lastFrameTime;
    private int frameIndex;
    /**
     * Ring buffer of the last 8 raw frame deltas, indexed by frameIndex, which wraps within 0..7
     * through the & 7 mask.
     */
    private int[] frameTimes;
    /**
     * Kept equal to the sum of the 8 buffered deltas, each capped at 500, so that shifting right
     * by 3 gives their average.
     */
    private int accumulatedTime;
    private boolean started;
    private boolean initialized;
    protected boolean exiting;
    private boolean destroyedUnconditionally;
    private boolean paused;
    /**
     * Set by startApp after a pause; the next run sends state 1 and clears paused before timing
     * resumes.
     */
    private boolean resumePending;
    /**
     * Stops run from being queued twice; it is written only while holding this object's lock.
     */
    private boolean runQueued;
    static GameMidlet instance;
    /**
     * While set, the next frame does not add time to the engine timer; every frame clears it after
     * the check.
     */
    static boolean skipTick;

    /**
     * Publishes this object as the static instance that openUrl and the timer expiry use, then
     * registers it with the engine.
     */
    protected GameMidlet() {
        instance = this;
        GameEngine.register(this);
    }

    public void run() {
        try {
            if (!initialized) {
                byte[] reserve = new byte[250000];
                reserve[0] = 0;
                reserve = null;
                System.gc();
                // frameTimes must exist before resetTiming fills it; the initialized flag makes
                // this block and state 2 happen once.
                frameTimes = new int[8];
                resetTiming();
                GameEngine.initialize();
                onStateChange(2);
                initialized = true;
            }

            if (resumePending) {
                onStateChange(1);
                GameEngine.setPhase(1);
                paused = false;
                resumePending = false;
                GameEngine.endFrame();
            }

            if (!paused && !exiting) {
                long now = System.currentTimeMillis();
                int delta = (int)(now - lastFrameTime);
                lastFrameTime = now;
                // Swaps the capped oldest delta for the capped new one. Example: after a reset the
                // sum is 320, and an 80 ms frame gives 320 - 40 + 80 = 360, so averaged is 45.
                accumulatedTime -= Math.min(frameTimes[frameIndex], 500);
                accumulatedTime += Math.min(delta, 500);
                frameTimes[frameIndex] = delta;
                frameIndex = (frameIndex + 1) & 7;
                int averaged = accumulatedTime >> 3;

                if (!skipTick) {
                    TimerState timer = GameEngine.getTimer();
                    // frameIndex has already moved on, so the slot just behind it holds this
                    // frame's raw, uncapped delta.
                    int lastFrame = frameTimes[frameIndex > 0 ? frameIndex - 1 : 7];
                    TimerState timer2 = timer;
                    // A limit of 0 leaves the timer alone. Otherwise it expires only once elapsed
                    // is strictly greater than limit, and then it reports state 5 a single time,
                    // because running is cleared.
                    if (timer2.running && timer2.limit != 0) {
                        timer2.elapsed += lastFrame;
                        if (timer2.elapsed > timer2.limit) {
                            timer2.done = 1;
                            timer2.running = false;
                            instance.onStateChange(5);
                        }
                    }
                }
                skipTick = false;
                update(averaged);
                GameEngine.setPhase(2);
                GameEngine.endFrame();
            }
            Thread.sleep(10L);
        } catch (Exception e) {
        } finally {
            // Queues the next run only while active. Otherwise it clears runQueued so that a later
            // startApp can queue run again.
            if (!exiting && !paused) {
                Display.getDisplay(this).callSerially(this);
            } else {
                synchronized (this) {
                    runQueued = false;
                }
            }
        }
        // A conditional destroyApp, as openUrl makes, only sets exiting, so the shutdown and
        // notifyDestroyed happen here.
        if (exiting && !destroyedUnconditionally) {
            GameEngine.stopAll();
            GameEngine.shutdown();
            onStateChange(3);
            notifyDestroyed();
        }
    }

    /**
     * Stops and shuts down the engine and marks the exit. Only an unconditional destroy reports
     * state 3 at once, because run then skips its own exit path.
     */
    protected void destroyApp(boolean unconditional) {
        GameEngine.stopAll();
        GameEngine.shutdown();
        destroyedUnconditionally = unconditional;
        exiting = true;
        if (unconditional) {
            onStateChange(3);
        }
    }

    /**
     * Calling this again while already paused does nothing, so state 0 is reported once per pause.
     */
    protected void pauseApp() {
        if (!paused) {
            GameEngine.suspend();
            GameEngine.stopAll();
            onStateChange(0);
            GameEngine.setPhase(0);
            paused = true;
        }
    }

    /**
     * The first call shows the engine and queues the loop. A later call after a pause marks a
     * resume and queues the loop again, unless a run is already queued.
     */
    protected void startApp() {
        if (started && paused) {
            lastFrameTime = System.currentTimeMillis();
            resumePending = true;
            synchronized (this) {
                if (paused && !runQueued) {
                    runQueued = true;
                    Display.getDisplay(this).callSerially(this);
                }
            }
            return;
        }
        if (!started) {
            GameEngine.setVisible(true);
            synchronized (this) {
                if (!runQueued) {
                    runQueued = true;
                    Display.getDisplay(this).callSerially(this);
                }
            }
            started = true;
        }
    }

    public abstract void paint(Graphics g);

    public abstract void update(int delta);

    public abstract void onPointerPressed(int x, int y);

    public abstract void onPointerDragged(int x, int y, int type);
    public abstract void onStateChange(int state);

    /**
     * Seeds all 8 slots with 40 and the sum with 8 × 40 = 320, so the average starts at 40 instead
     * of ramping up from zero.
     */
    protected final void resetTiming() {
        lastFrameTime = System.currentTimeMillis();
        frameIndex = 0;
        for (int i = 0; i < 8; i++) {
            frameTimes[i] = 40;
        }
        accumulatedTime = 320;
    }

    /**
     * Returns false if either call throws. On success it ends the app with a conditional destroy,
     * which run then completes.
     */
    public static boolean openUrl(String url) {
        boolean ok = true;
        try {
            instance.platformRequest(url);
            instance.destroyApp(false);
        } catch (Exception e) {
            ok = false;
        }
        return ok;
    }
}
