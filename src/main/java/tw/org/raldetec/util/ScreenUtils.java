package tw.org.raldetec.util;

import android.content.res.Resources;

public class ScreenUtils {

	// 螢幕密度 (display metrics), never 0
	public static float density = Resources.getSystem().getDisplayMetrics().density;
}
