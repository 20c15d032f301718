/*
 * Drives login, the tab screen, the home grid, the update check, settings and password change
 * through Robolectric against the server. Most tests log in through the login screen and follow
 * the activities that it and later clicks start. Tab switches and dialog clicks are followed by
 * idle(), so queued main-looper work has run before the new state is read, and background loads
 * are awaited with waitFor. Server behaviour, such as the version it announces, is changed between
 * steps to reach each branch.
 */
package com.syrevio.luzhoulj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ComponentCaller;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.syrevio.luzhoulj.beans.Data;
import com.syrevio.luzhoulj.newui.CategoryList;
import com.syrevio.luzhoulj.newui.SubTaskList;
import com.syrevio.luzhoulj.newui.TaskList;
import com.syrevio.luzhoulj.ui.ActPointActivity;
import com.syrevio.luzhoulj.ui.AttentionPage;
import com.syrevio.luzhoulj.ui.LuZhouActivity;
import com.syrevio.luzhoulj.ui.LzMainPage;
import com.syrevio.luzhoulj.ui.PwdResetFace;
import com.syrevio.luzhoulj.ui.SearchPage;
import com.syrevio.luzhoulj.ui.SettingPage;
import com.syrevio.luzhoulj.utils.ConfigInfo;
import com.syrevio.luzhoulj.utils.HttpUtils;
import com.syrevio.luzhoulj.utils.UpdateManager;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Jobs 1–4, 9, 10: log in, tab screen, home grid, update check, settings, change password. */
public class HomeJobsTest extends JobTestBase {

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Logs in and returns the tab screen the login opened, its home grid loaded. */
	private static LuZhouActivity home(String user, String pwd) {
		LuZhouActivity tabs = startNext(logIn(user, pwd), LuZhouActivity.class);
		// The home grid is ready once all five module cells have arrived.
		waitFor("home grid", () -> grid(tabs).getCount() == 5);
		return tabs;
	}

	private static GridView grid(LuZhouActivity tabs) {
		// The grid belongs to the activity in the current tab, which is the home page right after
		// login.
		return ((PullToRefreshGridView) tabs.getCurrentActivity().findViewById(R.id.pull_refresh_grid)).getRefreshableView();
	}

	private static SettingPage settings(LuZhouActivity tabs) {
		tabs.findViewById(R.id.tab_setting).performClick();
		idle();
		return (SettingPage) tabs.getCurrentActivity();
	}

