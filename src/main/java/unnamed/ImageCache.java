/*
 * Process-wide cache of MIDP images keyed by string, held in one Hashtable inside a private
 * singleton. loadImage fills it lazily from resources, storeImage puts images under a numeric id,
 * and evict drops an entry so the next load tries again. concatVertical is a stateless helper that
 * stacks two images.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ImageCache {
	
	private static final ImageCache instance = new ImageCache();
	/**
	 * Stored in place of null, which Hashtable cannot hold, to record that an image is absent so
	 * loading is not retried.
	 */
	private static final int[] EMPTY_MARKER = new int[0];
	private Hashtable cache = new Hashtable();
	
	private ImageCache() {}
	
	public static void storeImage(int id, Image img) {
		// Numeric ids become decimal strings, so storeImage(5, img) is later found by
		// loadImage("5").
		String key = (new StringBuffer(String.valueOf(id))).toString();
		if (img == null) {
			instance.cache.put(key, EMPTY_MARKER);
		} else {
			instance.cache.put(key, img);
		}
		
	}
	
	/**
	 * An IOException from Image.createImage is swallowed; the key is then cached as absent and
	 * null is returned.
	 */
	public static Image loadImage(String key) {
		Object cached;
		if ((cached = instance.cache.get(key)) == EMPTY_MARKER) {
			return null;
		} else if (cached == null) {
			Image img = null;
			
			try {
				img = Image.createImage(key);
			} catch(IOException e) {
			}
			
			if (img == null) {
				instance.cache.put(key, EMPTY_MARKER);
			} else {
				instance.cache.put(key, img);
			}
			
			return img;
		} else {
			return (Image)cached;
		}
	}
	
	public static void evict(String key) {
		instance.cache.remove(key);
	}
	
	/**
	 * Both images must have the same width, otherwise the result is null. Example: 10x4 over 10x6
	 * uses a 100-pixel buffer, img2's pixels start at offset 40, and the result is an opaque 10x10
	 * image.
	 */
	public static Image concatVertical(Image img1, Image img2, boolean unused) {
		if (img1 != null && img2 != null) {
			if (img1.getWidth() != img2.getWidth()) return null;
			int[] rgb = new int[img1.getWidth() * (img1.getHeight() + img2.getHeight())];
			img1.getRGB(rgb, 0, img1.getWidth(), 0, 0, img1.getWidth(), img1.getHeight());
			img2.getRGB(rgb, img1.getWidth() * img1.getHeight(), img2.getWidth(), 0, 0, img2.getWidth(), img2.getHeight());
			return Image.createRGBImage(rgb, img1.getWidth(), img1.getHeight() + img2.getHeight(), false);
		} else {
			return null;
		}
	}
}
