/*
 * Drives the work item screen ManageActivity, whose text, attachment and approval tabs run as
 * embedded activities through the real TabActivity code the shadows enable. open builds the screen
 * with CategoryList's extras and waits for its title; tab switches tabs and returns the embedded
 * activity; local computes where attachments are saved on the card; server and the direct
 * HttpUtils calls read or change server state the screens do not show. Every test logs in first
 * because the screens' requests depend on that login.
 */
package com.syrevio.luzhoulj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syrevio.luzhoulj.newui.ImageCapture;
import com.syrevio.luzhoulj.ui.ActPointActivity;
import com.syrevio.luzhoulj.ui.AmazingListView;
import com.syrevio.luzhoulj.ui.AttachFragment2;
import com.syrevio.luzhoulj.ui.CharacterUI;
import com.syrevio.luzhoulj.ui.ExampleApplication;
import com.syrevio.luzhoulj.ui.ManageActivity;
import com.syrevio.luzhoulj.ui.TextFragment;
import com.syrevio.luzhoulj.utils.HttpUtils;

import java.io.File;
import java.util.Map;

import officestub.OfficeServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 11 and 12: the work item screen (text, attachments, approvals) and handling a work item. */
public class WorkItemJobsTest extends JobTestBase {

	/** A device with its card mounted (Robolectric starts with none). */
	@Before
	public void mountCard() {
		// Attachment rows check the card state; tests that unmount it mount it again before
		// downloading.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Opens a work item of folder WF1 with the extras CategoryList's onItemClick puts, once its text has loaded. */
	private static ManageActivity open(String id) {
		// W1 and W2 belong to folder WF1; W3 is opened with WF2 through the two-argument form.
		return open(id, "WF1");
	}

	private static ManageActivity open(String id, String folder) {
		Intent intent = new Intent(app(), ManageActivity.class).putExtra("category", "WorkItem").putExtra("id", id)
				.putExtra("up_id", folder).putExtra("title", "发文审批");
		ManageActivity m = Robolectric.buildActivity(ManageActivity.class, intent).setup().get();
		// The form title is filled once the item's text arrives.
		waitFor("text of " + id, () -> text(m, R.id.form_title).length() > 0);
		return m;
	}

	/** Logs in and lets the tab screen it opened go, so only this screen's starts remain. */
	private static void logInZhangwei() {
		// Consumes the intent the login started, so it is not mistaken for one of this test's
		// starts.
		shadowOf(logIn("zhangwei", "zw123456")).getNextStartedActivity();
	}

	private static Activity tab(ManageActivity m, int tab) {
		m.findViewById(tab).performClick();
		// getCurrentActivity returns the tab's embedded activity, which exists only because the
		// real tab code runs.
		return m.getCurrentActivity();
	}

	private static ListAdapter attachments(AttachFragment2 a, int count) {
		// Attachments load asynchronously, and the expected count marks the end of loading.
		waitFor("attachments", () -> a.getListAdapter().getCount() == count);
		return a.getListAdapter();
	}

	private static View row(ListAdapter adapter, ListView list, int position) {
		return adapter.getView(position, null, list);
	}

	private static String local(String title) {
		return local("WF1/W1", title);
	}

	private static String local(String item, String title) {
		// Card root, ActPoint.Data/WorkItem, folder/item, Attachments, an extra separator, then
		// the title; e.g. local("a.png") gives ".../WorkItem/WF1/W1/Attachments//a.png", and
		// string checks such as the ImageCapture path rely on the doubled slash.
		return Environment.getExternalStorageDirectory() + "/ActPoint.Data/WorkItem/" + item + "/Attachments/" + File.separator + title;
	}

	private static String server(String action, String id) throws Exception {
		// GET through the app's own HttpUtils with the application as context, as the app's
		// requests are sent.
		return HttpUtils.doGet(SERVER + "/mobile/index.ashx?action=" + action + "&Id=" + id, app());
	}

	private static View dialogView(int id) {
		return ShadowDialog.getLatestDialog().findViewById(id);
	}

	/** Job 11: text, attachments and approvals of W1, each tab running inside the work item screen. */
	@Test
	public void workItemShowsTextAttachmentsAndApprovals() throws Exception {
		logInZhangwei();
		ManageActivity m = open("W1");
		assertEquals("发文审批", text(m, R.id.categoty_title));
		assertEquals("关于2024年度办公用品采购的请示", text(m, R.id.form_title));
		assertEquals("发起人: 李娜   2024-05-06 09:30", text(m, R.id.form_origantor));
		TextFragment t = (TextFragment) m.getCurrentActivity();
		// The text arrives through loadDataWithBaseURL, and the shadow records the HTML it was
		// given.
		String html = shadowOf((WebView) t.findViewById(R.id.text_webview)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("拟采购办公用品一批"));
		// permission is static on TextFragment and holds the item's allowed actions as the server
		// lists them.
		assertEquals("回退,中止,撤销,同意,不同意", TextFragment.permission);

		AttachFragment2 a = (AttachFragment2) tab(m, R.id.tab_dial);
		// The selected tab's label turns white.
		assertEquals(m.getResources().getColor(android.R.color.white), ((TextView) m.findViewById(R.id.tab_dail_t)).getCurrentTextColor());
		ListAdapter adapter = attachments(a, 2);
		View r = row(adapter, a.getListView(), 0);
		assertEquals("采购计划.docx", ((TextView) r.findViewById(R.id.attach_title)).getText().toString());
		Button download = (Button) r.findViewById(R.id.attach_download);
		assertEquals("下载", download.getText().toString());
		download.performClick();
		// The start toast appears synchronously on click.
		assertEquals("开始下载", ShadowToast.getTextOfLatestToast());
		File file = new File(local("采购计划.docx"));
		long size = new File("stubs/server/files/plan.docx").length();
		// while the task has not reported back the row reads the registered Downloader's progress
		long end = System.currentTimeMillis() + 15000;
		while (!file.exists() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertTrue(file.exists());
		ProgressBar bar = (ProgressBar) row(adapter, a.getListView(), 0).findViewById(R.id.attach_progress);
		// Maximum and progress both equal the file size, as the registered Downloader reports it.
		assertEquals(size, bar.getMax());
		assertEquals(size, bar.getProgress());
		waitFor("download", () -> "下载完成".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(size, file.length());
		// The download is written to a ".temp" file first; none may remain, and the application's
		// downloader list must be empty again.
		assertFalse(new File(file + ".temp").exists());
		assertTrue(((ExampleApplication) a.getApplication()).getDownloaders().isEmpty());
		download = (Button) row(adapter, a.getListView(), 0).findViewById(R.id.attach_download);
		assertEquals("打开", download.getText().toString());
		// Once downloaded, the button opens the file with ACTION_VIEW on the local path.
		download.performClick();
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(file.getPath(), view.getData().getPath());

		AmazingListView list = (AmazingListView) tab(m, R.id.tab_approval).findViewById(R.id.lsComposer);
		waitFor("comments", () -> list.getAdapter().getCount() == 1);
		View c = row(list.getAdapter(), list, 0);
		assertEquals("拟稿", ((TextView) c.findViewById(R.id.approval_section_title)).getText().toString());
		assertEquals("李娜", ((TextView) c.findViewById(R.id.approval_name)).getText().toString());
		assertEquals("提交", ((TextView) c.findViewById(R.id.approval_state)).getText().toString());
		assertEquals("请审核", ((TextView) c.findViewById(R.id.approval_content)).getText().toString());
		// Layout and draw make the list update its pinned header, which must show the first
		// section's title.
		list.layout(0, 0, 480, 800);
		list.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
		assertEquals("拟稿", ((TextView) ReflectionHelpers.getField(list, "header")).getText().toString());
	}

	/** Job 12: agreeing to W1 asks for the next users, picks one person per role in CharacterUI and submits them. */
	@Test
	public void agreeWithNextUsersPicksOnePersonPerRole() throws Exception {
		logInZhangwei();
		ManageActivity m = open("W1");
		// task_todo reveals the comment area and the action buttons; W1 allows all five.
		m.findViewById(R.id.task_todo).performClick();
		assertEquals(View.VISIBLE, m.findViewById(R.id.layout_content).getVisibility());
		for (int id : new int[] { R.id.reject, R.id.terminal, R.id.revocation, R.id.approval, R.id.no_approval })
			assertEquals(View.VISIBLE, m.findViewById(id).getVisibility());
		((EditText) m.findViewById(R.id.layout_content_edit)).setText("同意采购");
		m.findViewById(R.id.approval).performClick();
		// Agreeing first asks the server for next users, then starts CharacterUI carrying the
		// comment.
		waitFor("next users", () -> shadowOf((Activity) m).peekNextStartedActivity() != null);
		Intent next = shadowOf((Activity) m).peekNextStartedActivity();
		assertEquals("同意采购", next.getStringExtra("comment"));
		CharacterUI ui = startNext(m, CharacterUI.class);
		assertNull(ui.getActionBar());
		AmazingListView roles = (AmazingListView) ui.findViewById(R.id.rolesSection);
		assertEquals(3, roles.getAdapter().getCount());
		View first = row(roles.getAdapter(), roles, 0);
		assertEquals("分管领导审批", ((TextView) first.findViewById(R.id.section_title)).getText().toString());
		assertEquals("王强", ((TextView) first.findViewById(R.id.role_name)).getText().toString());
		// Row 1 hides its section header, so it belongs to the same role as row 0.
		assertEquals(View.GONE, row(roles.getAdapter(), roles, 1).findViewById(R.id.section_title_all).getVisibility());
		View save = ui.findViewById(R.id.role_saved);
		// 王强 for the first role, then 李娜 instead: the second role is still open
		pick(roles, 0);
		save.performClick();
		assertEquals("你还有角色没有选择", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		pick(roles, 1);
		save.performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("你还有角色没有选择", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// Row 2 is the second role's person; only now is every role filled.
		pick(roles, 2);
		save.performClick();
		// With every role filled, a confirm dialog shows the result before anything is posted.
		assertEquals("审批结果:同意", ((TextView) dialogView(R.id.alert_result)).getText().toString());
		dialogView(R.id.alert_ok).performClick();
		waitFor("submit", ui::isFinishing);
		assertEquals(2, shadowOf(ui).getResultCode());
		// Hands CharacterUI's result code 2 back to the work item screen, which then finishes with
		// 2 as well.
		shadowOf((Activity) m).receiveResult(next, 2, null);
		assertTrue(m.isFinishing());
		assertEquals(2, shadowOf((Activity) m).getResultCode());
		String comments = server("GetWorkItemComments", "W1");
		assertTrue(comments, comments.contains("同意采购"));
		// Logs in as lina; her view of W1 now lists "回退" first among the permissions, showing the
		// item moved to her.
		HttpUtils.doPost(SERVER + "/mobile/index.ashx?action=Login", Map.of("UserName", "lina", "Password", "ln123456"), app());
		assertTrue(server("GetWorkItemById", "W1").contains("\"Permissions\":\"回退"));
	}

	private static void pick(AmazingListView list, int position) {
		// Passes a freshly built row as the clicked view, with position and id equal.
		list.performItemClick(row(list.getAdapter(), list, position), position, position);
	}

	/** A Form item loads its page rebuilt on the configured server; an item not waiting for the user cannot be handled. */
	@Test
	public void formPageAndItemNotToHandle() throws Exception {
		logInZhangwei();
		TextFragment t = (TextFragment) open("W2").getCurrentActivity();
		// A Form item loads a URL in the WebView instead of HTML, built on the configured server.
		String url = shadowOf((WebView) t.findViewById(R.id.text_webview)).getLastLoadedUrl();
		assertEquals(SERVER + "/mobile/form.ashx?Id=W2", url);
		// The plain text area is hidden for Form items.
		assertEquals(View.GONE, t.findViewById(R.id.text_content).getVisibility());
		File page = new File(app().getCacheDir(), "form.html");
		// _get2 saves the page to the given file with the given credentials and returns "ok".
		assertEquals("ok", HttpUtils._get2(url, page.getPath(), (ExampleApplication) app(), "zhangwei", "zw123456"));
		assertTrue(new String(java.nio.file.Files.readAllBytes(page.toPath()), "UTF-8").contains("三楼会议室"));

		ManageActivity m = open("W3", "WF2");
		m.findViewById(R.id.task_todo).performClick();
		// W3 in WF2 is not waiting for this user, so task_todo only shows a toast and the comment
		// area stays hidden.
		assertEquals("该事项不能处理", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, m.findViewById(R.id.layout_content).getVisibility());

		// on a server at another port the page is read from that server too
		OfficeServer other = OfficeServer.start(0);
		try {
			String host = "http://127.0.0.1:" + other.port();
			ActPointActivity login = submitLogIn("zhangwei", "zw123456", host);
			// Only finishing counts here, whereas logIn also accepts a started activity.
			waitFor("login", login::isFinishing);
			TextFragment form = (TextFragment) open("W2").getCurrentActivity();
			assertEquals(host + "/mobile/form.ashx?Id=W2", shadowOf((WebView) form.findViewById(R.id.text_webview)).getLastLoadedUrl());
		} finally {
			// Stopped in finally so a failed assertion leaves no server bound.
			other.stop();
		}
	}

	/** 处理 offers only W2's actions; 回退 asks, posts state 1 with the comment; a second screen on the handled item gets the server's refusal; 不同意 on W1 (no next users) confirms and posts. */
	@Test
	public void rejectRefusalAndDisagree() throws Exception {
		logInZhangwei();
		// Both screens are opened before either acts, so b still offers actions after a has
		// handled the item.
		ManageActivity a = open("W2"), b = open("W2");
		a.findViewById(R.id.task_todo).performClick();
		for (int id : new int[] { R.id.reject, R.id.approval, R.id.no_approval })
			assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
		// W2 allows only three actions; "中止" and "撤销" stay hidden.
		assertEquals(View.GONE, a.findViewById(R.id.terminal).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.revocation).getVisibility());
		a.findViewById(R.id.reject).performClick();
		assertEquals("你确定回退吗?", ((TextView) dialogView(R.id.alert_affirm_title)).getText().toString());
		assertEquals(View.GONE, dialogView(R.id.alert_result).getVisibility());
		// Cancel closes the dialog without posting.
		dialogView(R.id.alert_cancel).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		((EditText) a.findViewById(R.id.layout_content_edit)).setText("请补充议程");
		a.findViewById(R.id.reject).performClick();
		// Confirming posts the rejection with the typed comment, then the screen finishes with
		// result 2.
		dialogView(R.id.alert_ok).performClick();
		waitFor("reject", a::isFinishing);
		assertEquals(2, shadowOf((Activity) a).getResultCode());
		assertEquals("数据提交成功", ShadowToast.getTextOfLatestToast());
		String comments = server("GetWorkItemComments", "W2");
		// The server stores result and comment as adjacent JSON fields in this order.
		assertTrue(comments, comments.contains("\"Result\":\"回退\",\"Comment\":\"请补充议程\""));

		b.findViewById(R.id.task_todo).performClick();
		b.findViewById(R.id.reject).performClick();
		dialogView(R.id.alert_ok).performClick();
		// The server refuses the second handling; its message is shown and the screen stays open.
		waitFor("refusal", () -> "该事项不在您的待办中".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(b.isFinishing());

		ManageActivity c = open("W1");
		c.findViewById(R.id.task_todo).performClick();
		// W1's "不同意" needs no next users, so a confirm dialog appears instead of CharacterUI once
		// the next-users query returns.
		c.findViewById(R.id.no_approval).performClick();
		waitFor("next users", () -> ShadowDialog.getLatestDialog().findViewById(R.id.alert_ok) != null
				&& ShadowDialog.getLatestDialog().isShowing());
		assertEquals("你确定提交事项吗?", ((TextView) dialogView(R.id.alert_affirm_title)).getText().toString());
		assertEquals("审批结果:不同意", ((TextView) dialogView(R.id.alert_result)).getText().toString());
		dialogView(R.id.alert_ok).performClick();
		waitFor("disagree", c::isFinishing);
		assertEquals(2, shadowOf((Activity) c).getResultCode());
		// No activity was started, so CharacterUI was skipped.
		assertNull(shadowOf((Activity) c).getNextStartedActivity());
		assertTrue(server("GetWorkItemComments", "W1").contains("\"Result\":\"不同意\""));
	}

	/** Attachment rows: a ".temp" file reads as downloading, no card is refused, an image opens in ImageCapture, a text file is not opened, a download with a stale saved password fails and leaves no ".temp". */
	@Test
	public void attachmentBranches() throws Exception {
		logInZhangwei();
		AttachFragment2 a = (AttachFragment2) tab(open("W1"), R.id.tab_dial);
		ListAdapter adapter = attachments(a, 2);
		File temp = new File(local("采购计划.docx") + ".temp");
		// Building the row creates the attachment folder, which createNewFile needs.
		View r = row(adapter, a.getListView(), 0); // the row makes the folder
		assertTrue(temp.createNewFile());
		// A ".temp" file beside the target reads as a download in progress: label, unclickable
		// button and visible progress.
		r = row(adapter, a.getListView(), 0);
		assertEquals("下载中", ((Button) r.findViewById(R.id.attach_download)).getText().toString());
		assertFalse(r.findViewById(R.id.attach_download).isClickable());
		assertEquals(View.VISIBLE, r.findViewById(R.id.attach_progress).getVisibility());
		// Removing the marker keeps it from affecting the later download of this row.
		assertTrue(temp.delete());

		// With the card unmounted, the click is refused by toast and no downloader is registered.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		row(adapter, a.getListView(), 1).findViewById(R.id.attach_download).performClick();
		assertEquals("sd卡未挂载", ShadowToast.getTextOfLatestToast());
		assertTrue(((ExampleApplication) a.getApplication()).getDownloaders().isEmpty());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		row(adapter, a.getListView(), 1).findViewById(R.id.attach_download).performClick();
		waitFor("image", () -> "下载完成".equals(ShadowToast.getTextOfLatestToast()));
		row(adapter, a.getListView(), 1).findViewById(R.id.attach_download).performClick();
		// An image attachment opens in the app's ImageCapture with its local path.
		Intent image = shadowOf(a).getNextStartedActivity();
		assertEquals(ImageCapture.class.getName(), image.getComponent().getClassName());
		assertEquals(local("现场照片.png"), image.getStringExtra("path"));
		assertEquals(new File("stubs/server/files/site photo.png").length(), new File(local("现场照片.png")).length());

		AttachFragment2 w3 = (AttachFragment2) tab(open("W3", "WF2"), R.id.tab_dial);
		ListAdapter notes = attachments(w3, 1);
		row(notes, w3.getListView(), 0).findViewById(R.id.attach_download).performClick();
		// Completion is detected by the application's downloader list emptying, after which the
		// file must exist.
		waitFor("text file", () -> ((ExampleApplication) a.getApplication()).getDownloaders().isEmpty());
		assertTrue(new File(local("WF2/W3", "报表说明.txt")).exists());
		row(notes, w3.getListView(), 0).findViewById(R.id.attach_download).performClick();
		// A text file is not opened: a toast says so and no activity starts.
		assertEquals("不支持打开该格式", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(w3).getNextStartedActivity());

		// Changing the password on the server leaves the app's saved password stale, so the next
		// download is refused.
		HttpUtils.doPost(SERVER + "/mobile/index.ashx?action=SetMyPassword",
				Map.of("OldPassword", "zw123456", "NewPassword", "zw654321"), app());
		row(adapter, a.getListView(), 0).findViewById(R.id.attach_download).performClick();
		waitFor("failure", () -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
		// The failed download removes its ".temp" file, leaves no target, and the button reads
		// "下载" again.
		assertFalse(temp.exists());
		assertFalse(new File(local("采购计划.docx")).exists());
		assertEquals("下载", ((Button) row(adapter, a.getListView(), 0).findViewById(R.id.attach_download)).getText().toString());
	}
}
