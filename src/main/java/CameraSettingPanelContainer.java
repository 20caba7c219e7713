/*
 * Lays out one row per setting id returned by the camera, each row on its own gridy, and then
 * fills every row with current values. updateSettings is the shared refresh that each controller
 * calls after writing a change.
 */
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.JPanel;

public class CameraSettingPanelContainer extends JPanel {

	
	private static final long serialVersionUID = 1L;
	// Заполняется контроллерами.
	private ArrayList<CameraSettingController> _controllers = new ArrayList<CameraSettingController>();
	
	
	public CameraSettingPanelContainer(Camera cam) {
		
		int settings[] = cam.getSettingList(cam.getId());
	
		GridBagLayout layout = new GridBagLayout();
		setLayout(layout);
		
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(2, 4, 2, 4);
		c.gridx = 0;
		c.gridy = 0;
		
		for (int i = 0; i < settings.length; i++) {
			// One constraints object is shared and changed by every controller, so the row index
			// is set again on each pass.
			c.gridy = i;
			_controllers.add(new CameraSettingController(cam, settings[i], this, c));
		}
		
		updateSettings();
	}
	
	// Update всех данных.
	public void updateSettings() {
		for (int i = 0; i < _controllers.size(); i++) {
			_controllers.get(i).updateData();
		}
	}
}
