/*
 * Drives the task screens end to end against the local server. openList logs in and opens
 * TaskList, then one of its rows (1 to-do, 2 done) to reach SubTaskList; ids reads task ids from
 * that list's adapter; click and openTask open a row as ManageActivity2; press, buttons, download
 * and toast work that screen. Results the app expects through onActivityResult are handed back by
 * the test with receiveResult, and server changes made by one test are undone by the base class
 * before the next.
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
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.hb.views.Item;
import com.syrevio.luzhoulj.newui.ImageCapture;
import com.syrevio.luzhoulj.newui.ManageActivity2;
import com.syrevio.luzhoulj.newui.NewChooseActivity;
import com.syrevio.luzhoulj.newui.SubTaskList;
import com.syrevio.luzhoulj.newui.TaskList;
import com.syrevio.luzhoulj.newui.adapters.NewTaskAdapter;
import com.syrevio.luzhoulj.newui.beans.Authors;
import com.syrevio.luzhoulj.ui.ManageActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

/** Jobs 13-16: task lists, the task screen, committing a task, opening its attachments. */
public class TaskJobsTest extends JobTestBase {
	/**
	 * Every action button a task screen can show; press and buttons scan them in this order, so
	 * buttons() lists visible titles in this order.
	 */
	private static final int[] BUTTONS = { R.id.no_approval, R.id.terminal, R.id.revocation, R.id.approval, R.id.reject };

