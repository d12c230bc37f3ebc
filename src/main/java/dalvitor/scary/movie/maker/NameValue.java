/*
 * Holds a name and a value string, set once in the constructor.
 */
package dalvitor.scary.movie.maker;

public class NameValue {
	
	private String name;
	private String value;
	
	public NameValue(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
