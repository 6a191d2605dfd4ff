import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Loads the PNG resources by name, without the leading slash and the extension.
 */
public class ImageLoader {
    public Image load(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (IOException e) {
            // A missing or unreadable image gives null, and callers must allow for that.
            e.printStackTrace();
            return null;
        }
    }
}
