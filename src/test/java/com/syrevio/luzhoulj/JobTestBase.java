/*
 * Shared base for the app's Robolectric tests: one OfficeServer on port 8800 lives for each test
 * class, and before every test its data and recorded queries are cleared, the app is put in the
 * logged-out state, and phone-state permission is granted. Helpers drive the UI as a user would:
 * submitLogIn fills and taps the login screen, logIn then waits for that screen to finish or start
 * the next one, startNext builds whatever a screen launched, and waitFor pumps the main looper
 * while background threads answer. After each test, every query the server saw is checked for a
 * password parameter.
 */
package com.syrevio.luzhoulj;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.syrevio.luzhoulj.ui.ActPointActivity;
import com.syrevio.luzhoulj.utils.ConfigInfo;

import java.util.function.BooleanSupplier;

import officestub.OfficeServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Runs the app's jobs under Robolectric against the replacement server of stubs/server on this machine. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabShadows.RealActivity.class, RealTabShadows.RealTabActivity.class,
		RealTabShadows.RealActivityGroup.class, RealTabShadows.RealTabHost.class, RealTabShadows.RealTabSpec.class,
		RealTabShadows.NoSandbox.class })
public abstract class JobTestBase {
	// Address the app is pointed at; its port must match the one startServer binds.
	public static final String SERVER = "http://127.0.0.1:8800";
	protected static OfficeServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// Started once per class and shared by its tests, so one test's server changes stay
		// visible only until resetServer runs.
		server = OfficeServer.start(8800);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void resetServer() throws Exception {
		// reset restores the server's data, and takeQueries discards queries left from earlier
		// work so the @After check sees only this test's calls.
		server.reset();
		server.takeQueries();
		// Static flag read by app code; setting it here makes every test start logged out whatever
		// an earlier test left.
		ConfigInfo.IS_LOGOUT = true;
		shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
	}

	/** No call the app made carries a password in its URL. */
	@After
	public void noPasswordInUrls() {
		// takeQueries drains the record, so each URL is checked once; toLowerCase makes the match
		// case-insensitive.
		for (String q : server.takeQueries()) {
			assertFalse(q, q.toLowerCase().contains("password="));
		}
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds, while the app's background work goes on. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		// Deadline in wall-clock time, 15 seconds, because the awaited work runs on real
		// background threads.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Runs queued main-thread tasks first, so results posted by background threads reach
			// the views before the condition is tested.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// Fails with the given label only once the deadline has passed; until then it sleeps
			// 20 ms and polls again.
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// Interruption becomes an unchecked exception so callers need no throws clause.
				throw new RuntimeException(e);
			}
		}
	}

	protected static String text(Activity a, int id) {
		// Throws ClassCastException if the view with that id is not a TextView.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Starts the activity that the given one started last, as the system would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T startNext(Activity from, Class<T> expected) {
		// getNextStartedActivity consumes the intent, so a second startNext on the same screen
		// needs a second start.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertTrue("no activity started from " + from, next != null);
		// Exact class-name comparison: a subclass of expected does not match.
		assertTrue(next.getComponent().getClassName(), next.getComponent().getClassName().equals(expected.getName()));
		// Building from the recorded intent hands its extras to the new activity, as the system
		// would.
		return Robolectric.buildActivity(expected, next).setup().get();
	}

	/** Logs in through the login screen, as a user does, and returns the screen it opened from. */
	protected static ActPointActivity logIn(String user, String password) {
		ActPointActivity login = submitLogIn(user, password, SERVER);
		// Either outcome ends the wait; peek leaves the started intent in place for the caller to
		// take.
		waitFor("login", () -> login.isFinishing() || shadowOf(login).peekNextStartedActivity() != null);
		return login;
	}

	/** Opens the login screen, types user, password and server address, and taps login. */
	protected static ActPointActivity submitLogIn(String user, String password, String host) {
		// Nothing waits here, so callers choose what to wait for, which lets a test log in against
		// another host.
		ActPointActivity login = Robolectric.buildActivity(ActPointActivity.class).setup().get();
		((EditText) login.findViewById(R.id.edit_username)).setText(user);
		((EditText) login.findViewById(R.id.edit_password)).setText(password);
		((EditText) login.findViewById(R.id.edit_host)).setText(host);
		// The click only starts the login; its result arrives later through the looper.
		login.findViewById(R.id.login).performClick();
		return login;
	}
}
