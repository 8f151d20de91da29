import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * This class maintains a cache of Images
 */
public final class ImageCache {

    private static Hashtable cache = new Hashtable();
    
    /**
     * returns an Image for given filename; if no Image already
     * exists, tries to load it and return it.
     */
    public static Image loadImage(String s) {
        Image result;
        if ((result = (Image)cache.get(s)) != null) {
            return result;
        }
        try {
            cache.put(s, result = Image.createImage(s));
        } catch (Exception e) {
            return null;
        }
        return result;
    }
    
}