	@Before
	public void sdcard() {
		// Attachment downloads need mounted external storage, which Robolectric does not report by
		// default.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Logs in, opens TaskList as the home grid's first cell does, and one of its two rows. */
	private SubTaskList openList(String user, String pwd, int row, int rows) {
		logIn(user, pwd);
		// Extras as the home grid's first cell sets them; TaskList reads category and title.
		Intent home = new Intent(app(), TaskList.class).putExtra("category", "Task").putExtra("title", "待办事宜");
		TaskList tasks = Robolectric.buildActivity(TaskList.class, home).setup().get();
		assertNull(tasks.getActionBar());
		ListView lv = ((PullToRefreshListView) tasks.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		// Position and id are passed equal; which list a row opens depends on TaskList's own rows.
		lv.performItemClick(null, row, row);
		SubTaskList list = startNext(tasks, SubTaskList.class);
		// Rows arrive asynchronously, so reaching the expected count is how the test knows loading
		// finished.
		waitFor("task list", () -> ids(list).size() == rows);
		return list;
	}

	private static ListView listView(Activity a) {
		return ((PullToRefreshListView) a.findViewById(R.id.pull_refresh_list)).getRefreshableView();
	}

	private static List<String> ids(SubTaskList list) {
		// The pull-to-refresh list wraps its adapter for header and footer views, so the
		// NewTaskAdapter is unwrapped first.
		Adapter ad = ((HeaderViewListAdapter) listView(list).getAdapter()).getWrappedAdapter();
		List<String> ids = new ArrayList<String>();
		List<Authors> authors = ((NewTaskAdapter) ad).getAuthors();
		// Authors is null before the first load, which gives an empty list instead of an
		// exception.
		if (authors != null) {
			for (Authors a : authors) {
				ids.add(a.getTaskID());
			}
		}
		return ids;
	}

	/** Pulls the list as the view does on release: refreshing state, then the listener for that end. */
	private static void pull(SubTaskList list, boolean down) throws Exception {
		PullToRefreshListView ptr = (PullToRefreshListView) list.findViewById(R.id.pull_refresh_list);
		// The listener is private to PullToRefreshBase and read by reflection; renaming that field
		// in the library breaks this helper.
		Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
		f.setAccessible(true);
		PullToRefreshBase.OnRefreshListener2<ListView> l = (PullToRefreshBase.OnRefreshListener2<ListView>) f.get(ptr);
		// Refreshing state is set first, without scrolling, as on release; then the listener for
		// the chosen direction runs: down reloads the first page, up appends the next.
		ptr.setRefreshing(false);
		if (down) {
			l.onPullDownToRefresh(ptr);
		} else {
			l.onPullUpToRefresh(ptr);
		}
	}

	private static Intent click(SubTaskList list, String id) {
		// Positions are one past the index because of the list's header row; e.g. the id at index
		// 0 is clicked at position 1.
		int pos = ids(list).indexOf(id);
		assertTrue(id, pos >= 0);
		listView(list).performItemClick(null, pos + 1, pos + 1);
		// peek leaves the intent in place so openTask can still consume it through startNext.
		return shadowOf(list).peekNextStartedActivityForResult().intent;
	}

	private static ManageActivity2 openTask(SubTaskList list, String id) {
		click(list, id);
		ManageActivity2 task = startNext(list, ManageActivity2.class);
		// The form title is filled once the task details arrive, so empty means still loading.
		waitFor("task " + id, () -> text(task, R.id.form_title).length() > 0);
		return task;
	}

	/** Presses the task button with this title, as the user does after opening 办理. */
	private static void press(ManageActivity2 task, String title) {
		// Clears earlier toasts so toast() waits for one caused by this press.
		ShadowToast.reset();
		// new_todo reveals the action buttons; only visible ones whose text matches are
		// candidates.
		task.findViewById(R.id.new_todo).performClick();
		for (int id : BUTTONS) {
			TextView b = (TextView) task.findViewById(id);
			if (b.getVisibility() == View.VISIBLE && title.equals(b.getText().toString())) {
				b.performClick();
				return;
			}
		}
		throw new AssertionError("no button " + title);
	}

	private static List<String> buttons(ManageActivity2 task) {
		List<String> shown = new ArrayList<String>();
		for (int id : BUTTONS) {
			if (task.findViewById(id).getVisibility() == View.VISIBLE) {
				shown.add(text(task, id));
			}
		}
		return shown;
	}

	private static String toast() {
		waitFor("toast", () -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	private static View row(ListView lv, int position) {
		// Builds a fresh row each call, so a row must be fetched again to see state changed after
		// a download.
		return lv.getAdapter().getView(position, null, lv);
	}

	/** Downloads attachment row i and returns its row once the file is there. */
	private static View download(ManageActivity2 task, int i) {
		ListView lv = (ListView) task.findViewById(R.id.new_attach_list);
		// The first row's progress bar must show as soon as its download button is clicked.
		View r = row(lv, i);
		ShadowToast.reset();
		r.findViewById(R.id.attach_download).performClick();
		assertEquals(View.VISIBLE, r.findViewById(R.id.attach_progress).getVisibility());
		waitFor("download", () -> "下载完成".equals(ShadowToast.getTextOfLatestToast()));
		// A newly built row reflects the finished download, so its button reads "打开".
		View done = row(lv, i);
		assertEquals("打开", ((TextView) done.findViewById(R.id.attach_download)).getText().toString());
		return done;
	}

	@Test
	public void taskListsPageReloadAndOpenTasks() throws Exception {
		// Row 1 is the to-do list, and 10 is the server's first page.
		SubTaskList todo = openList("zhangwei", "zw123456", 1, 10);
		assertEquals("待办事项", text(todo, R.id.categoty_title));
		assertNull(todo.getActionBar());
		// Server order, with W work items and T tasks mixed in one list.
		assertEquals(List.of("T1", "T2", "W2", "T3", "T4", "T5", "T6", "T7", "T8", "W1"), ids(todo));
		ShadowToast.reset();
		// Pulling up fetches page two; 12 rows means T9 and T10 were appended.
		pull(todo, false);
		waitFor("next page", () -> ids(todo).size() == 12);
		assertEquals(List.of("T9", "T10"), ids(todo).subList(10, 12));
		assertEquals("数据加载完成", ShadowToast.getTextOfLatestToast());
		// Pulling down reloads from the first page, so the list drops back to 10.
		pull(todo, true);
		waitFor("reload", () -> ids(todo).size() == 10);

		// A W row opens ManageActivity with "id", while a T row opens ManageActivity2 with taskid,
		// taskfrom and instanceId.
		Intent work = click(todo, "W2");
		assertEquals(ManageActivity.class.getName(), work.getComponent().getClassName());
		assertEquals("W2", work.getStringExtra("id"));
		Intent task = click(todo, "T1");
		assertEquals(ManageActivity2.class.getName(), task.getComponent().getClassName());
		assertEquals("T1", task.getStringExtra("taskid"));
		assertEquals("老费用系统", task.getStringExtra("taskfrom"));
		assertEquals("OLD-1001", task.getStringExtra("instanceId"));
		// getNext consumes the T1 intent peeked above and checks it was started for result with
		// request code 2.
		assertEquals(2, shadowOf(todo).getNextStartedActivityForResult().requestCode);

		// Logs in again and opens row 2, the done list, which holds four items.
		SubTaskList done = openList("zhangwei", "zw123456", 2, 4);
		assertEquals(List.of("W3", "T11", "W4", "T12"), ids(done));

		TaskList tasks = Robolectric.buildActivity(TaskList.class).setup().get();
		// Back finishes TaskList with RESULT_OK.
		tasks.findViewById(R.id.lz_back).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(tasks).getResultCode());
	}

	@Test
	public void taskScreenShowsFormSubTablePhoneAttachmentsAndHistory() {
		ManageActivity2 task = openTask(openList("zhangwei", "zw123456", 1, 10), "T1");
		assertEquals("差旅费报销-李娜-2024年5月", text(task, R.id.title));
		assertNull(task.getActionBar());
		assertEquals("发起人:李娜 2024-05-09 10:12", text(task, R.id.form_origantor));
		ListView form = (ListView) task.findViewById(R.id.dg_up_down_list);
		List<String> rows = new ArrayList<String>();
		// Form rows are Item objects; their text is what the user sees, section headers included.
		for (int i = 0; i < form.getCount(); i++) {
			rows.add(((Item) form.getItemAtPosition(i)).text);
		}
		assertEquals(List.of("基本信息", "申请人:李娜", "部门:财务部", "联系电话:0830-2345678", "报销金额:3260.00", "费用明细", "交通费",
				"住宿费"), rows);
		// Position 5, the "费用明细" header, must be a pinned section type.
		assertTrue(((de.halfbit.pinnedsection.PinnedSectionListView.PinnedSectionListAdapter) form.getAdapter())
				.isItemViewTypePinned(form.getAdapter().getItemViewType(5)));

		// Position 6 is a sub-table row; clicking it opens a dialog listing that row's fields, the
		// amount at index 1.
		form.performItemClick(null, 6, 6);
		AlertDialog sub = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(sub.isShowing());
		assertEquals("交通费", ((TextView) sub.findViewById(R.id.sub_title)).getText().toString());
		ListView subList = (ListView) sub.findViewById(R.id.sub_list);
		assertEquals("金额:1860.00", subList.getItemAtPosition(1));
		sub.findViewById(R.id.sub_close).performClick();
		assertFalse(sub.isShowing());

		// Position 3 is the phone row, which carries a dial button.
		View phone = row(form, 3).findViewById(R.id.new_phone);
		assertEquals(View.VISIBLE, phone.getVisibility());
		phone.performClick();
		Intent dial = shadowOf(task).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0830-2345678", dial.getDataString());

		ListView attach = (ListView) task.findViewById(R.id.new_attach_list);
		ListView history = (ListView) task.findViewById(R.id.dg_approval_list);
		// Each tab shows one list and hides the other: attachments hides the form, history hides
		// attachments, form restores the form.
		task.findViewById(R.id.new_attachment).performClick();
		assertEquals(View.GONE, form.getVisibility());
		assertEquals(View.VISIBLE, attach.getVisibility());
		assertEquals(2, attach.getCount());
		View r = row(attach, 0);
		assertEquals("发票.png", ((TextView) r.findViewById(R.id.attach_title)).getText().toString());
		assertEquals("下载", ((TextView) r.findViewById(R.id.attach_download)).getText().toString());
		// The progress maximum is the attachment's Size from the server, 112 here.
		assertEquals(112, ((ProgressBar) r.findViewById(R.id.attach_progress)).getMax());
		download(task, 0);
		// an attachment whose size the server left empty downloads too
		ReflectionHelpers.setField(attach.getAdapter().getItem(1), "Size", "");
		download(task, 1);
		task.findViewById(R.id.new_approval).performClick();
		assertEquals(View.VISIBLE, history.getVisibility());
		assertEquals(View.GONE, attach.getVisibility());
		View h = row(history, 0);
		assertEquals("李娜", ((TextView) h.findViewById(R.id.approval_name)).getText().toString());
		assertEquals("请审批", ((TextView) h.findViewById(R.id.approval_content)).getText().toString());
		task.findViewById(R.id.new_form).performClick();
		assertEquals(View.VISIBLE, form.getVisibility());
	}

	@Test
	public void downloadedImageOpensZoomableAndOfficeFileGoesToAnotherApp() {
		ManageActivity2 task = openTask(openList("zhangwei", "zw123456", 1, 10), "T1");
		// Clicking the downloaded image's button opens it in the app's ImageCapture screen.
		download(task, 0).findViewById(R.id.attach_download).performClick();
		Intent image = shadowOf(task).getNextStartedActivity();
		assertEquals(ImageCapture.class.getName(), image.getComponent().getClassName());
		ImageCapture viewer = Robolectric.buildActivity(ImageCapture.class, image).setup().visible().get();
		waitFor("image", () -> ((ImageViewTouch) viewer.findViewById(R.id.capture_image)).getDrawable() != null);
		assertEquals("发票.png", text(viewer, R.id.new_title));
		assertNull(viewer.getActionBar());
		ImageViewTouch zoom = (ImageViewTouch) viewer.findViewById(R.id.capture_image);
		// 60 by 40 is the served image's size, so it was decoded unscaled.
		assertEquals(60, zoom.getDrawable().getIntrinsicWidth());
		assertEquals(40, zoom.getDrawable().getIntrinsicHeight());
		// A maximum scale above the current one means the viewer allows zooming in.
		assertTrue(zoom.getMaxScale() > zoom.getScale());
		assertEquals(View.GONE, viewer.findViewById(R.id.progressBar1).getVisibility());

		// The PDF goes to another app through ACTION_VIEW with its MIME type, saved under a folder
		// named after the task.
		download(task, 1).findViewById(R.id.attach_download).performClick();
		Intent pdf = shadowOf(task).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, pdf.getAction());
		assertEquals("application/pdf", pdf.getType());
		assertTrue(new File(pdf.getData().getPath()).isFile());
		assertTrue(pdf.getData().getPath().endsWith("/T1/行程单.pdf"));
	}

	@Test
	public void commitWithoutGroupsPostsAtOnceAndListReloadsWithoutTask() {
		SubTaskList list = openList("zhangwei", "zw123456", 1, 10);
		ManageActivity2 task = openTask(list, "T3");
		// T3 has no user groups, so "同意" posts at once without a chooser.
		assertEquals(List.of("同意"), buttons(task));
		press(task, "同意");
		assertEquals("处理成功", toast());
		assertTrue(task.isFinishing());
		// SubTaskList reloads on result code 2; receiveResult hands it back as the system would.
		assertEquals(2, shadowOf(task).getResultCode());
		shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent, 2, null);
		// The reload shows the first page again; T9 moving into it shows T3 has left the list.
		waitFor("reload", () -> ids(list).contains("T9"));
		assertFalse(ids(list).contains("T3"));
	}

	@Test
	public void groupedButtonTakesExactlyOneUserInOldAndNewForms() {
		SubTaskList list = openList("zhangwei", "zw123456", 1, 10);
		ManageActivity2 t1 = openTask(list, "T1");
		// T1's "同意" needs a next user, so pressing it opens NewChooseActivity instead of posting.
		assertEquals(List.of("同意", "退回"), buttons(t1));
		press(t1, "同意");
		NewChooseActivity choose = startNext(t1, NewChooseActivity.class);
		assertNull(choose.getActionBar());
		ListView users = (ListView) choose.findViewById(R.id.dg_up_down_list);
		// One group header and two users.
		assertEquals(3, users.getCount());
		assertEquals("财务审核", ((Item) users.getItemAtPosition(0)).text);
		choose.findViewById(R.id.role_saved).performClick();
		// Saving with nobody checked is refused, as is saving with two checked, and the screen
		// stays open.
		assertEquals("必须选一个人", ShadowToast.getTextOfLatestToast());
		View lina = row(users, 1), wang = row(users, 2);
		lina.findViewById(R.id.role_checked).performClick();
		wang.findViewById(R.id.role_checked).performClick();
		choose.findViewById(R.id.role_saved).performClick();
		assertEquals("只能选一个人", ShadowToast.getTextOfLatestToast());
		assertFalse(choose.isFinishing());
		lina.findViewById(R.id.role_checked).performClick();
		// 王强's checked row, reused for 李娜, shows her unchecked
		assertFalse(((CheckBox) users.getAdapter().getView(1, wang, users).findViewById(R.id.role_checked)).isChecked());
		choose.findViewById(R.id.role_saved).performClick();
		assertTrue(choose.isFinishing());
		Intent picked = shadowOf(choose).getResultIntent();
		// Old-form result: group id, group name, login name and display name joined by ^.
		assertEquals("G1^财务审核^wangqiang^王强", picked.getStringExtra("userinfo"));
		ShadowToast.reset();
		// Replays the chooser's result so ManageActivity2 posts the commit with the picked user.
		shadowOf(t1).receiveResult(shadowOf(t1).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
		assertEquals("处理成功", toast());

		ManageActivity2 t2 = openTask(list, "T2");
		press(t2, "同意");
		NewChooseActivity choose2 = startNext(t2, NewChooseActivity.class);
		ListView users2 = (ListView) choose2.findViewById(R.id.dg_up_down_list);
		// T2 uses the new form: four rows, with a result of login, name, id and department joined
		// by &.
		assertEquals(4, users2.getCount());
		row(users2, 3).findViewById(R.id.role_checked).performClick();
		choose2.findViewById(R.id.role_saved).performClick();
		picked = shadowOf(choose2).getResultIntent();
		assertEquals("lina&李娜&U002&财务部", picked.getStringExtra("userinfo"));
		shadowOf(t2).receiveResult(shadowOf(t2).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
		assertEquals("处理成功", toast());

		// As lina, the picked user, T2 is now in her to-do list while T1, sent to 王强, is not.
		List<String> next = ids(openList("lina", "ln123456", 1, 4));
		assertTrue(next.contains("T2") && !next.contains("T1"));
	}

	@Test
	public void refusedCommitSaysFailureAndStays() {
		SubTaskList list = openList("zhangwei", "zw123456", 1, 10);
		// Two screens on one task: the first commit succeeds and the second is refused by the
		// server.
		ManageActivity2 first = openTask(list, "T4"), second = openTask(list, "T4");
		press(first, "不同意");
		assertEquals("处理成功", toast());
		press(second, "同意");
		assertEquals("处理失败", toast());
		assertFalse(second.isFinishing());
	}

	@Test
	public void takeBackReturnsDoneTaskOnceOnly() {
		SubTaskList done = openList("zhangwei", "zw123456", 2, 4);
		ManageActivity2 first = openTask(done, "T11"), second = openTask(done, "T11");
		// A done task offers only "取回".
		assertEquals(List.of("取回"), buttons(first));
		press(first, "取回");
		assertEquals("处理成功", toast());
		assertEquals(2, shadowOf(first).getResultCode());
		shadowOf(done).receiveResult(shadowOf(done).getNextStartedActivityForResult().intent, 2, null);
		// After a take-back T11 leaves the done list, so the second screen's attempt must fail.
		waitFor("reload", () -> !ids(done).contains("T11"));
		press(second, "取回");
		assertEquals("取回失败", toast());
		assertFalse(second.isFinishing());
	}
}
