// Stand-in for Vitamio's MediaController: no controls, as nothing plays.
package io.vov.vitamio.widget;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class MediaController extends FrameLayout {
	public MediaController(Context context) {
		super(context);
	}

	public void setAnchorView(View view) {
	}
}
