/** A frame timer with a limit: GameMidlet adds each frame's time while it runs. */
public final class TimerState {
    public boolean running;
    public int limit;
    public int elapsed;
    public int done;
}
