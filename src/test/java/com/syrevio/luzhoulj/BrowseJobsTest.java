/*
 * Drives the browsing screens through Robolectric against the server: category lists with paging
 * and folders, the document viewer, the follows page, and keyword search with its history. Each
 * test logs in, opens activities the way the app's own clicks would, and waits for their loads.
 * The helpers unwrap the header and footer rows the lists add, so tests read rows by data index
 * and can click or pull them as a user would. Failures are staged by taking the server down or
 * resetting it.
 */
package com.syrevio.luzhoulj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.syrevio.luzhoulj.beans.LzList;
import com.syrevio.luzhoulj.beans.SearchBean;
import com.syrevio.luzhoulj.newui.CategoryList;
import com.syrevio.luzhoulj.ui.AttentionPage;
import com.syrevio.luzhoulj.ui.ManageActivity;
import com.syrevio.luzhoulj.ui.OnLineWatch;
import com.syrevio.luzhoulj.ui.PullToRefreshView;
import com.syrevio.luzhoulj.ui.SearchListPage;
import com.syrevio.luzhoulj.ui.SearchPage;
import com.syrevio.luzhoulj.utils.HttpUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 5–8: category lists, document viewer, follows, search. `mvn test -Dtest=BrowseJobsTest` */
public class BrowseJobsTest extends JobTestBase {

	/** Opens a category as LzMainPage's onItemClick does (category and title of the home cell). */
	private static CategoryList category(String category, String title) {
		// setup() runs the screen through create, start and resume, which starts its first load
		// from these two extras.
		Intent i = new Intent(app(), CategoryList.class).putExtra("category", category).putExtra("title", title);
		CategoryList list = Robolectric.buildActivity(CategoryList.class, i).setup().get();
		// The list is returned only once rows have arrived, so callers never read an adapter that
		// is still loading.
		waitFor("GetListData", () -> rows(list).getCount() > 0);
		return list;
	}

	private static ListView listOf(CategoryList list) {
		return ((PullToRefreshListView) list.findViewById(R.id.pull_refresh_list)).getRefreshableView();
	}

	private static ListAdapter rows(Activity a) {
		// Category lists sit inside the pull-to-refresh widget, while the follows and search pages
		// use their own ListView ids.
		ListView lv = a instanceof CategoryList ? listOf((CategoryList) a)
				: (ListView) a.findViewById(a instanceof AttentionPage ? R.id.attention_list : R.id.search_list);
		// The ListView wraps the page's adapter because it has header or footer rows; the wrapped
		// adapter counts only data rows, so a page of ten gives 10.
		return ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
	}

