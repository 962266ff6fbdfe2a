package stubs;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.TabHost;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioManager;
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
 * <li>AudioManager: one audio device (volumes, audio focus) whichever context asks, as on a phone;
 * Robolectric keeps them per AudioManager, and each activity has its own.</li>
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

	@Implements(AudioManager.class)
	public static class OneAudioDevice extends ShadowAudioManager {
		private static OneAudioDevice device;
		private static Application deviceOf;

		/** The AudioManager that holds the device's state in this run of the app. */
		private static OneAudioDevice device(OneAudioDevice asking) {
			if (deviceOf != RuntimeEnvironment.getApplication()) {
				device = asking;
				deviceOf = RuntimeEnvironment.getApplication();
			}
			return device;
		}

		@Implementation
		@Override
		protected int getStreamVolume(int stream) {
			return device(this) == this ? super.getStreamVolume(stream) : device.getStreamVolume(stream);
		}

		@Implementation
		@Override
		protected int getStreamMaxVolume(int stream) {
			return device(this) == this ? super.getStreamMaxVolume(stream) : device.getStreamMaxVolume(stream);
		}

		@Implementation
		@Override
		protected void setStreamVolume(int stream, int index, int flags) {
			if (device(this) == this) {
				super.setStreamVolume(stream, index, flags);
			} else {
				device.setStreamVolume(stream, index, flags);
			}
		}

		@Implementation
		@Override
		protected int requestAudioFocus(AudioManager.OnAudioFocusChangeListener listener, int stream, int duration) {
			return device(this) == this ? super.requestAudioFocus(listener, stream, duration)
					: device.requestAudioFocus(listener, stream, duration);
		}

		@Implementation
		@Override
		protected int abandonAudioFocus(AudioManager.OnAudioFocusChangeListener listener) {
			return device(this) == this ? super.abandonAudioFocus(listener) : device.abandonAudioFocus(listener);
		}

		@Override
		public ShadowAudioManager.AudioFocusRequest getLastAudioFocusRequest() {
			return device(this) == this ? super.getLastAudioFocusRequest() : device.getLastAudioFocusRequest();
		}

		@Override
		public AudioManager.OnAudioFocusChangeListener getLastAbandonedAudioFocusListener() {
			return device(this) == this ? super.getLastAbandonedAudioFocusListener() : device.getLastAbandonedAudioFocusListener();
		}
	}
}