	private static String latestDialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// A dismissed dialog stays the latest one, so it reads as null, just like no dialog at
		// all.
		return d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getMessage());
	}

	/** Types into the login screen and taps login; returns once it has said why it stays. */
	private static ActPointActivity refusedLogIn(String user, String pwd, String host) {
		// A refused login leaves the screen open, and its toast is the only sign the attempt
		// ended; counting toasts first lets the wait see only a new one.
		int toasts = ShadowToast.shownToastCount();
		ActPointActivity login = submitLogIn(user, pwd, host);
		waitFor("login refused", () -> ShadowToast.shownToastCount() > toasts);
		return login;
	}

	/** A finger drags the view down from its top and lets go. */
	private static void pullDown(View v) {
		// All events share one timestamp: the finger lands at y=10, moves in 30-pixel steps from
		// 40 to 1000, and lifts there.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 40; y <= 1000; y += 30) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 1000, 0));
	}

	/** The system destroys a finished activity. */
	private static void destroy(Activity a) {
		// performDestroy is not public, so it is called by reflection to run the destroy
		// callbacks.
		ReflectionHelpers.callInstanceMethod(Activity.class, a, "performDestroy");
	}

	@Test
	public void logInShowsServerMessageAndOpensTabs() {
		ActPointActivity login = refusedLogIn("zhangwei", "wrong", SERVER);
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		// No tab screen is started for a refused login.
		assertNull(shadowOf(login).getNextStartedActivity());
		// a refused password is not kept
		assertEquals("", app().getSharedPreferences("SYREVIO_USER_PREFERENCES", 0).getString("SYREVIO_PASSWORD", ""));

		login = logIn("zhangwei", "zw123456");
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertTrue(login.isFinishing());
		// A successful login clears the logged-out flag in ConfigInfo.
		assertFalse(ConfigInfo.IS_LOGOUT);
		assertTrue(startNext(login, LuZhouActivity.class).getCurrentActivity() instanceof LzMainPage);
	}

	@Test
	public void logInToUnreachableServerSaysTimeout() {
		// Nothing listens on port 1 of the local host, so the connection fails and the screen
		// reports a timeout.
		ActPointActivity login = refusedLogIn("zhangwei", "zw123456", "http://127.0.0.1:1");
		assertEquals("登陆超时", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void tabBarShowsTabAndMovesHighlight() {
		LuZhouActivity tabs = home("zhangwei", "zw123456");
		int[] bar = { R.id.tab_contact, R.id.tab_dial, R.id.tab_message, R.id.tab_setting };
		int[] label = { R.id.tab_contact_t, R.id.tab_dail_t, R.id.tab_message_t, R.id.tab_settting_t };
		Class<?>[] page = { LzMainPage.class, AttentionPage.class, SearchPage.class, SettingPage.class };
		// Tabs are visited in the order 3, 1, 2, 0, so every switch leaves a different tab and the
		// last one returns to the first.
		for (int t : new int[] { 3, 1, 2, 0 }) {
			tabs.findViewById(bar[t]).performClick();
			idle();
			assertEquals(page[t], tabs.getCurrentActivity().getClass());
			assertEquals(t, tabs.getTabHost().getCurrentTab());
			for (int i = 0; i < 4; i++) {
				// Only the chosen tab's label takes the color rgb(44, 109, 157) and only its bar
				// has a background; the others are white with no background.
				assertEquals(i == t ? Color.rgb(44, 109, 157) : Color.WHITE, ((TextView) tabs.findViewById(label[i])).getCurrentTextColor());
				assertEquals(i == t, tabs.findViewById(bar[i]).getBackground() != null);
			}
		}
		// recreated, as on rotation, the screen keeps the chosen tab and its highlight
		ActivityController<LuZhouActivity> again = Robolectric.buildActivity(LuZhouActivity.class).setup();
		again.get().findViewById(bar[2]).performClick();
		idle();
		// recreate() tears the screen down and builds it again from its saved state.
		again.recreate();
		assertEquals(2, again.get().getTabHost().getCurrentTab());
		assertEquals(Color.rgb(44, 109, 157), ((TextView) again.get().findViewById(label[2])).getCurrentTextColor());
	}

	@Test
	public void homeGridShowsModulesRefreshesAndOpensThem() throws Exception {
		LuZhouActivity tabs = home("zhangwei", "zw123456");
		LzMainPage home = (LzMainPage) tabs.getCurrentActivity();
		GridView grid = grid(tabs);
		assertEquals("张伟", text(home, R.id.luzhou_username));
		waitFor("avatar", () -> ((ImageView) home.findViewById(R.id.luzhou_usericon)).getDrawable() != null);
		SharedPreferences prefs = app().getSharedPreferences("SYREVIO_USER_PREFERENCES", 0);
		// Login stores the avatar URL and display name in the shared preferences.
		assertEquals(SERVER + "/files/icons/avatar-zhangwei.png", prefs.getString("USER_ICON", ""));
		assertEquals("张伟", prefs.getString("PREF_DISPLAYNAME", ""));
		String[] titles = { "待办事宜", "协同办公", "公文通知", "报表中心", "通讯录" };
		// 通讯录 has no count, so its badge is INVISIBLE rather than showing empty text.
		String[] counts = { "12", "4", "13", "2", null };
		for (int i = 0; i < 5; i++) {
			View cell = grid.getChildAt(i);
			assertEquals(titles[i], ((TextView) cell.findViewById(R.id.lz_mainpage_text)).getText().toString());
			TextView count = cell.findViewById(R.id.lz_mainpage_newmsg);
			assertEquals(counts[i] == null ? View.INVISIBLE : View.VISIBLE, count.getVisibility());
			if (counts[i] != null) {
				assertEquals(counts[i], count.getText().toString());
			}
		}

		// Reading a document lowers its module's count; a pull reloads the grid.
		HttpUtils.doGet(SERVER + "/mobile/index.ashx?action=GetDocumentById&Id=D1", home);
		pullDown(home.findViewById(R.id.pull_refresh_grid));
		// Item 2 is the 公文通知 cell, whose count drops from 13 to 12 once D1 has been read and the
		// grid reloaded.
		waitFor("refreshed grid", () -> "12".equals(((Data) grid.getAdapter().getItem(2)).getUnReadCount()));

		// Each cell opens its own module: the to-do cell opens the task list and the report cell
		// opens the category list.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent next = shadowOf((Activity) tabs).getNextStartedActivity();
		assertEquals(TaskList.class.getName(), next.getComponent().getClassName());
		assertEquals("Task", next.getStringExtra("category"));
		assertEquals("待办事宜", next.getStringExtra("title"));
		grid.performItemClick(grid.getChildAt(3), 3, 3);
		next = shadowOf((Activity) tabs).getNextStartedActivity();
		assertEquals(CategoryList.class.getName(), next.getComponent().getClassName());
		assertEquals("Report", next.getStringExtra("category"));
		assertEquals("报表中心", next.getStringExtra("title"));
	}

	@Test
	public void updateCheckAtHomeStartAndFromSettings() {
		LuZhouActivity tabs = home("zhangwei", "zw123456");
		SettingPage set = settings(tabs);
		set.findViewById(R.id.check_update).performClick();
		// The server first announces the installed version, so only the toast appears.
		waitFor("no newer version", () -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(latestDialog());

		server.setVersion("1.1");
		set.findViewById(R.id.check_update).performClick();
		waitFor("newer version from settings", () -> "发现新版本 1.1，当前版本 1.0".equals(latestDialog()));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// Clearing the recorded dialogs ensures the dialog awaited next comes from the check the
		// home page runs when the tab screen starts.
		ShadowAlertDialog.reset();
		home("zhangwei", "zw123456");
		waitFor("newer version at home start", () -> "发现新版本 1.1，当前版本 1.0".equals(latestDialog()));
	}

	@Test
	public void updateManagerComparesVersionsPartByPart() throws Exception {
		UpdateManager um = UpdateManager.getUpdateManager();
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// Against the installed 1.0: 1.0.1 is newer and shows a dialog, and without isShowDialog
		// it shows nothing; 0.9 is older and toasts; an equal 1.0 without isShowNoNew stays
		// silent.
		um.checkAppUpdate("1.0.1", a, true, true);
		assertEquals("发现新版本 1.0.1，当前版本 1.0", latestDialog());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		um.checkAppUpdate("1.0.1", a, false, true);
		um.checkAppUpdate("0.9", a, true, true);
		um.checkAppUpdate("1.0", a, true, false);
		assertNull(latestDialog());
		// So exactly one toast appears in all.
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void settingsShowUserAndLogoutReturnsToLoginRefilled() throws Exception {
		ActPointActivity login = logIn("zhangwei", "zw123456");
		LuZhouActivity tabs = startNext(login, LuZhouActivity.class);
		// The first login screen is destroyed before logout, so the login screen reopened at the
		// end is a new one whose fields cannot come from the first.
		destroy(login);
		waitFor("home grid", () -> grid(tabs).getCount() == 5);
		SettingPage set = settings(tabs);
		assertEquals("张伟", text(set, R.id.luzhou_username));
		waitFor("avatar", () -> ((ImageView) set.findViewById(R.id.luzhou_usericon)).getDrawable() != null);
		// A file in the cache directory shows whether logout clears the cache.
		File cached = new File(set.getCacheDir(), "page.tmp");
		assertTrue(cached.createNewFile());

		set.findViewById(R.id.logout).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定退出吗", String.valueOf(shadowOf(ask).getMessage()));
		// Here the negative button is the one that confirms the logout.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(set.isFinishing());
		assertFalse(cached.exists());
		ActPointActivity again = startNext(set, ActPointActivity.class);
		assertEquals("zhangwei", text(again, R.id.edit_username));
		assertEquals("zw123456", text(again, R.id.edit_password));
		// The new login screen is refilled with the user, the password and the server address.
		assertEquals(SERVER, text(again, R.id.edit_host));
	}

	@Test
	public void changePasswordFromSettings() {
		LuZhouActivity tabs = home("zhangwei", "zw123456");
		SettingPage set = settings(tabs);
		set.findViewById(R.id.password).performClick();
		// The settings tab starts the password screen through the tab screen, with request code 1.
		assertEquals(1, shadowOf((Activity) tabs).peekNextStartedActivityForResult().requestCode);
		PwdResetFace pwd = startNext(set, PwdResetFace.class);
		((EditText) pwd.findViewById(R.id.edit_password_old)).setText("zw123456");
		((EditText) pwd.findViewById(R.id.edit_password_new)).setText("new&789");
		pwd.findViewById(R.id.pwd_reset_commit).performClick();
		waitFor("password changed", pwd::isFinishing);
		assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
		assertEquals("new&789", app().getSharedPreferences("SYREVIO_USER_PREFERENCES", 0).getString("SYREVIO_PASSWORD", ""));
		// Success finishes the password screen with result code 2 and starts the login screen.
		assertEquals(2, shadowOf(pwd).getResultCode());
		assertNotNull(startNext(pwd, ActPointActivity.class));
		// The result reaches the settings tab, which closes the tab screen.
		ReflectionHelpers.callInstanceMethod(Activity.class, tabs, "dispatchActivityResult",
				ClassParameter.from(String.class, "setting"), ClassParameter.from(int.class, 1),
				ClassParameter.from(int.class, 2), ClassParameter.from(Intent.class, null),
				ClassParameter.from(ComponentCaller.class, null), ClassParameter.from(String.class, "test"));
		// dispatchActivityResult is hidden, so it is called by reflection with "setting" naming
		// the embedded child that receives request 1 with result 2; that tab then finishes.
		assertTrue(set.isFinishing());

		// The old password is refused after the change.
		refusedLogIn("zhangwei", "zw123456", SERVER);
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		// the new password, with a character URLs reserve, reads the to-do count and the to-do list
		home("zhangwei", "new&789");
		SubTaskList todo = Robolectric.buildActivity(SubTaskList.class, new Intent(app(), SubTaskList.class).putExtra("title", "待办事项")).setup().get();
		ListView rows = ((PullToRefreshListView) todo.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		waitFor("to-do list", () -> ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter().getCount() == 10);
	}

	@Test
	public void changePasswordRefusesEmptyFieldsAndWrongOldPassword() {
		LuZhouActivity tabs = home("lina", "ln123456");
		settings(tabs).findViewById(R.id.password).performClick();
		PwdResetFace pwd = startNext(tabs, PwdResetFace.class);
		EditText old = pwd.findViewById(R.id.edit_password_old), nw = pwd.findViewById(R.id.edit_password_new);
		View commit = pwd.findViewById(R.id.pwd_reset_commit);
		// An empty old password is refused on the spot, so the toast is read with no wait.
		commit.performClick();
		assertEquals("原始密码不能为空", ShadowToast.getTextOfLatestToast());
		old.setText("ln123456");
		// A new password made only of spaces counts as empty.
		nw.setText("  ");
		commit.performClick();
		assertEquals("新密码不能为空", ShadowToast.getTextOfLatestToast());
		old.setText("bad");
		nw.setText("x1");
		commit.performClick();
		// A wrong old password is refused by the server, so the refusal has to be awaited.
		waitFor("refusal", () -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(pwd.isFinishing());
		// The refused change keeps the stored password, and the old one still logs in.
		assertEquals("ln123456", app().getSharedPreferences("SYREVIO_USER_PREFERENCES", 0).getString("SYREVIO_PASSWORD", ""));
		assertTrue(logIn("lina", "ln123456").isFinishing());
	}
}
