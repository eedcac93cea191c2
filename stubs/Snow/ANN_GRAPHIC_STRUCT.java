/*
 * Stand-in for the imaging library's annotation object, which cannot be had here: one object of a
 * page's list, with what is needed to draw it again.
 */
package Snow;

import java.io.Serializable;

public class ANN_GRAPHIC_STRUCT implements Serializable {
	public static final int RECTANGLE = 1;
	public static final int FILLED_RECTANGLE = 2;
	public static final int TEXT = 3;

	public ANN_GRAPHIC_STRUCT next;
	public SANN_RECT rc = new SANN_RECT();
	/** The object's type: RECTANGLE, FILLED_RECTANGLE or TEXT. */
	public int graphic_id;
	/** RGB colour, 0xRRGGBB. */
	public int color;
	public String text;
	/** Font size of a text object, in annotation pixels. */
	public int font_size;
}
