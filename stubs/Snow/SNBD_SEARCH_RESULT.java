/*
 * Stand-in for the imaging library's search hit, which cannot be had here: the rectangles, in
 * pixels, of the text one match covers.
 */
package Snow;

import java.io.Serializable;

public class SNBD_SEARCH_RESULT implements Serializable {
	public IMG_RECT[] rc = new IMG_RECT[0];
}
