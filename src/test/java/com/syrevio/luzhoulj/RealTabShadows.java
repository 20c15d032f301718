/*
 * Robolectric shadows that override almost nothing, so TabActivity, ActivityGroup and TabHost run
 * their real framework code and a tab's activity starts embedded in its parent. JobTestBase lists
 * them in its @Config, and ALL collects the same set.
 */
package com.syrevio.luzhoulj;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shadows that implement nothing, so that TabActivity, ActivityGroup, TabHost and TabSpec run the real framework code
 * and tab activities start inside their TabActivity as on a device (see shared/host-notes.md).
 */
public final class RealTabShadows {
	public static final Class<?>[] ALL = { RealActivity.class, RealTabActivity.class, RealActivityGroup.class,
			RealTabHost.class, RealTabSpec.class, NoSandbox.class };

	@Implements(Activity.class)
	public static class RealActivity extends ShadowActivity {
		@RealObject Activity realActivity;

		@Implementation
		protected Activity getParent() {
			// Reads the framework's own mParent field, so an activity embedded by ActivityGroup
			// reports its real parent.
			return ReflectionHelpers.getField(realActivity, "mParent");
		}
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivity {
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/**
	 * Named by string because the class is not in the public SDK; isInAndroidSdk false tells
	 * Robolectric not to look for it there.
	 */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			// Always false, so no started intent is treated as an SDK sandbox activity.
			return false;
		}
	}
}
