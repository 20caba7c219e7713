public class Camera {

	 /**
	  * Setting type codes returned by getSettingType; CameraSettingController builds widgets only
	  * for ENUM, SCALAR and STRING. Any other code gets just a name label.
	  */
	 public static final int STID_NONE = 0x1000;
	// Для остальных индексов неопределено.
	public static final int STID_ENUM = 0x1001;
	public static final int STID_RECT = 0x1002;
	public static final int STID_SCALAR = 0x1003;
	public static final int STID_STRING = 0x1004;
	

	/**
	 * Every native method below takes this value as its first argument to select the device.
	 */
	private int _id;

	public int getId() {
		return _id;
	}
	
	///////////// PUBLIC NATIVE METHODS /////////////

	// Создание устройства.
	public native int createDevice();

	// Удаление устройства по идентификатору.
	public native void destroyDevice(int id);

	// Возвращает список идентификаторов настроек камеры.
	public native int[] getSettingList(int id);

	// Возвращает тип параметра с данным id.
	public native int getSettingType(int id, int stId);
	
	// Возвращает имя параметра с данным id.
	public native String getSettingName(int id, int stId);

	// Возвращает значение строка.
	public native String getStringSetting_Value(int id, int stId);
	
	// Возвращает массив с именами и индификаторами.
	public native Pair[] getEnumSetting_ValueList(int id, int stId);
	
	// Получение значения индикатора.
	public native int getEnumSetting_ValueId(int id, int stId);
	
	// Установка индикатора.
	public native void setEnumSetting_ValueId(int id, int stId, int vid);

	// Массив с единицами измерения.
	public native Pair[] getScalarSetting_UnitList(int id, int stId);
	
	// Id (ед. измерения).
	public native int getScalarSetting_UnitId(int id, int stId);
	
	// Минимальное значение величины.
	public native int getScalarSetting_MinValue(int id, int stId);
	
	// Максимальное значение величины.
	public native int getScalarSetting_MaxValue(int id, int stId);
	
	// Значения величины.
	public native int getScalarSetting_Value(int id, int stId);
	
	// Установка значения.
	public native void setScalarSetting_Value(int id, int stId, int val);
	
	// Установка Id (ед. изм).
	public native void setScalarSetting_UnitId(int id, int stId, int unitId);
	
	//Получение кадра.
	public native Frame getFrame(int id);
	
	// Программный старт.
	public native void softStart(int id);
}
