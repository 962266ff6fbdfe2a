package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.telephony.GsmAlphabet;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the parts of Android's system server and devices that Robolectric leaves to the
 * caller: it runs the services that the app starts (creating each once, as Android does, and
 * destroying it when the app stops it), plays media (each source prepares, plays for half a second
 * and completes; what was played is kept), delivers text messages as the radio does (real
 * SMS-DELIVER PDUs), keeps the activity stack (Screens), and reads the screen as a user sees it
 * (visible texts, dialogs, a picture).
 */
public class Host {
	private static final Map<String, ServiceController<? extends Service>> running =
			new HashMap<String, ServiceController<? extends Service>>();
	private static Application runningFor;

	/**
	 * Runs every start and stop request that the app has made so far, until none is left.
	 */
	@SuppressWarnings("unchecked")
	public static void runStartedServices() throws ClassNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		if (app != runningFor) {
			// a new run of the app: nothing of it runs yet
			running.clear();
			runningFor = app;
		}
		boolean more = true;
		while (more) {
			ShadowLooper.idleMainLooper();
			more = false;
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				more = true;
				String name = serviceClass(intent);
				ServiceController<? extends Service> service = running.get(name);
				if (service == null) {
					service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
					running.put(name, service);
				}
				service.withIntent(intent).startCommand(0, 1);
			}
			while ((intent = shadowOf(app).getNextStoppedService()) != null) {
				more = true;
				ServiceController<? extends Service> service = running.remove(serviceClass(intent));
				if (service != null) {
					service.destroy();
				}
			}
		}
	}

	private static String serviceClass(Intent intent) {
		if (intent.getComponent() != null) {
			return intent.getComponent().getClassName();
		}
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
		return info.serviceInfo.name;
	}

	/** The media played so far, each as source(...) names it. */
	public static final List<String> played = Collections.synchronizedList(new ArrayList<String>());

	/** Lets every MediaPlayer prepare, play for half a second and complete, and keeps what it played. */
	public static void playMedia() {
		played.clear();
		DataSource.setFileDescriptorTransform((fd, offset) -> path(fd) + "@" + offset);
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add((String) ReflectionHelpers.getField(source, "dataSource"));
			return new ShadowMediaPlayer.MediaInfo(500, 0);
		});
	}

	private static String path(FileDescriptor fd) {
		try {
			int number = (Integer) ReflectionHelpers.getField(fd, "fd");
			return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + number)).toString();
		} catch (IOException e) {
			return fd.toString();
		}
	}

	/** How a raw resource shows in played. */
	public static String source(int rawId) {
		try (AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getResources().openRawResourceFd(rawId)) {
			return path(fd.getFileDescriptor()) + "@" + fd.getStartOffset();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** How a file of the app's own storage shows in played. */
	public static String source(String file) {
		return RuntimeEnvironment.getApplication().getFileStreamPath(file) + "@0";
	}

	/** Delivers a text message from the number, one SMS-DELIVER PDU per part, as the radio does. */
	public static void receiveSms(String from, String... parts) throws Exception {
		Object[] pdus = new Object[parts.length];
		for (int i = 0; i < parts.length; i++) {
			pdus[i] = deliverPdu(from, parts[i]);
		}
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", pdus);
		RuntimeEnvironment.getApplication().sendBroadcast(sms);
	}

	private static byte[] deliverPdu(String from, String text) throws Exception {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0); // no SMSC address
		pdu.write(0x04); // SMS-DELIVER, no more messages
		String digits = from.replaceAll("[^0-9]", "");
		pdu.write(digits.length());
		pdu.write(from.startsWith("+") ? 0x91 : 0x81);
		String padded = digits.length() % 2 == 0 ? digits : digits + "F";
		for (int i = 0; i < padded.length(); i += 2) {
			pdu.write(Character.digit(padded.charAt(i + 1), 16) << 4 | Character.digit(padded.charAt(i), 16));
		}
		pdu.write(0); // protocol identifier
		pdu.write(0); // GSM 7-bit default alphabet
		byte[] timestamp = { 0x62, 0x21, 0x61, 0x41, 0x00, 0x00, 0x00 };
		pdu.write(timestamp, 0, timestamp.length);
		byte[] userData = GsmAlphabet.stringToGsm7BitPacked(text); // starts with its septet count
		pdu.write(userData, 0, userData.length);
		return pdu.toByteArray();
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Plays the host's part (main looper, started services, time) until the condition holds, at least once. */
	public static void waitFor(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		do {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting; played " + played);
			}
			runStartedServices();
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			Thread.sleep(10);
		} while (!condition.holds());
		runStartedServices();
	}

	/**
	 * The texts that the activity and a dialog open on it show, one per line.
	 */
	public static String screenText(Activity activity) {
		StringBuilder text = new StringBuilder();
		collect(activity.getWindow().getDecorView(), text);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			text.append("[dialog]\n");
			collect(dialog.getWindow().getDecorView(), text);
		}
		return text.toString();
	}

	private static void collect(View view, StringBuilder text) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			text.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), text);
			}
		}
	}

	/**
	 * Saves a PNG of the activity's window, with a dialog open on it drawn in its middle.
	 */
	public static void saveScreen(Activity activity, File file) throws Exception {
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View window = dialog.getWindow().getDecorView();
			canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
			window.draw(canvas);
		}
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/**
	 * Android's activity stack for one task: an activity that the app starts opens over the top one
	 * (which pauses), and when the top one finishes it closes, its result goes to the activity that
	 * asked for it, and the one below resumes.
	 */
	public static class Screens {
		private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<ActivityController<? extends Activity>>();
		private final Map<Activity, Integer> requestCodes = new HashMap<Activity, Integer>();

		public Screens(ActivityController<? extends Activity> root) {
			stack.push(root);
		}

		public Activity top() {
			return stack.peek().get();
		}

		/** Opens the activity that the app started last; it must be of the given class. */
		public <T extends Activity> T open(Class<T> cls) throws Exception {
			runStartedServices();
			IntentForResult started = shadowOf(top()).getNextStartedActivityForResult();
			if (started == null || !cls.getName().equals(started.intent.getComponent().getClassName())) {
				throw new AssertionError("expected " + cls.getSimpleName() + " to open, not " + (started == null ? null : started.intent));
			}
			stack.peek().pause();
			ActivityController<T> next = Robolectric.buildActivity(cls, started.intent).setup();
			requestCodes.put(next.get(), started.requestCode);
			stack.push(next);
			runStartedServices();
			return next.get();
		}

		/** Closes the finished activities on top and returns the one that shows then. */
		public Activity back() throws Exception {
			ShadowLooper.idleMainLooper();
			while (stack.size() > 1 && top().isFinishing()) {
				ActivityController<? extends Activity> done = stack.pop();
				done.pause().stop().destroy();
				Integer requestCode = requestCodes.remove(done.get());
				if (requestCode != null && requestCode >= 0) {
					shadowOf(top()).receiveResult(done.getIntent(), shadowOf(done.get()).getResultCode(),
							shadowOf(done.get()).getResultIntent());
				}
				stack.peek().resume();
				ShadowLooper.idleMainLooper();
			}
			runStartedServices();
			return top();
		}
	}
}
