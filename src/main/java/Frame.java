/**
 * Holds one frame's pixels, copied from shorts into ints, along with its width, height and bits
 * per pixel. The no-argument form is a 2x2 frame of four zero pixels.
 */
public class Frame {
	
	private int _pixels[];
	private int _w;
	private int _h;
	private int _bpp;
	
	public Frame() {
		_pixels = new int[4];
		_w = 2;
		_h = 2;
		_bpp = 16;
	}
	
	public Frame(short pixels[], int w, int h, int bpp) {
		_pixels = new int[pixels.length];
		for (int i = 0; i < pixels.length; i++) {
			_pixels[i] = pixels[i];
		}
		_w = w;
		_h = h;
		_bpp = bpp;
	}
	public int[] getPixels() {
		return _pixels;
	}
	
	public int getWidth() {
		return _w;
	}
	
	public int getHeight() {
		return _h;
	}
	
	public int getBpp() {
		return _bpp;
	}
}
