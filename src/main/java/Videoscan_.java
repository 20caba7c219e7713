// Начало работы плагина. Загрузка библиотек и создание окна.
@SuppressWarnings("unused")
public class Videoscan_ {

	private MainFrame _mainFrame;
	
	public Videoscan_() {
		// The native library must be loaded before MainFrame, whose construction calls native
		// Camera methods.
		System.loadLibrary("VsIj_Native");
		_mainFrame =  new MainFrame();
	}
}
