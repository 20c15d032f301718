/*
 * Exercises the utility classes directly: AsyncImageLoader's file download and portrait loading
 * with its bitmap cache, HttpDownloader's text download, BitmapCache's fallback icon, DirCache's
 * disk cache, and Record.getDegrees. Most calls run on background threads and report back to a
 * view, so each step waits on that view's state before asserting.
 */
package com.syrevio.luzhoulj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Button;
import android.widget.ImageView;

import com.syrevio.luzhoulj.test.DirCache;
import com.syrevio.luzhoulj.ui.OnLineWatch;
import com.syrevio.luzhoulj.ui.Record;
import com.syrevio.luzhoulj.utils.AsyncImageLoader;
import com.syrevio.luzhoulj.utils.BitmapCache;
import com.syrevio.luzhoulj.utils.HttpDownloader;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Job 17: the public utility calls. `mvn test -Dtest=PublicCallsTest` */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PublicCallsTest extends JobTestBase {

	@Test
	public void loadFileFailsThenDownloadsWithSavedLoginAndOpens() throws Exception {
		// Logging in gives the app its server session; the download is still refused until the
		// login name is saved below.
		Activity ctx = logIn("zhangwei", "zw123456");
		String dir = app().getCacheDir() + "/dl/";
		Button bt = new Button(ctx);
		bt.setText("下载");
		// loadFile makes the button clickable again when it finishes, so unclickable marks work in
		// progress and waitFor polls isClickable.
		bt.setClickable(false);
		// the login name is saved by the home screen (GetUserInfo); before that the server refuses the download
		AsyncImageLoader.getInstance().loadFile(SERVER + "/mobile/attach/notes.txt", "notes.txt", bt, ctx, 0, null, dir);
		waitFor("failure", bt::isClickable);
		assertEquals("下载", bt.getText().toString());
		assertEquals("下载失败", ShadowToast.getTextOfLatestToast());

		// The key, trailing space included, must match the one the app reads; the test writes it
		// directly instead of going through the home screen.
		ctx.getSharedPreferences("SYREVIO_USER_PREFERENCES", 0).edit().putString("SYREVIO_LOGINNAME ", "zhangwei").commit();
		bt.setClickable(false);
		// The click retries the download with the arguments the first loadFile call attached to
		// the button.
		bt.performClick();
		waitFor("download", () -> "打开".equals(bt.getText().toString()));
		// Byte-for-byte comparison with the file the server serves.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/files/notes.txt")), Files.readAllBytes(Paths.get(dir + "notes.txt")));
		// Once the label reads "打开", a click opens the file in OnLineWatch instead of downloading
		// again.
		bt.performClick();
		Intent open = shadowOf(ctx).getNextStartedActivity();
		assertEquals(OnLineWatch.class.getName(), open.getComponent().getClassName());
		assertEquals(dir + "notes.txt", open.getStringExtra("local_url"));
		assertEquals("notes.txt", open.getStringExtra("title"));
	}

	@Test
	public void imagesTextAndCaches() throws Exception {
		String url = SERVER + "/files/icons/folder.png";
		Activity ctx = Robolectric.buildActivity(OnLineWatch.class).setup().get();
		ImageView first = new ImageView(ctx), second = new ImageView(ctx);
		AsyncImageLoader loader = AsyncImageLoader.getInstance();
		loader.loadPortrait(url, first);
		waitFor("portrait", () -> first.getDrawable() != null);
		Bitmap bm = ((BitmapDrawable) first.getDrawable()).getBitmap();
		// folder.png is 32 pixels wide, so this also checks the bitmap was not scaled.
		assertEquals(32, bm.getWidth());
		assertSame(bm, loader.getBitmap(url));
		// The second load is set synchronously; the identical Bitmap instance shows it came from
		// the cache.
		loader.loadPortrait(url, second); // from the cache, at once
		assertSame(bm, ((BitmapDrawable) second.getDrawable()).getBitmap());

		assertTrue(new HttpDownloader().download(SERVER + "/mobile/read.ashx?Id=D13").contains("一季度各项工作平稳推进。"));
		// A path the server does not answer yields an empty string rather than null or an
		// exception.
		assertEquals("", new HttpDownloader().download(SERVER + "/nothing"));

		Bitmap icon = BitmapCache.getInstance().getBitmap("no such id", ctx);
		assertNotNull(icon);
		// An unknown id still gives a non-null icon, and the same instance on the second call, so
		// the fallback is cached.
		assertSame(icon, BitmapCache.getInstance().getBitmap("no such id", ctx));

		DirCache dir = new DirCache(ctx);
		assertTrue(dir.putBitmap("folder", bm));
		assertTrue(new File(ctx.getCacheDir(), "folder").length() > 0);
		assertEquals(32, dir.getBitmap("folder").getHeight());
		// reading a cached bitmap leaves no file open
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 20; i++) {
			dir.getBitmap("folder");
		}
		// Twenty reads must add fewer than ten descriptors; the margin allows for unrelated files
		// opened meanwhile.
		assertTrue(new File("/proc/self/fd").list().length < open + 10);

		Record r = new Record();
		// Expected mapping for a total of 400: 10 at either end (5 and 395), 1 across the middle
		// (95 and 200), 5 at 350.
		assertEquals(10, r.getDegrees(5, 400));
		assertEquals(1, r.getDegrees(95, 400));
		assertEquals(1, r.getDegrees(200, 400));
		assertEquals(5, r.getDegrees(350, 400));
		assertEquals(10, r.getDegrees(395, 400));
	}
}
