package stubs;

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
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in host glue: the parts of Android that Robolectric plays differently from a device, put
 * back so that the app's own code runs as it would there. Listed in robolectric.properties.
 * <ul>
 * <li>TabActivity, ActivityGroup, TabHost and TabSpec: Robolectric's own shadows never start the
 * tab activities; these empty shadows let the real framework code (LocalActivityManager) run.</li>
 * <li>Activity: a tab's activity reports the TabActivity as its parent, and finishing it finishes
 * the TabActivity, as on a device.</li>
 * <li>SdkSandboxActivityAuthority: no activity here is an SDK sandbox activity.</li>
 * <li>ContextImpl: a service may be started by its action alone, as Android allows for apps that
 * target an SDK below 21.</li>
 * </ul>
 */
public class HostShadows {

	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealActivityGroup {
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ParentActivity {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(Activity.class)
	public static class ParentActivity extends ShadowActivity {
		@RealObject
		private Activity realActivity;

		@Implementation
		@Override
		protected Activity getParent() {
			Activity parent = super.getParent();
			return parent != null ? parent : (Activity) ReflectionHelpers.getField(realActivity, "mParent");
		}

		@Implementation
		@Override
		protected void finish() {
			super.finish();
			Activity parent = getParent();
			if (parent != null) {
				parent.finishFromChild(realActivity);
			}
		}
	}

	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority",
			isInAndroidSdk = false, minSdk = 34)
	public static class NoSandboxActivity {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}

	@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
	public static class ImplicitServiceContext extends ShadowContextImpl {
		@Implementation
		@Override
		protected void validateServiceIntent(Intent service) {
		}
	}
}
