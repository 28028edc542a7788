/*
 * Exercises AmazonAdPlugin's static entry points on a Robolectric activity and checks three
 * things: the banner layouts it adds to the content view, the messages it sends to Unity, and the
 * loads it asks of the ads SDK. The messages are read back from the "Unity" log tag and the loads
 * from the "AmazonAds" tag. SDK loads and interstitial dismissals answer through posts to the main
 * looper, so tests call idle before checking their results. Because the plugin keeps static state,
 * setUp clears it before each test.
 */
package com.dradadex.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdRegistration;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AmazonAdPluginTest {
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		// The private static instance is cleared by reflection, so a banner or interstitial made
		// by an earlier test cannot leak into this one.
		Field instance = AmazonAdPlugin.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		AmazonAdPlugin.DidShowInterstitial = false;
		// The SDK's logging and testing switches are static and are turned on by some tests, so
		// they are reset to keep the "AmazonAds" log checks exact.
		AdRegistration.enableLogging(false);
		AdRegistration.enableTesting(false);
		activity = Robolectric.setupActivity(Activity.class);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Keeps messages at the given level or above. DEBUG (3) < INFO (4) < ERROR (6), so INFO also
	 * keeps warnings and errors.
	 */
	private static List<String> logs(String tag, int level) {
		return ShadowLog.getLogsForTag(tag).stream().filter(item -> item.type >= level)
				.map(item -> item.msg).collect(Collectors.toList());
	}

	private ViewGroup banner(int index) {
		return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(index);
	}

	/**
	 * The "key" app key makes the posted load succeed, so after idle the top banner holds a loaded
	 * AdLayout and Unity has had one OnReceiveAd.
	 */
	private AdLayout createLoadedBanner() {
		AmazonAdPlugin.setCallbackHandlerName("Handler");
		AmazonAdPlugin.createBannerView(activity, "key", true);
		AmazonAdPlugin.requestBannerAd(false);
		idle();
		return (AdLayout) banner(0).getChildAt(0);
	}

	@Test
	public void createBannerViewAddsALayoutWithTheAdAtTopOrBottom() {
		AmazonAdPlugin.createBannerView(activity, "key", true);
		AmazonAdPlugin.createBannerView(activity, "key", false);
		assertEquals(Gravity.TOP, ((FrameLayout.LayoutParams) banner(0).getLayoutParams()).gravity);
		assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) banner(1).getLayoutParams()).gravity);
		assertTrue(banner(1).getChildAt(0) instanceof AdLayout);
	}

	@Test
	public void requestBannerAdSendsOnReceiveAdWithTestingAndLoggingOn() {
		AmazonAdPlugin.setCallbackHandlerName("Handler");
		AmazonAdPlugin.createBannerView(activity, "key", true);
		AmazonAdPlugin.requestBannerAd(true);
		idle();
		// Passing true is expected to turn on the SDK's testing and logging, since the SDK logs
		// "loadAd" only with logging on and adds " (testing)" only with testing on.
		assertEquals(Arrays.asList("Handler.OnReceiveAd()"), logs("Unity", Log.INFO));
		assertEquals(Arrays.asList("loadAd BANNER (testing)"), logs("AmazonAds", Log.DEBUG));
	}

	@Test
	public void hideAndShowBannerViewSetItsVisibility() {
		AmazonAdPlugin.createBannerView(activity, "key", true);
		AmazonAdPlugin.hideBannerView();
		assertEquals(View.INVISIBLE, banner(0).getChildAt(0).getVisibility());
		AmazonAdPlugin.showBannerView();
		assertEquals(View.VISIBLE, banner(0).getChildAt(0).getVisibility());
	}

	@Test
	public void reCreateBannerViewLoadsANewAdLayoutInTheSameLayout() {
		AdLayout old = createLoadedBanner();
		AmazonAdPlugin.reCreateBannerView();
		idle();
		assertEquals(1, banner(0).getChildCount());
		assertNotSame(old, banner(0).getChildAt(0));
		// The first OnReceiveAd comes from createLoadedBanner and the second from the new ad's
		// load run by the idle above.
		assertEquals(Arrays.asList("Handler.OnReceiveAd()", "Handler.OnReceiveAd()"), logs("Unity", Log.INFO));
	}

	@Test
	public void getAdSizeAnswersTheBannerSizeOnceCreated() {
		// Null before any banner exists. Afterwards the answer is the ad view's width and height,
		// and the height is 50dp.
		assertNull(AmazonAdPlugin.getAdSize());
		AdLayout ad = createLoadedBanner();
		assertEquals("SIZE: " + ad.getWidth() + "," + ad.getHeight(), AmazonAdPlugin.getAdSize());
	}

	@Test
	public void bannerExpandAndCollapseReachUnity() {
		AdLayout ad = createLoadedBanner();
		// The first click expands the ad and the second collapses it. The expected messages show
		// that an expand is reported as OnLeaveApplication and a collapse as OnDismissScreen.
		ad.performClick();
		ad.performClick();
		assertEquals(Arrays.asList("Handler.OnReceiveAd()", "Handler.OnLeaveApplication()", "Handler.OnDismissScreen()"),
				logs("Unity", Log.INFO));
	}

	@Test
	public void interstitialIsShownWhenReadyAndLoadedAgainWhenDismissed() throws Exception {
		AmazonAdPlugin.createBannerView(activity, "key", true);
		// Unity calls from its own thread, so the poll comes before the posted creation has run
		boolean[] polledEarly = {true};
		Thread unity = new Thread(() -> {
			AmazonAdPlugin.createInterstitialAd(activity);
			polledEarly[0] = AmazonAdPlugin.isInterstitialReady();
		});
		unity.start();
		unity.join();
		assertFalse(polledEarly[0]);
		// Runs the posted creation and then its load, which succeeds with "key".
		idle();
		assertTrue(AmazonAdPlugin.isInterstitialReady());
		AmazonAdPlugin.showInterstitialAd();
		assertTrue(AmazonAdPlugin.DidShowInterstitial);
		// Runs the dismissal that showAd posted. Being ready again afterwards shows the dismissal
		// starts a new load, and idle also runs that load's posted answer.
		idle();
		assertTrue(AmazonAdPlugin.isInterstitialReady());
	}

	@Test
	public void callsBeforeCreateBannerViewOnlyLog() {
		AmazonAdPlugin.setCallbackHandlerName("Handler");
		AmazonAdPlugin.requestBannerAd(true);
		AmazonAdPlugin.reCreateBannerView();
		AmazonAdPlugin.showBannerView();
		AmazonAdPlugin.hideBannerView();
		idle();
		// Each of the four calls, made with no banner, is expected to log exactly one error.
		assertEquals(4, logs("AmazonAdPlugin", Log.ERROR).size());
		assertTrue(logs("Unity", Log.INFO).isEmpty());
	}

	@Test
	public void onlyBannerFailuresAndExpandsReachUnity() throws Exception {
		AmazonAdPlugin.setCallbackHandlerName("Handler");
		// An empty app key makes every load fail with NO_APP_KEY. This holds for the banner and
		// for the interstitial.
		AmazonAdPlugin.createBannerView(activity, "", true);
		AmazonAdPlugin.requestBannerAd(false);
		AmazonAdPlugin.createInterstitialAd(activity);
		idle();
		Field interstitialAd = AmazonAdPlugin.class.getDeclaredField("interstitialAd");
		interstitialAd.setAccessible(true);
		// An expand reported for the interstitial, like the interstitial's own failed load, must
		// not reach Unity, so only the banner's failure is expected.
		AmazonAdPlugin.instance().onAdExpanded((Ad) interstitialAd.get(AmazonAdPlugin.instance()));
		assertEquals(Arrays.asList("Handler.OnFailedToReceiveAd(NO_APP_KEY:No app key is registered)"),
				logs("Unity", Log.INFO));
	}

	@Test
	public void interstitialLoadsOnlyWhenNeitherReadyNorLoading() {
		AdRegistration.enableLogging(true);
		AmazonAdPlugin.createBannerView(activity, "key", true);
		AmazonAdPlugin.createInterstitialAd(activity);
		AmazonAdPlugin.showInterstitialAd();
		// The first show comes before the posted creation and load have run, so nothing is shown.
		assertFalse(AmazonAdPlugin.DidShowInterstitial);
		idle();
		assertTrue(AmazonAdPlugin.isInterstitialReady());
		AmazonAdPlugin.showInterstitialAd();
		assertFalse(AmazonAdPlugin.isInterstitialReady());
		// The SDK adds ": already loading" when a load is asked for mid-load, so this exact list
		// also shows the plugin never asked for one during a load.
		assertEquals(Arrays.asList("loadAd INTERSTITIAL", "loadAd INTERSTITIAL"), logs("AmazonAds", Log.DEBUG));
	}
}
