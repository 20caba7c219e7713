/*
 * Builds the camera view by creating the native device, then placing a scrolling column of setting
 * controls at the line-start edge and the live image panel in the centre; soft start, closing and
 * image capture are passed on to the camera and the renderer.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;

import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;

public class CameraPanel extends JPanel {

	
	private static final long serialVersionUID = 1L;
	// Объект JNI класса.
	private Camera _cam = new Camera();
	private ImagePanel _renderer;
	
	
	public CameraPanel() {
		
		// The device must exist before the next steps, because the settings container queries the
		// camera in its constructor and the image panel starts a thread that calls getFrame at
		// once.
		_cam.createDevice();

		setLayout(new BorderLayout());
		
		CameraSettingPanelContainer cont = new CameraSettingPanelContainer(_cam);
		JScrollPane pane = new JScrollPane(cont);
		add(pane, BorderLayout.BEFORE_LINE_BEGINS);

		_renderer = new ImagePanel(_cam);
		add(_renderer);
		
		JScrollBar sb = pane.getVerticalScrollBar();
		Dimension sbDim = sb.getPreferredSize();
		Dimension contDim = cont.getPreferredSize();
		// Adds twice the scroll bar's preferred width to the settings column, so a 200-pixel-wide
		// column with a 15-pixel bar asks for 230.
		contDim.width += 2 * sbDim.width;
		cont.setPreferredSize(contDim);	
	}
	
	public void softStart() {
		_cam.softStart(_cam.getId());
	}
	
	public void closeDevice() {
		// The grabber thread is stopped and joined first, so no getFrame call is still running
		// when the device is destroyed.
		_renderer.renderStop();
		_cam.destroyDevice(_cam.getId());
	}
	
	public Image getImage() {
		return _renderer.capture();
	}
}
