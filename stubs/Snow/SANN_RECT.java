/*
 * Stand-in for the imaging library's annotation rectangle, which cannot be had here.
 */
package Snow;

import java.io.Serializable;

public class SANN_RECT implements Serializable {
	public int left;
	public int top;
	public int right;
	public int bottom;

	public SANN_RECT() {
	}

	public SANN_RECT(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	@Override
	public String toString() {
		return "[" + left + "," + top + "," + right + "," + bottom + "]";
	}
}
