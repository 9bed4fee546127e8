import javax.microedition.lcdui.Image;

/** Page images of source 1: loaded by id, not cached by the page. */
public final class ImageLoader {
    public static Image getImage(int id) {
        return GameEngine.getImage(id);
    }
}
