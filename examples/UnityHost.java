/*
 * Runs a script of plugin calls against one Robolectric activity and prints what each call did.
 * The script's path comes from the "calls" system property. Each line is split into words, and
 * call turns them into a reflective static call or field read. Then the main looper is drained so
 * that posted ad loads and callbacks finish. Only after that are the banners and any started
 * activities read. The banners string carries the last printed banner state from line to line, so
 * a state is printed only when it differs.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays Unity's part under Robolectric, the Android host here. It builds an Activity
 * (Unity's), then makes each call of the file named by -Dcalls as a game's scripts do
 * (AndroidJavaClass.CallStatic, GetStatic) and prints what came of it: the call, its answer,
 * the log (what reached Unity, what the plugin and the SDK logged), the banners when they
 * changed and each activity started.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
	/**
	 * A word is either a double-quoted run, with the quotes dropped and spaces kept, or a run of
	 * non-space characters. For example, Foo bar activity "a b" true gives five words, with a b as
	 * the fourth.
	 */
	private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|(\\S+)");

	@Test
	public void run() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		// as a device knows the store that installed the game
		activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.android.vending");
		// Log output (the Unity messages, the plugin and the ads logs) goes to standard output, so
		// it prints between a call's "> " line and its "= " line in the order it happened.
		ShadowLog.stream = System.out;
		// Empty at the start, so no banners line prints until a banner first appears.
		String banners = "";
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
			List<String> words = new ArrayList<>();
			Matcher matcher = WORD.matcher(line);
			while (matcher.find()) {
				// Group 1 is non-null even for "", so a quoted empty string becomes an empty
				// argument rather than being skipped.
				words.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
			}
			// Blank lines are skipped. So is any line whose first word starts with #, including a
			// quoted "#...", since the quotes are dropped.
			if (words.isEmpty() || words.get(0).startsWith("#")) {
				continue;
			}
			System.out.println("\n> " + line);
			// Only exceptions thrown inside the invoked method arrive wrapped, and their cause is
			// printed with "!" before the run goes on. An unknown class or member, or a line of
			// fewer than two words, throws out of run and ends it.
			try {
				System.out.println("= " + call(activity, words));
			} catch (InvocationTargetException e) {
				System.out.println("! " + e.getCause());
			}
			// Posted work such as ad load results and interstitial dismissals runs here, so its
			// callbacks are logged before the banners and intents are read.
			shadowOf(Looper.getMainLooper()).idle();
			String now = banners(activity);
			if (!now.equals(banners)) {
				banners = now;
				System.out.println("banners:" + banners);
			}
			// Drains every activity start queued since the previous line, each printed with its
			// extras.
			for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
				System.out.print("activity started: ");
				print("    ", intent);
			}
		}
	}

	/**
	 * "tap" clicks the ad in the last banner added. Otherwise the first word names a class in
	 * com.dradadex.unity and the second a member. The first public method that getMethods lists
	 * with that name and argument count is invoked as static. If none matches, a public static
	 * field of that name is read, as GetStatic does. Arguments: "null" becomes null, "activity"
	 * becomes the activity, a boolean parameter gets parseBoolean (anything but "true", in any
	 * case, is false), and everything else is passed as the string itself.
	 */
	private static Object call(Activity activity, List<String> words) throws Exception {
		if (words.get(0).equals("tap")) {
			// Needs at least one banner, since with none getChildAt(-1) gives null.
			banner(activity, bannerCount(activity) - 1).getChildAt(0).performClick();
			return null;
		}
		Class<?> type = Class.forName("com.dradadex.unity." + words.get(0));
		// Words after the class and member are the arguments, so a line of one word other than tap
		// cannot form this sublist.
		List<String> args = words.subList(2, words.size());
		for (Method method : type.getMethods()) {
			if (method.getName().equals(words.get(1)) && method.getParameterCount() == args.size()) {
				Object[] values = new Object[args.size()];
				for (int i = 0; i < values.length; i++) {
					String arg = args.get(i);
					Class<?> parameter = method.getParameterTypes()[i];
					values[i] = arg.equals("null") ? null : arg.equals("activity") ? activity
							: parameter == boolean.class ? Boolean.parseBoolean(arg) : arg;
				}
				return method.invoke(null, values);
			}
		}
		return type.getField(words.get(1)).get(null);
	}

	/**
	 * Every child of the content FrameLayout counts as a banner, and each is expected to be a
	 * ViewGroup holding its ad as child 0.
	 */
	private static int bannerCount(Activity activity) {
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount();
	}

	private static ViewGroup banner(Activity activity, int index) {
		return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(index);
	}

	/**
	 * Each banner becomes one bracket, e.g. " [top AdLayout@<hex hash> VISIBLE]". Any gravity
	 * other than TOP reads as bottom, and any visibility but VISIBLE, GONE included, reads as
	 * INVISIBLE. The hash changes when an ad view is replaced, so a re-created banner prints as a
	 * change.
	 */
	private static String banners(Activity activity) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < bannerCount(activity); i++) {
			ViewGroup layout = banner(activity, i);
			int gravity = ((FrameLayout.LayoutParams) layout.getLayoutParams()).gravity;
			View ad = layout.getChildAt(0);
			text.append(gravity == Gravity.TOP ? " [top " : " [bottom ").append(ad.getClass().getSimpleName())
					.append('@').append(Integer.toHexString(ad.hashCode()))
					.append(ad.getVisibility() == View.VISIBLE ? " VISIBLE]" : " INVISIBLE]");
		}
		return text.toString();
	}

	/**
	 * Prints the action, type and package, then each extra on its own line. An extra that is
	 * itself an Intent, such as a chooser's EXTRA_INTENT, recurses with four more spaces of
	 * indent.
	 */
	private static void print(String indent, Intent intent) {
		System.out.println(intent.getAction() + " type=" + intent.getType() + " package=" + intent.getPackage());
		Bundle extras = intent.getExtras();
		for (String key : extras == null ? new ArrayList<String>() : extras.keySet()) {
			Object value = extras.get(key);
			System.out.print(indent + key + " = ");
			if (value instanceof Intent) {
				print(indent + "    ", (Intent) value);
			} else {
				System.out.println(value);
			}
		}
	}
}
