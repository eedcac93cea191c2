/*
 * Stand-in for the imaging library's image rectangle, which cannot be had here.
 */
package Snow;

import java.io.Serializable;

public class IMG_RECT implements Serializable {
	public int left;
	public int top;
	public int right;
	public int bottom;

	@Override
	public String toString() {
		return "[" + left + "," + top + "," + right + "," + bottom + "]";
	}
}