	/** The "more" text of the list's footer row. */
	private static View foot(Activity a) {
		ListView lv = (ListView) a.findViewById(a instanceof AttentionPage ? R.id.attention_list : R.id.search_list);
		// Footers follow all data rows, so the wrapping adapter's last position is the footer, and
		// getView there returns that footer view.
		return lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv).findViewById(R.id.foot_text);
	}

	private static View row(CategoryList list, int index) {
		// No recycled view is given, so a fresh row is drawn, and the index is a data index.
		return rows(list).getView(index, null, listOf(list));
	}

	/** Clicks a row as the user does; the list's header (pull-to-refresh) counts in the position. */
	private static void click(ListView lv, int index) {
		int pos = index + lv.getHeaderViewsCount();
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
	}

	/** What the library calls once the user has pulled the list down (start) or up (end) and let go. */
	private static void pull(CategoryList list, boolean up) {
		PullToRefreshListView ptr = (PullToRefreshListView) list.findViewById(R.id.pull_refresh_list);
		// The library keeps the gesture's direction in this private field; setting it first makes
		// the refreshing state below belong to the bottom end for up and to the top end for down.
		ReflectionHelpers.setField(ptr, "mCurrentMode", up ? PullToRefreshBase.Mode.PULL_FROM_END : PullToRefreshBase.Mode.PULL_FROM_START);
		// This enters the refreshing state without scrolling, and the state lasts until the page's
		// own code completes the refresh.
		ptr.setRefreshing(false);
		PullToRefreshBase.OnRefreshListener2<ListView> l = ReflectionHelpers.getField(ptr, "mOnRefreshListener2");
		if (up) {
			l.onPullUpToRefresh(ptr);
		} else {
			l.onPullDownToRefresh(ptr);
		}
		// Success and failure both have to end the refreshing state, or this wait never finishes.
		waitFor("refresh done", () -> !ptr.isRefreshing());
	}

	private static int indexOf(ListAdapter a, String id) {
		for (int i = 0; i < a.getCount(); i++) {
			Object o = a.getItem(i);
			// Category rows hold LzList items and search rows hold SearchBean items; any other
			// item type fails the cast.
			if (id.equals(o instanceof LzList ? ((LzList) o).getID() : ((SearchBean) o).getId())) {
				return i;
			}
		}
		throw new AssertionError("no row " + id);
	}

	@Test
	public void job5_documentsPageAndOpenMarksRead() {
		logIn("zhangwei", "zw123456");
		CategoryList list = category("Document", "公文通知");
		assertNull(list.getActionBar());
		ListAdapter a = rows(list);
		assertEquals(10, a.getCount());
		assertEquals("通知公告", ((TextView) row(list, 0).findViewById(R.id.categoty_item_title)).getText().toString());
		assertEquals("3", ((TextView) row(list, 0).findViewById(R.id.categoty_item_add)).getText().toString());
		int d1 = indexOf(a, "D1"), d3 = indexOf(a, "D3");
		assertEquals(View.VISIBLE, row(list, d1).findViewById(R.id.categoty_item_new).getVisibility());
		assertEquals(View.GONE, row(list, d3).findViewById(R.id.categoty_item_new).getVisibility());

		// a failed pull-up loads nothing, and the next one gets the page it missed
		server.setDown(true);
		// A failed pull-up must not advance the page, so the retry after the server returns adds
		// the remaining three: 10 plus 3 gives 13.
		pull(list, true);
		assertEquals(10, a.getCount());
		server.setDown(false);
		pull(list, true);
		assertEquals(13, a.getCount());
		assertEquals("数据加载完成", ShadowToast.getTextOfLatestToast());
		// a folder drawn into the recycled row of an unread item shows its count and no 新
		View folder = a.getView(0, row(list, d1), listOf(list));
		assertEquals(View.VISIBLE, folder.findViewById(R.id.categoty_item_add).getVisibility());
		assertEquals(View.GONE, folder.findViewById(R.id.categoty_item_new).getVisibility());
		// and a folder without sub-folders drawn into it shows no count
		ReflectionHelpers.setField(a.getItem(0), "IsParent", false);
		assertEquals(View.GONE, a.getView(0, folder, listOf(list)).findViewById(R.id.categoty_item_add).getVisibility());

		click(listOf(list), d1);
		Intent watch = shadowOf(list).getNextStartedActivity();
		assertEquals(OnLineWatch.class.getName(), watch.getComponent().getClassName());
		assertEquals(SERVER + "/mobile/read.ashx?Id=D1", watch.getStringExtra("online_url"));
		assertEquals("D1", watch.getStringExtra("_id"));
		// A pull down reloads page one, which drops the three extra rows, and D1 now comes back
		// read.
		pull(list, false);
		assertEquals(10, rows(list).getCount());
		assertEquals(View.GONE, row(list, d1).findViewById(R.id.categoty_item_new).getVisibility());
		assertEquals("3", ((TextView) row(list, 0).findViewById(R.id.categoty_item_add)).getText().toString());
	}

	@Test
	public void job5_folderOpensNestedListAndWorkItemOpensManage() throws Exception {
		logIn("zhangwei", "zw123456");
		CategoryList top = category("WorkItem", "协同办公");
		assertEquals(2, rows(top).getCount());
		click(listOf(top), 0);
		// A folder starts a nested list for a result, with request code 1 and the folder's id as
		// "id"; peeking leaves the intent queued for startNext.
		ShadowActivity.IntentForResult next = shadowOf(top).peekNextStartedActivityForResult();
		assertEquals(1, next.requestCode);
		assertEquals("WF1", next.intent.getStringExtra("id"));
		CategoryList folder = startNext(top, CategoryList.class);
		waitFor("folder rows", () -> rows(folder).getCount() == 2);
		assertEquals("发文审批", ((TextView) folder.findViewById(R.id.categoty_title)).getText().toString());
		assertEquals("数据加载完成", ShadowToast.getTextOfLatestToast());

		click(listOf(folder), indexOf(rows(folder), "W1"));
		Intent manage = shadowOf(folder).getNextStartedActivity();
		assertEquals(ManageActivity.class.getName(), manage.getComponent().getClassName());
		assertEquals("WorkItem", manage.getStringExtra("category"));
		assertEquals("W1", manage.getStringExtra("id"));
		// A work item opened inside a folder carries the folder's id as up_id and the folder's
		// name as title.
		assertEquals("WF1", manage.getStringExtra("up_id"));
		assertEquals("发文审批", manage.getStringExtra("title"));
		folder.findViewById(R.id.lz_back).performClick();
		assertTrue(folder.isFinishing());

		// a failed call keeps the rows and says so (here: the session is gone)
		server.reset();
		pull(top, false);
		assertEquals(2, rows(top).getCount());
		assertTrue(ShadowToast.showedToast("数据获取失败"));
	}

	@Test
	public void job6_reportOpensInViewerAndLocalFileToo() throws Exception {
		logIn("zhangwei", "zw123456");
		CategoryList list = category("Report", "报表中心");
		click(listOf(list), indexOf(rows(list), "R1"));
		OnLineWatch watch = startNext(list, OnLineWatch.class);
		assertEquals("2024年5月经营周报", ((TextView) watch.findViewById(R.id.title)).getText().toString());
		// Robolectric records the URL the WebView was asked to load instead of rendering it.
		String url = shadowOf((WebView) watch.findViewById(R.id.online_webview)).getLastLoadedUrl();
		assertEquals(SERVER + "/mobile/read.ashx?Id=R1", url);
		assertTrue(HttpUtils.doGet(url, watch).contains("本周销售收入环比增长3%"));
		watch.findViewById(R.id.lz_back).performClick();
		assertTrue(watch.isFinishing());

		java.io.File f = new java.io.File(app().getCacheDir(), "notes.txt");
		java.nio.file.Files.write(f.toPath(), "x".getBytes());
		OnLineWatch local = Robolectric.buildActivity(OnLineWatch.class, new Intent(app(), OnLineWatch.class)
				.putExtra("local_url", f.getPath()).putExtra("title", "notes.txt")).setup().get();
		assertEquals("file://" + f.getPath(), shadowOf((WebView) local.findViewById(R.id.online_webview)).getLastLoadedUrl());
	}

	@Test
	public void job7_followsPageRefreshAndDoubleBackLogsOff() throws Exception {
		logIn("zhangwei", "zw123456");
		AttentionPage page = Robolectric.buildActivity(AttentionPage.class).setup().get();
		// A full first page is 30 follows, as in the Limit=30 request below, so the "more" footer
		// shows.
		waitFor("GetFollows", () -> rows(page).getCount() == 30);
		View foot = foot(page);
		assertEquals(View.VISIBLE, foot.getVisibility());
		foot.performClick();
		// Page two brings the last two follows, 30 plus 2, and the footer is hidden once none are
		// left.
		waitFor("page 2", () -> rows(page).getCount() == 32);
		assertEquals(View.GONE, foot.getVisibility());
		assertEquals("数据加载完", ShadowToast.getTextOfLatestToast());

		PullToRefreshView pull = (PullToRefreshView) page.findViewById(R.id.attention_pull_refresh_view);
		pull.headerRefreshing();
		// A header refresh reloads page one, so the count drops back to 30 and the footer returns.
		waitFor("refresh", () -> rows(page).getCount() == 30);
		assertEquals(View.VISIBLE, foot.getVisibility());
		// a failed refresh says so and closes the header
		server.setDown(true);
		pull.headerRefreshing();
		waitFor("failure", () -> ShadowToast.showedToast("数据获取失败"));
		// The header shows its idle label again only if the failed refresh ended its refreshing
		// state.
		assertEquals("下拉刷新", text(page, R.id.pull_to_refresh_text));
		server.setDown(false);

		// The first back press only warns; the second one finishes the page and logs off.
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(page.isFinishing());
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitFor("logoff", page::isFinishing);
		// The session has ended, so the same request the page uses now answers 未登录.
		assertTrue(HttpUtils.doGet(SERVER + "/mobile/index.ashx?action=GetFollows&Page=1&Limit=30", page).contains("未登录"));
	}

	/** Starts the search SearchPage started and waits for its first page. */
	private static SearchListPage results(SearchPage page) {
		SearchListPage list = startNext(page, SearchListPage.class);
		// A search with no hits finishes the results screen instead of showing rows, so either
		// outcome ends the wait.
		waitFor("Search", () -> rows(list).getCount() > 0 || list.isFinishing());
		return list;
	}

	/** Closes the results; SearchPage gets the result as from any child it started. */
	private static void close(SearchPage page, SearchListPage list) {
		if (!list.isFinishing()) {
			list.findViewById(R.id.lz_back).performClick();
		}
		// Robolectric does not route a child's result by itself; receiveResult hands the child's
		// code and data to SearchPage's result handler.
		shadowOf(page).receiveResult(list.getIntent(), shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
	}

	private static String history(SearchPage page) {
		ListView lv = (ListView) page.findViewById(R.id.search_recordlist);
		StringBuilder b = new StringBuilder();
		// A page with no adapter set reads as an empty history, and entries are joined with
		// commas.
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
			b.append(i == 0 ? "" : ",").append(lv.getAdapter().getItem(i));
		}
		return b.toString();
	}

	private static SearchPage search(SearchPage page, String keyword) {
		((EditText) page.findViewById(R.id.search_keyword)).setText(keyword);
		page.findViewById(R.id.search_sure).performClick();
		return page;
	}

	@Test
	public void job8_searchPagesAndOpensResults() {
		logIn("zhangwei", "zw123456");
		SearchPage page = Robolectric.buildActivity(SearchPage.class).setup().get();
		// Clearing the queue first makes the check below see only what the blank search would
		// start.
		shadowOf(page).clearNextStartedActivities();
		search(page, "  ");
		assertEquals("请输入关键字", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(page).getNextStartedActivity());

		SearchListPage list = results(search(page, "通知"));
		// Ten results make a page, and the second page adds the last five, 15 in all.
		assertEquals(10, rows(list).getCount());
		assertEquals("通知", ((TextView) list.findViewById(R.id.search_keyword)).getText().toString());
		View foot = foot(list);
		assertEquals(View.VISIBLE, foot.getVisibility());
		foot.performClick();
		waitFor("page 2", () -> rows(list).getCount() == 15);
		assertEquals(View.GONE, foot.getVisibility());

		ListView lv = (ListView) list.findViewById(R.id.search_list);
		// Each row opens by its own category: a work item goes to the manage screen and a document
		// goes to the viewer.
		click(lv, indexOf(rows(list), "W2"));
		Intent manage = shadowOf(list).getNextStartedActivity();
		assertEquals(ManageActivity.class.getName(), manage.getComponent().getClassName());
		assertEquals("W2", manage.getStringExtra("id"));
		assertEquals("WorkItem", manage.getStringExtra("category"));
		click(lv, indexOf(rows(list), "D14"));
		Intent watch = shadowOf(list).getNextStartedActivity();
		assertEquals(OnLineWatch.class.getName(), watch.getComponent().getClassName());
		assertEquals(SERVER + "/mobile/read.ashx?Id=D14", watch.getStringExtra("online_url"));
		// a failed refresh says so and closes the header
		server.setDown(true);
		((PullToRefreshView) list.findViewById(R.id.search_pull_refresh_view)).headerRefreshing();
		waitFor("failure", () -> ShadowToast.showedToast("数据获取失败"));
		assertEquals("下拉刷新", text(list, R.id.pull_to_refresh_text));
		server.setDown(false);
		close(page, list);
		// The history now holds the keyword, and the result carries the stored record as an extra.
		assertEquals("通知", history(page));
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		assertEquals(app().getSharedPreferences("SYREVIO_USER_PREFERENCES", 0).getString("SYREVIO_SEARCHR_RECORD", ""),
				shadowOf(list).getResultIntent().getStringExtra("SYREVIO_SEARCHR_RECORD"));

		// ten results in all: the page after them is empty, and the list stays
		SearchListPage ten = results(search(page, "工"));
		assertEquals(10, rows(ten).getCount());
		// Clearing earlier toasts makes the wait below see only the toast from this click.
		ShadowToast.reset();
		foot(ten).performClick();
		waitFor("empty page", () -> ShadowToast.showedToast("数据加载完"));
		// An empty later page only toasts; unlike an empty first page, it keeps the screen open
		// and its rows.
		assertFalse(ten.isFinishing());
		assertEquals(10, rows(ten).getCount());
	}

	@Test
	public void job8_historyNewestFirstOnceAndTappable() throws Exception {
		logIn("zhangwei", "zw123456");
		SearchPage page = Robolectric.buildActivity(SearchPage.class).setup().get();
		assertEquals("", history(page));
		close(page, results(search(page, "报表")));
		close(page, results(search(page, "通知")));
		assertEquals("通知,报表", history(page));

		ListView lv = (ListView) page.findViewById(R.id.search_recordlist);
		// History rows have no header, so position 1 is the second entry.
		lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
		SearchListPage again = results(page);
		assertEquals("报表", again.getIntent().getStringExtra("keyword"));
		assertEquals(2, rows(again).getCount());
		assertEquals("数据加载完", ShadowToast.getTextOfLatestToast());
		close(page, again);
		// Searching a keyword again moves it to the front instead of adding a second copy.
		assertEquals("报表,通知", history(page));

		SearchListPage none = results(search(page, "无此关键字"));
		// A search with no hits closes the results screen at once with a toast, yet the keyword
		// still joins the history.
		assertTrue(none.isFinishing());
		assertTrue(ShadowToast.showedToast("没有相关数据"));
		close(page, none);
		// a new SearchPage (as after a restart) reads the same history
		assertEquals("无此关键字,报表,通知", history(Robolectric.buildActivity(SearchPage.class).setup().get()));

		// Two back presses log off here, just as on the follows page.
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitFor("logoff", page::isFinishing);
		assertTrue(HttpUtils.doGet(SERVER + "/mobile/index.ashx?action=GetFollows&Page=1&Limit=30", page).contains("未登录"));
	}
}
