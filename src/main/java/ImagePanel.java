import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

import javax.swing.JPanel;

// Поток для получения данных с видеокамеры и вывода на дисплей.
public class ImagePanel extends JPanel implements Runnable {

	private static final long serialVersionUID = 1L;
	
	// Текущее изображение для отрисовки.
	private volatile BufferedImage _image = new BufferedImage(1, 1, BufferedImage.TYPE_USHORT_GRAY);
	private Frame _f = new Frame();
	private final Object _lock = new Object();
	private Camera _cam;
	private Thread _t;
	private volatile boolean _render;
	
	
	public ImagePanel(Camera cam) {
		
		_cam = cam;
		_t = new Thread(this, "Image grabber");
		_render = true;
		// The thread starts in the constructor and polls the camera until renderStop clears
		// _render.
		_t.start();
		setBackground(Color.lightGray);
	}
	
	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Dimension dim = getSize();
		// The whole image is stretched to the panel's current size.
		g.drawImage(_image, 0, 0, (int) dim.getWidth(), (int) dim.getHeight(), 0, 0, _image.getWidth(), _image.getHeight(), null);
	}

	@Override
	public void run() {
		
		Frame f = null;
		while (_render) {
			
			// Получение кадра.
			f = _cam.getFrame(_cam.getId());
			// Если кадр валидный, меняем картинку.
			if (f != null) {
				synchronized (_lock) {
					// A new image is built per frame, so the frame size may change between frames.
					_image = new BufferedImage(f.getWidth(), f.getHeight(), BufferedImage.TYPE_USHORT_GRAY);
					// Create array
					WritableRaster r = (WritableRaster) _image.getData();
					// Get in
					r.setPixels(0, 0, f.getWidth(), f.getHeight(), f.getPixels());
					// Save
					_image.setData(r);
					// Swap
					_f = f;
					repaint();
				}
			}
			
			try {
				// Wait 1 ms between polls.
				Thread.sleep(1);
			} catch (InterruptedException e) {
				
			} 
		}
	}
	
	// Немедленная остановка рендеринга. Вызывается при закрытии окна.
	public void renderStop() {
		_render = false;
		try {
			// Waits for the loop to finish its last getFrame before the caller destroys the
			// device.
			_t.join();
		} catch (InterruptedException e) {
		}
		_cam = null;
	}

	// Копирование изображения.
	public synchronized Image capture() {
		BufferedImage clone;
		synchronized (_lock) {
			// Создаем новое изображение.
			clone = new BufferedImage(_f.getWidth(), _f.getHeight(), BufferedImage.TYPE_USHORT_GRAY);
			// Создаем массив.
			WritableRaster r = (WritableRaster) clone.getData();
			// Копируем изображение.
			r.setPixels(0, 0, _f.getWidth(), _f.getHeight(), _f.getPixels());
			// Save
			clone.setData(r);
		}
		return clone;
	}
}
