/*
 * Builds one row of the settings grid for a single camera setting. The constructor reads the
 * setting's type and name, adds a label and a widget for that type, and wires listeners that write
 * user changes to the camera and then ask the container to refresh every row. String settings get
 * read-only text, enum settings get a choice list, and scalar settings get a spinner plus a unit
 * list. updateData reads current values back from the camera while _ignoreAction is raised, so the
 * listeners do not echo those values back.
 */
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class CameraSettingController {

	private Camera _cam;
	private CameraSettingPanelContainer _cont;
	private int _sId;
	private int _sType;
	/**
	 * For enum settings this holds the value pairs, and for scalar settings it holds the unit
	 * pairs. It is null when the camera returned no list, and the listeners and updateData check
	 * for that.
	 */
	private Pair _pairs[];
	
	// Для того, чтобы игнорировать события, когда устанавливаем данные
	// без взаимодействия с пользователем.
	private boolean _ignoreAction;
	
	//
	// Контроллеры элементов.
	//
	
	private JLabel _name;
	private JTextField _value;
	private JComboBox<String> _nameList;
	private JSpinner _scalarSpinner;
	
	
	public CameraSettingController(Camera cam, int sId, CameraSettingPanelContainer cont, GridBagConstraints c) {
		
		_cam = cam;
		_cont = cont;
		_sId = sId;
		_sType = _cam.getSettingType(_cam.getId(), _sId);
		
		//
		// Для всех.
		//
		
		_name = new JLabel(_cam.getSettingName(_cam.getId(), _sId));		
		c.fill = GridBagConstraints.BOTH;
		c.gridx = 0;
		c.gridwidth = 1;
		cont.add(_name, c);
		// Later widgets in this row go to the right of the label. The row itself comes from the
		// gridy that the container sets.
		c.gridx = GridBagConstraints.RELATIVE;

		switch (_sType) {
		case Camera.STID_STRING: {
			_value = new JTextField(_cam.getStringSetting_Value(_cam.getId(), _sId));
			_value.setEditable(false);
			// String and enum widgets span two columns, so they line up with the spinner and unit
			// list of scalar rows, which take one column each.
			c.gridwidth = 2;
			cont.add(_value, c);
			break;
		}
		case Camera.STID_ENUM: {
			
			//
			// ИНДИКАТОРЫ
			//
			
			_pairs = _cam.getEnumSetting_ValueList(_cam.getId(), _sId);
			String names[] = null;
			if (_pairs != null) {
				names = new String[_pairs.length];
				for (int i = 0; i < names.length; i++) {
					names[i] = _pairs[i].getName();
				}
			} else {
				// Without a list from the camera, the box shows a single "empty" entry. Selecting
				// it writes nothing, because the listener requires _pairs to be non-null.
				names = new String[1];
				names[0] = "empty";
			}
			_nameList = new JComboBox<String>(names);
			c.gridwidth = 2;
			cont.add(_nameList, c);
			
			// При выборе значения сообщаем о нём камере.
			_nameList.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent ae) {
					if (!_ignoreAction && _pairs != null) {
						int sel = _nameList.getSelectedIndex();
						// The combo entries were built in the same order as _pairs, so the
						// selected index picks the matching pair's id.
						_cam.setEnumSetting_ValueId(_cam.getId(), _sId, _pairs[sel].getId());
						// This refresh runs updateData on every row, including this one. Each row
						// raises its own ignore flag, so the refresh sets off no further writes.
						_cont.updateSettings();			// Сообщаем контейнеру об изменении.
					}
				}
			});
			break;
		}
		case Camera.STID_SCALAR: {
			
			//
			// СКАЛЯР
			//
			
			_scalarSpinner = new JSpinner();
			// The cast holds for a default JSpinner, whose model is a SpinnerNumberModel and whose
			// editor is therefore a NumberEditor.
			JSpinner.NumberEditor editor = (JSpinner.NumberEditor) _scalarSpinner.getEditor();
			if (editor != null) {
				// Пропускаем только цифры.
				editor.getTextField().addKeyListener(new KeyAdapter() {
					
					@Override
					public void keyTyped(KeyEvent ke) {
						// Only key chars '0'..'9' get through, so a minus sign or other
						// characters cannot be typed.
						if (ke.getKeyChar() < '0' || ke.getKeyChar() > '9') {
							ke.consume();
						}
					}
				});
			}
			_scalarSpinner.addChangeListener(new ChangeListener() {
				
				@Override
				public void stateChanged(ChangeEvent ce) {
					if (!_ignoreAction) {
						try {
							// The bounds are fetched from the camera on every change. With min 0
							// and max 1000, a typed 1500 writes 1000, and the refresh that follows
							// puts 1000 back into the spinner.
							int val = (int) _scalarSpinner.getValue();
							// Ограничиваем значение минимумом и максимумом.
							if (val > _cam.getScalarSetting_MaxValue(_cam.getId(), _sId)) {
								_cam.setScalarSetting_Value(_cam.getId(), _sId, _cam.getScalarSetting_MaxValue(_cam.getId(), _sId));
							} else if (val < _cam.getScalarSetting_MinValue(_cam.getId(), _sId)) {
								_cam.setScalarSetting_Value(_cam.getId(), _sId, _cam.getScalarSetting_MinValue(_cam.getId(), _sId)); 
							} else {
								_cam.setScalarSetting_Value(_cam.getId(), _sId, (int) _scalarSpinner.getValue());
							}
							_cont.updateSettings();
						} catch (NumberFormatException e) {
							// Игнорируем некорректный ввод.
						}
					}
				}
			});
			// _pairs now holds the unit pairs, so the unit listener and updateData index the unit
			// list in the same order as the combo entries.
			_pairs = _cam.getScalarSetting_UnitList(_cam.getId(), _sId);
			String units[] = null;
			if (_pairs != null) {
				units = new String[_pairs.length];
				for (int i = 0; i < units.length; i++) {
					units[i] = _pairs[i].getName();
				}
			} else {
				units = new String[1];
				units[0] = "empty";
			}
			_nameList = new JComboBox<String>(units);
			_nameList.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent ae) {
					if (!_ignoreAction && _pairs != null) {
						_cam.setScalarSetting_UnitId(_cam.getId(), _sId, _pairs[_nameList.getSelectedIndex()].getId());
						_cont.updateSettings();
					}
				}
			});
			// The gridwidth is still 1 from the label, so label, spinner and unit list take three
			// separate columns.
			cont.add(_scalarSpinner, c);
			cont.add(_nameList, c);
			
			break;
		}
		}
	}
	
	public void updateData() {
		// The flag stays raised while setText, setSelectedIndex and setValue run, because each of
		// these fires the listeners that would otherwise write back to the camera.
		_ignoreAction = true;
		switch (_sType) {
		case Camera.STID_STRING: {
			_value.setText(_cam.getStringSetting_Value(_cam.getId(), _sId));
			break;
		}
		case Camera.STID_ENUM: {
			int valueId = _cam.getEnumSetting_ValueId(_cam.getId(), _sId);
			// The first pair whose id matches is selected. If no id matches, the previous
			// selection stays.
			for (int i = 0; _pairs != null && i < _pairs.length; i++) {
				if (valueId == _pairs[i].getId()) {
					_nameList.setSelectedIndex(i);
					break;
				}
			}
			break;
		}
		case Camera.STID_SCALAR: {
			
			// The spinner keeps its model without bounds, and so its digit-filtered editor; the range
			// is enforced in the change listener instead.
			_scalarSpinner.setValue(_cam.getScalarSetting_Value(_cam.getId(), _sId));
			
			// Ширина текстового поля.
			JSpinner.NumberEditor editor = (JSpinner.NumberEditor) _scalarSpinner.getEditor();
			if (editor != null) {
				JFormattedTextField textField = editor.getTextField();
				// Widens the spinner's text field to nine columns each time the row is refreshed.
				textField.setColumns(9);
			}
			
			int unitId = _cam.getScalarSetting_UnitId(_cam.getId(), _sId);
			for (int i = 0; _pairs != null && i < _pairs.length; i++) {
				if (unitId == _pairs[i].getId()) {
					_nameList.setSelectedIndex(i);
					break;
				}
			}
			break;
		}
		}
		_ignoreAction = false;
	}
	
	public void finilize() {
		_cam = null;
	}
}
