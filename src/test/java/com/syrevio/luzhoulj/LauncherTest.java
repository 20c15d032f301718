/*
 * Checks the app's entry point. The activity the manifest marks as launcher must show a two-page
 * pager with the login fields, render to target/screens/launcher.png, move to the second page on
 * cancel, and refuse a login with an empty user name by toast without starting any screen.
 */
package com.syrevio.luzhoulj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The start: the launcher the manifest declares opens the login screen. `mvn test -Dtest=LauncherTest` */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherTest extends JobTestBase {

	@SuppressWarnings("unchecked")
	private Activity launch() throws Exception {
		// Resolves the launcher through the package manager rather than naming a class, so the
		// test follows whatever the manifest declares.
		Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		assertNotNull("the manifest declares a launcher", intent);
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// visible() attaches the window so the decor view gets a real size, which the screenshot
		// needs.
		return Robolectric.buildActivity(launcher, intent).setup().visible().get();
	}

	@Test
	public void launcherShowsLoginAndHostPages() throws Exception {
		Activity activity = launch();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.awesomepager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.edit_username).getVisibility());
		View root = activity.getWindow().getDecorView();
		// Native graphics mode makes the draw actually render pixels; a decor view of size zero
		// would make createBitmap throw.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(shot));
		new File("target/screens").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/screens/launcher.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Cancel must move the pager to page index 1, where the host field lives.
		activity.findViewById(R.id.login_cancel).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(1, pager.getCurrentItem());
		assertNotNull(activity.findViewById(R.id.edit_host));
	}

	@Test
	public void emptyUserNameIsRefused() throws Exception {
		Activity activity = launch();
		((EditText) activity.findViewById(R.id.edit_password)).setText("zw123456");
		((EditText) activity.findViewById(R.id.edit_host)).setText(SERVER);
		activity.findViewById(R.id.login).performClick();
		// Only password and host are filled, so the empty user name alone produces this toast.
		assertEquals("用户名或密码或网址不能为空！", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}
}
