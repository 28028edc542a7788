/*
 * Tests PBAndroidUtils, which shares a screenshot or text and reports package details for a
 * Robolectric activity. Each share is read back as the next activity the activity started. The
 * utility holds static state, so setUp clears it before each test. setUp also records an installer
 * for the package, and the installer test reads it back.
 */
package com.dradadex.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PBAndroidUtilsTest {
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		// The private static instance is cleared by reflection, so each test starts before
		// PBInitAndroidUtils unless it calls it itself.
		Field instance = PBAndroidUtils.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		activity = Robolectric.setupActivity(Activity.class);
		activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.android.vending");
	}

	/**
	 * Initializes, shares, and returns the intent of the activity the share started, or null if
	 * none was started.
	 */
	private Intent share(String path, boolean forceFacebook) {
		PBAndroidUtils.PBInitAndroidUtils(activity);
		PBAndroidUtils.PBshareScreenShot(path, "Title", "Body", forceFacebook);
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void packageNameOfTheActivityPassed() {
		PBAndroidUtils.PBInitAndroidUtils(activity);
		assertEquals(activity.getPackageName(), PBAndroidUtils.PBgetPackageName(activity));
		assertEquals("No Activity passed!", PBAndroidUtils.PBgetPackageName(null));
	}

	@Test
	public void shareScreenShotStreamsTheImageFromTheMediaStoreThroughAChooser() throws Exception {
		// The path is resolved against the working directory the tests run in.
		Intent chooser = share("examples/screenshot.png", false);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/*", shared.getType());
		assertEquals("Title", shared.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Body", shared.getStringExtra(Intent.EXTRA_SUBJECT));
		Uri image = shared.getParcelableExtra(Intent.EXTRA_STREAM);
		// The image is expected to be inserted into the media store and shared as a content URI
		// from it, not as a file path. Decoding it back proves the stored bytes are an image.
		assertEquals("media", image.getAuthority());
		assertNotNull(BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(image)));
	}

	@Test
	public void shareScreenShotWithoutPathSharesText() {
		// An empty path means no image, so the shared intent carries text only. Its assertions pin
		// which extra each of Title and Body goes to.
		Intent shared = share("", false).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", shared.getType());
		assertEquals("Title", shared.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Body", shared.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void forceFacebookGoesStraightToAnInstalledFacebookAppElseToTheChooser() throws Exception {
		// With no Facebook app installed, the forced share falls back to the chooser.
		assertEquals(Intent.ACTION_CHOOSER, share("", true).getAction());
		ComponentName facebook = new ComponentName("com.facebook.katana", "com.facebook.katana.ShareActivity");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(facebook);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addDataType("text/plain");
		// The filter needs the text/plain type because an empty-path share sends text, and
		// resolution matches the intent's type. Without it, the share would still go to the
		// chooser.
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(facebook, filter);
		Intent shared = share("", true);
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals("com.facebook.katana", shared.getPackage());
	}

	@Test
	public void installerStringNamesTheStoreThatInstalledThePackage() {
		PBAndroidUtils.PBInitAndroidUtils(activity);
		// Expects the installer name that setUp recorded for this package.
		assertEquals("com.android.vending", PBAndroidUtils.PBgetInstallerString(activity.getPackageName()));
	}

	@Test
	public void shareAndInstallerAbortBeforeInit() {
		// Run without PBInitAndroidUtils, so both calls find no activity and must do nothing: no
		// activity is started and no installer is answered.
		PBAndroidUtils.PBshareScreenShot("", "Title", "Body", false);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertNull(PBAndroidUtils.PBgetInstallerString(activity.getPackageName()));
	}
}
