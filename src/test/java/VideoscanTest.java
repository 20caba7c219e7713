/*
 * Drives the plugin end to end. Each test either opens the window through Videoscan_ or builds a
 * CameraSettingPanelContainer around its own Camera, then works the Swing widgets on the event
 * thread through onEdt. It checks the values the camera reports, the image panel's raster or
 * ImageJ's image. Widgets are found by walking the component tree (find) and by GridBagLayout row
 * (row). open sets _frame and close clears it, and release closes any window still open and
 * destroys _cam's device after each test.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagLayout;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import ij.ImagePlus;
import ij.WindowManager;

// Jobs of the plugin, run through its own classes on the stand-in camera library of stubs/.
class VideoscanTest {

	static {
		// Runs once when the class loads, so the library is loaded before any instance field such
		// as _cam is initialized.
		System.loadLibrary("VsIj_Native");
	}

	private Camera _cam = new Camera();
	private CameraSettingPanelContainer _cont;
	private MainFrame _frame;

	/**
	 * Like Runnable but allowed to throw checked exceptions such as the ParseException of
	 * commitEdit, which onEdt then rethrows.
	 */
	interface SwingWork {
		void run() throws Exception;
	}

	/**
	 * The window is closed first, since its close handler stops the grabber and destroys its own
	 * device, and only then is _cam's device destroyed.
	 */
	@AfterEach
	void release() throws Exception {
		if (_frame != null) {
			close(_frame);
		}
		_cam.destroyDevice(_cam.getId());
	}

	@Test
	void openingThePluginShowsTheMainWindow() throws Exception {
		MainFrame frame = open();
		assertTrue(frame.isShowing());
		List<String> buttons = new ArrayList<>();
		// Collects the text of each button in the first toolbar in component order, so the
		// expected list fixes both the labels and their order.
		for (AbstractButton button : find(find(frame, JToolBar.class).get(0), AbstractButton.class)) {
			buttons.add(button.getText());
		}
		assertEquals(List.of("Программный старт", "Захват кадра"), buttons);
		assertTrue(find(frame, CameraSettingPanelContainer.class).get(0).getComponentCount() > 0);
		assertTrue(find(frame, ImagePanel.class).get(0).isShowing());
	}

	@Test
	void settingsColumnHasOneRowPerSettingWithItsTypesWidget() throws Exception {
		settings();
		GridBagLayout layout = (GridBagLayout) _cont.getLayout();
		int ids[] = _cam.getSettingList(_cam.getId());
		List<String> rows = new ArrayList<>();
		List<String> expected = new ArrayList<>();
		// Row i is expected to hold setting ids[i]. It is rendered as the label text followed by "
		// " and the simple class name of each widget, so a scalar named Exposure gives "Exposure
		// JSpinner JComboBox".
		for (int i = 0; i < ids.length; i++) {
			String row = "";
			for (Component c : _cont.getComponents()) {
				if (layout.getConstraints(c).gridy == i) {
					row += c instanceof JLabel ? ((JLabel) c).getText() : " " + c.getClass().getSimpleName();
				}
			}
			rows.add(row);
			String name = _cam.getSettingName(_cam.getId(), ids[i]);
			switch (_cam.getSettingType(_cam.getId(), ids[i])) {
			case Camera.STID_STRING: expected.add(name + " JTextField"); break;
			case Camera.STID_ENUM: expected.add(name + " JComboBox"); break;
			case Camera.STID_SCALAR: expected.add(name + " JSpinner JComboBox"); break;
			default: expected.add(name);
			}
		}
		assertEquals(expected, rows);
		assertFalse(((JTextField) row(_cont, "Frame size").get(0)).isEditable());
	}

	@Test
	void choosingAnEnumValueSetsItAndReloadsEveryRow() throws Exception {
		settings();
		// Frame size is not the row changed, so its new text shows that every row was reloaded
		// from the camera after the set.
		onEdt(() -> ((JComboBox<?>) row(_cont, "Binning").get(0)).setSelectedItem("2x2"));
		assertEquals("320 x 240", ((JTextField) row(_cont, "Frame size").get(0)).getText());
	}

	@Test
	void enteringAScalarValueSetsItWithinTheCamerasBounds() throws Exception {
		settings();
		JSpinner exposure = (JSpinner) row(_cont, "Exposure").get(0);
		int exposureId = settingId("Exposure");
		// Entries inside the camera's bounds are kept and others are held to them: 500 stays 500,
		// 5000 comes back as 1000 and 0 as 10.
		int entered[] = { 500, 5000, 0 };
		int expected[] = { 500, 1000, 10 };
		for (int i = 0; i < entered.length; i++) {
			// Copied into a local so the lambda captures a fixed value rather than the changing i.
			String text = String.valueOf(entered[i]);
			onEdt(() -> {
				JSpinner.DefaultEditor editor = (JSpinner.DefaultEditor) exposure.getEditor();
				editor.getTextField().setText(text);
				// Without commitEdit the text stays in the editor and never reaches the spinner
				// model or the camera.
				editor.getTextField().commitEdit();
			});
			assertEquals(expected[i], _cam.getScalarSetting_Value(_cam.getId(), exposureId));
			assertEquals(expected[i], exposure.getValue());
		}
	}

	@Test
	void scalarFieldTakesOnlyDigitsAfterReloads() throws Exception {
		// Uses an opened window rather than settings(), so the field tested is the one left after
		// the window's own setup.
		CameraSettingPanelContainer cont = find(open(), CameraSettingPanelContainer.class).get(0);
		JTextField field = ((JSpinner.DefaultEditor) ((JSpinner) row(cont, "Exposure").get(0)).getEditor()).getTextField();
		onEdt(() -> {
			field.setText("");
			for (char ch : "ab-7".toCharArray()) {
				// dispatchEvent on the event thread delivers each KEY_TYPED at once. Of 'a', 'b',
				// '-' and '7' only the digit is kept, leaving "7".
				field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, ch));
			}
		});
		assertEquals("7", field.getText());
	}

	@Test
	void choosingAUnitSetsItAndReloadsTheValueInIt() throws Exception {
		settings();
		JSpinner exposure = (JSpinner) row(_cont, "Exposure").get(0);
		// Value in the old unit. Switching to µs must multiply it by 1000, so 20 would become
		// 20000.
		int ms = (int) exposure.getValue();
		onEdt(() -> ((JComboBox<?>) row(_cont, "Exposure").get(1)).setSelectedItem("µs"));
		assertEquals(ms * 1000, exposure.getValue());
		assertEquals(ms * 1000, _cam.getScalarSetting_Value(_cam.getId(), settingId("Exposure")));
	}

	@Test
	void liveViewShowsTheCamerasFrames() throws Exception {
		MainFrame frame = open();
		// Frames arrive on the grabber's thread, so the test polls until the panel's image has the
		// camera's width.
		waitFor(() -> frame._camPanel.getImage().getWidth(null) == 640);
		BufferedImage image = (BufferedImage) frame._camPanel.getImage();
		assertEquals(480, image.getHeight());
		// Checks that band 0 at x 100, y 0 is nonzero, so the frame carries data rather than an
		// empty raster.
		assertTrue(image.getRaster().getSample(100, 0, 0) > 0);
	}

	@Test
	void softStartButtonTriggersOneFrame() throws Exception {
		MainFrame frame = open();
		short before[] = softStartMode(frame);
		// With Soft start, no new frame may appear unprompted, so the pixels must still match
		// after 300 ms.
		Thread.sleep(300);
		assertArrayEquals(before, pixels(frame));
		onEdt(() -> button(frame, "Программный старт").doClick());
		waitFor(() -> !java.util.Arrays.equals(before, pixels(frame)));
	}

	@Test
	void captureButtonHandsTheFrameToImageJ() throws Exception {
		MainFrame frame = open();
		short frameNow[] = softStartMode(frame);
		onEdt(() -> button(frame, "Захват кадра").doClick());
		// ImageJ registers the captured image under this title. Closing it at the end keeps a
		// later lookup from finding a stale one.
		ImagePlus image = WindowManager.getImage("Videoscan Plugin Image");
		assertEquals(16, image.getBitDepth());
		assertEquals(640, image.getWidth());
		assertEquals(480, image.getHeight());
		assertArrayEquals(frameNow, (short[]) image.getProcessor().getPixels());
		image.close();
	}

	@Test
	void closingTheWindowStopsTheGrabberAndDestroysTheDevice() throws Exception {
		MainFrame frame = open();
		// Private fields are read by reflection before closing, so the checks afterwards use the
		// same camera and grabber thread.
		Camera cam = (Camera) field(frame._camPanel, "_cam");
		Thread grabber = (Thread) field(field(frame._camPanel, "_renderer"), "_t");
		close(frame);
		assertFalse(frame.isDisplayable());
		assertFalse(grabber.isAlive());
		assertNull(cam.getSettingList(cam.getId()));
	}

	// Opens the plugin as ImageJ does and returns its window.
	private MainFrame open() {
		new Videoscan_();
		// Disposed windows of earlier tests stay in getFrames, so only a displayable MainFrame is
		// taken. If none is found, _frame keeps its previous value.
		for (java.awt.Frame f : JFrame.getFrames()) {
			if (f instanceof MainFrame && f.isDisplayable()) {
				_frame = (MainFrame) f;
			}
		}
		return _frame;
	}

	// Closes the window as its close box does; ending the JVM there would end ImageJ too.
	private void close(MainFrame frame) throws Exception {
		onEdt(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
		// Cleared so release does not close the same window again.
		_frame = null;
	}

	private void settings() throws Exception {
		_cam.createDevice();
		onEdt(() -> _cont = new CameraSettingPanelContainer(_cam));
	}

	// Switches the window's camera to Soft start and returns the frame it then holds.
	private short[] softStartMode(MainFrame frame) throws Exception {
		waitFor(() -> frame._camPanel.getImage().getWidth(null) == 640);
		CameraSettingPanelContainer cont = find(frame, CameraSettingPanelContainer.class).get(0);
		onEdt(() -> ((JComboBox<?>) row(cont, "Trigger").get(0)).setSelectedItem("Soft start"));
		// Gives a frame already in flight time to land before the pixels are taken as the
		// reference.
		Thread.sleep(100);
		return pixels(frame);
	}

	private static short[] pixels(MainFrame frame) {
		// Returns the raster's backing array of 16-bit samples, so the comparisons use pixel
		// content.
		return ((DataBufferUShort) ((BufferedImage) frame._camPanel.getImage()).getRaster().getDataBuffer()).getData();
	}

	private int settingId(String name) {
		for (int id : _cam.getSettingList(_cam.getId())) {
			if (name.equals(_cam.getSettingName(_cam.getId(), id))) {
				return id;
			}
		}
		// Returned when no setting has this name.
		return -1;
	}

	// The widgets right of the label with this name.
	private static List<Component> row(Container cont, String name) {
		GridBagLayout layout = (GridBagLayout) cont.getLayout();
		List<Component> row = new ArrayList<>();
		int y = -1;
		// The label must precede its widgets in component order, since only components after it
		// are checked against its gridy.
		for (Component c : cont.getComponents()) {
			if (c instanceof JLabel && name.equals(((JLabel) c).getText())) {
				y = layout.getConstraints(c).gridy;
			} else if (layout.getConstraints(c).gridy == y) {
				row.add(c);
			}
		}
		return row;
	}

	/**
	 * First match in tree order, or null.
	 */
	private static AbstractButton button(MainFrame frame, String text) {
		for (AbstractButton b : find(frame, AbstractButton.class)) {
			if (text.equals(b.getText())) {
				return b;
			}
		}
		return null;
	}

	/**
	 * Depth-first, with parents before their children. The root itself is never included.
	 */
	private static <T> List<T> find(Container root, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Container) {
				found.addAll(find((Container) c, type));
			}
		}
		return found;
	}

	private static Object field(Object owner, String name) throws Exception {
		// getDeclaredField looks only in the runtime class, not its superclasses.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	private static void onEdt(SwingWork work) throws Exception {
		Exception failure[] = new Exception[1];
		// invokeAndWait blocks until the work ends. An exception is stored and rethrown here so it
		// fails the test thread instead of staying on the event thread.
		SwingUtilities.invokeAndWait(() -> {
			try {
				work.run();
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		if (failure[0] != null) {
			throw failure[0];
		}
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 200 polls of 25 ms, about five seconds. The final assertion fails if the condition
		// never holds.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
		}
		assertTrue(condition.getAsBoolean());
	}
}
