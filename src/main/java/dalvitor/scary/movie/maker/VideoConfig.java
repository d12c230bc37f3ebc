/*
 * Exposes a maximum item count of 100, which also seeds the limits field.
 */
package dalvitor.scary.movie.maker;

import com.getjar.sdk.c_2;

public class VideoConfig {
	
	private static int maxItems = 100;
	
	private static final c_2 limits = new c_2(maxItems, (float) 0.4, (float) 0.5);
	
	public static int getMaxItems() {
		return maxItems;
	}
}
