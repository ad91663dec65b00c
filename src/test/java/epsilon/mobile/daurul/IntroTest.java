package epsilon.mobile.daurul;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;

import epsilon.mobile.daurul.activity.OneMinuteDawahActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class IntroTest extends AppTestCase {

	@Test
	public void launcherShowsEightPages() throws Exception {
		OneMinuteDawahActivity activity = Robolectric.setupActivity(OneMinuteDawahActivity.class);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
		assertEquals(8, pager.getAdapter().getCount());
	}
}
