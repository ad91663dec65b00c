// Stand-in for Vitamio's MediaController: it only remembers the view it is anchored to.
package io.vov.vitamio.widget;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class MediaController extends FrameLayout {
	private View anchor;

	public MediaController(Context context) {
		super(context);
	}

	public void setAnchorView(View view) {
		anchor = view;
	}
}
