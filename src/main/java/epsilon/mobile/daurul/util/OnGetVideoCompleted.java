/*
 * Single-method callback that hands a Video to whatever implements it.
 */
package epsilon.mobile.daurul.util;

import epsilon.mobile.daurul.entity.Video;

public interface OnGetVideoCompleted {
	void onGetVideoCompleted(Video video);
}
