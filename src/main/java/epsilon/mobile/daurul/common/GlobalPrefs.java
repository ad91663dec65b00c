package epsilon.mobile.daurul.common;

/**
 * Screen facts the grids size their cells by, set by the main screen.
 */
public class GlobalPrefs {
	private static int screenWidth;

	public static int getScreenWidth() {
		return screenWidth;
	}

	public static void setScreenWidth(int width) {
		screenWidth = width;
	}
}
