/**
 * An animated sprite described by tables of shorts: frame sizes (width,
 * height per frame), animations (first frame, frame count per animation) and
 * frame times, which the menus do not play. Menus size their rows by the label's frame heights.
 */
public final class Label {
    private final short[] frames;
    private final short[] lines;
    private int frame;

    public Label(short[][] tables) {
        frames = tables[0];
        lines = tables[1];
    }

    /** The number of animations. */
    public int getLineCount() {
        return lines.length / 2;
    }

    /** Selects frame index of animation line; -1 is its first frame. */
    public void selectLine(int line, int index, boolean looping) {
        frame = lines[line * 2] + Math.max(index, 0) % lines[line * 2 + 1];
    }

    public int getHeight() {
        return frames[frame * 2 + 1];
    }
}
