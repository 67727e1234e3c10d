package palio.modules;

import java.util.Properties;

import palio.Instance;
import palio.ModuleManager;
import palio.PBuffer;
import palio.PalioException;
import palio.modules.core.Module;
import palio.modules.imager.ImageData;
import palio.modules.imager.UnsupportedFormatException;
import palio.modules.imager.WrongObjectTypeException;
import palio.pelements.buffered.PBufferedImage;

/**
 * Script-facing image functions; every image argument must be an ImageData, and any failure,
 * including a wrong type, is rethrown wrapped in PalioException.
 */
public class Imager extends Module{

	private static final String VERSION = "1.0.2";
	
	static{
		// Registers this class under the name "imager" at class load.
		ModuleManager.registerModule("imager", Imager.class, 2);
	}

	public Imager(Instance instance, Properties parameters) {
		super(instance, parameters);
	}
	
	@Override
	public String getVersion(){
		return VERSION;
	}
	
	// ////////////////////////////////
	// image{X,Y} functions //
	// ////////////////////////////////
	/**
	 * Function returns size of given image (object have to be of type ImageData)
	 * @param image Object of type ImageData
	 * @return array of lenght 2: [0] - x dimension, [1] - y dimension
	 * @throws PalioException
	 */
	public static Object[] imageSize(Object image) throws PalioException {
		try {
			ImageData img = getImageFromObject(image);
			// Boxed as Long because scripts work with Long numbers, as the Long parameters
			// elsewhere here show.
			return new Object[] {new Long(img.getWidth()), new Long(img.getHeight())};
		} catch (Exception e) {
			throw new PalioException(e);
		}
	}
    
	/**
	 * Function builds and returns URL address for given image (object have to be of type ImageData).
	 * @param image Object of type ImageData
	 * @return URL address
	 * @throws PalioException
	 */
	public String imageURL(Object image, String filename) throws PalioException {
		// Defaults to an absolute URL.
		return imageURL(image, filename, true);
	}
	
	/* full version - with forceAbsoluteURL argument */
	/**
	 * Function builds and returns URL address for given image (object have to be of type ImageData).
	 * @param image Object of type ImageData
	 * @param forceAbsoluteURL if true, then function return full URL (with http://... prefix)
	 * @return URL address
	 * @throws PalioException
	 */
	public String imageURL(Object image, String filename, Boolean forceAbsoluteURL) throws PalioException {
		try {
			ImageData img = getImageFromObject(image);
			PBufferedImage pimg = img.getPBufferedImage(filename);
			// The image is parked in the instance buffer and only its buffer id goes into the URL,
			// so the URL is valid only as long as the buffer keeps the entry.
			String id = instance.getPBuffer().put(pimg);
			return PBuffer.bufURL(id, forceAbsoluteURL);
		} catch (Exception e) {
			throw new PalioException(e);
		}
	}

	// //////////////////////////////////////////////////////////////
	// image manipulation functions //
	// //////////////////////////////////////////////////////////////
	/**
	 * Function creates and retuns object of type ImageData.
	 * 
	 * @param data table of bytes with image (binary)
	 * @param filetype image data type - to supported data types belongs: "jpg" and "png"
	 * @return object of class ImageData type
	 * @throws PalioException
	 */
	public static Object createImage(byte[] data, String filetype) throws PalioException {
		try {
			// Only "jpg" and "png" are accepted, case-insensitively; "jpeg" is rejected. A null
			// filetype throws NullPointerException, which is wrapped like any other failure.
			if (filetype.toLowerCase().equals("jpg"))
				return new ImageData(data, 0);
			else if (filetype.toLowerCase().equals("png"))
				return new ImageData(data, 1);
			else 
				throw new PalioException(new UnsupportedFormatException());
		} catch (Exception e) {
			// Also catches the PalioException thrown above, so unsupported formats end up double
			// wrapped.
			throw new PalioException(e);
		}
	}
	
	/**
	 * Function returns binary data representing image.
	 * @param image Object of type ImageData
	 * @return binary image data
	 * @throws PalioException
	 */
	public static byte[] getBytes(Object image) throws PalioException {
		try {
			ImageData img = getImageFromObject(image);
			return img.getBytes();
		} catch (Exception e) {
			throw new PalioException(e);
		}
	}

	/**
	 * Function creates new image with changed size.
	 * A null length or high is passed on as 0.
	 * 
	 * @param image Object of type ImageData
     * @param sizeX - desired new length 
     * @param sizeY - desired new high
	 * @return new image (object of type ImageData)
	 * @throws PalioException
	 */
	public static ImageData resize(Object image, Long sizeX, Long sizeY) throws PalioException {
		try {
			ImageData img = getImageFromObject(image);
			// Null sizes become 0; what 0 means is left to ImageData.resize. Values beyond int
			// range are truncated by intValue.
			int sx = 0; 
			if (sizeX!=null)
				sx = sizeX.intValue();
			int sy = 0; 
			if (sizeY!=null)
				sy = sizeY.intValue();
			return img.resize(sx, sy);
		} catch (Exception e) {
			throw new PalioException(e);
		}
	}

	/**
	 * Function creates a thumbnail of desired dimensions from source image, with cropping enabled.
	 * 
	 * @param image Object of type ImageData
     * @param sizeX - desired new length 
     * @param sizeY - desired new high
	 * @return new image (object of type ImageData)
	 * @throws PalioException
	 */
	@Deprecated
	public static ImageData thumbnail(Object image, Long sizeX, Long sizeY) throws PalioException {
		try {
			ImageData img = getImageFromObject(image);
			// Unlike resize, null sizes here throw NullPointerException, reported as
			// PalioException.
			return img.thumbnail(sizeX.intValue(), sizeY.intValue(), true);
		} catch (Exception e) {
			throw new PalioException(e);
		}
	}
	
	/**
	 * Same as the deprecated form but with explicit cropping; crop is unboxed, so null fails.
	 */
	public static ImageData thumbnail(Object image, Long sizeX, Long sizeY, Boolean crop) throws PalioException {
		try {
			ImageData img = getImageFromObject(image);
			return img.thumbnail(sizeX.intValue(), sizeY.intValue(), crop);
		} catch (Exception e) {
			throw new PalioException(e);
		}
	}
	
	/**
	 * Function creates a sharpened image from source image
	 * 
	 * @param image Object of type ImageData
	 * @return new image (object of type ImageData)
	 * @throws PalioException
	 */
	public static ImageData sharpen(Object image) throws PalioException {
		try {
			ImageData img = getImageFromObject(image);
			return img.sharpen();
		} catch (Exception e) {
			throw new PalioException(e);
		}
	}

	/**
	 * Function creates a blurred image from source image
	 * @param image Object of type ImageData
	 * @return new image (object of type ImageData)
	 * @throws PalioException
	 */
	public static ImageData blur(Object image) throws PalioException {
		try {
			ImageData img = getImageFromObject(image);
			return img.blur();
		} catch (Exception e) {
			throw new PalioException(e);
		}
	}
	
	/////////////////////////////////
    // Image related functions end //
    /////////////////////////////////

	private static ImageData getImageFromObject(Object obj) throws WrongObjectTypeException {
		// Throws a checked type error instead of casting, so callers can wrap it uniformly.
		if (obj instanceof ImageData)
			return (ImageData) obj;
		throw new WrongObjectTypeException();
	}
}
