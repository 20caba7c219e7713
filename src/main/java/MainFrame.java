/*
 * Main window with a toolbar above the camera panel. Soft start triggers the camera in software,
 * and capture copies the current frame and opens it as an ImageJ ImagePlus window. Closing the
 * window stops the frame grabber and destroys the device through the camera panel.
 */
import ij.ImagePlus;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JToolBar;

public class MainFrame extends JFrame {

	private static final long serialVersionUID = 1L;
	
	CameraPanel _camPanel;
	
	public MainFrame() {
		
		setLayout(new BorderLayout());
		
		JButton captureFrame = new JButton("Захват кадра");
		JButton softStart = new JButton("Программный старт");
		
		JToolBar toolBar = new JToolBar("Videosca Plugin");
		toolBar.add(softStart);
		toolBar.addSeparator();
		toolBar.add(captureFrame);
		add(toolBar, BorderLayout.PAGE_START);
		
		_camPanel = new CameraPanel();
		add(_camPanel);
		
		// Захват кадра.
		captureFrame.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				
				// The capture is a fresh BufferedImage built from the last frame, so frames that
				// arrive later do not change the opened image.
				Image im = _camPanel.getImage();
				ImagePlus ip = new ImagePlus("Videoscan Plugin Image", im);
				ip.show();

			}
		});

		// Программный старт.
		softStart.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				_camPanel.softStart();
			}
		});
		
		setSize(640, 480);
		setVisible(true);

		// Закрытие окна.
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				
		// JFrame notifies window listeners before it applies the default close operation, so the
		// device is closed before the window is disposed.
		addWindowListener(new WindowAdapter() {
			
			@Override
			public void windowClosing(WindowEvent windowEvent) {			
				_camPanel.closeDevice();
		    }
		});
	}
}
