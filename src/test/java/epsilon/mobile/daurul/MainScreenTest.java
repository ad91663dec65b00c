package epsilon.mobile.daurul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import epsilon.mobile.daurul.activity.LoginActivity;
import epsilon.mobile.daurul.activity.MainTabActivity;
import epsilon.mobile.daurul.common.CommonUtils;
import epsilon.mobile.daurul.fragment.LibraryFragment;
import epsilon.mobile.daurul.fragment.OneMinuteDawahFragment;
import epsilon.mobile.daurul.fragment.RegisterFragment;
import epsilon.mobile.daurul.fragment.StoreFragment;
import epsilon.mobile.daurul.fragment.VideoFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainScreenTest extends AppTestCase {

	@Test
	public void loginLandsOnTheTabsAndTabsSwitchByName() throws Exception {
		register("idris", "secret1", "idris@example.org");
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		type(login, R.id.edt_username, "idris");
		type(login, R.id.edt_password, "secret1");
		login.findViewById(R.id.btnLogin).performClick();
		waitFor("login", () -> login.isFinishing());
		Intent next = shadowOf(login).getNextStartedActivity();
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class, next).setup().get();

		assertSame(main, CommonUtils.ActivityMain);
		assertTrue(main.getCurrentFragment() instanceof StoreFragment);
		String[] names = { "LIBRARY", "VIDEO", "DAWAH", "ACCOUNT", "STORE" };
		Class<?>[] shown = { LibraryFragment.class, VideoFragment.class, OneMinuteDawahFragment.class, RegisterFragment.class, StoreFragment.class };
		for (int i = 0; i < names.length; i++) {
			main.switchToTab(names[i]);
			assertTrue(names[i], shown[i].isInstance(main.getCurrentFragment()));
			assertTrue(main.getCurrentFragment().isVisible());
		}
		waitFor("the store's books", () -> ((ViewGroup) main.findViewById(R.id.booksTableLayout)).getChildCount() == 2);
		assertEquals(View.GONE, main.findViewById(R.id.updating).getVisibility());
	}
}
