// Идентификатор и имя значения настройки; список таких пар строит библиотека камеры.
public class Pair {

	private int _id;
	private String _name;
	
	public Pair(int id, String name) {
		_id = id;
		_name = name;
	}
	
	public int getId() {
		return _id;
	}
	
	public String getName() {
		return _name;
	}
}
