package com.dradadex.unity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;
import com.amazon.device.ads.InterstitialAd;
import com.unity3d.player.UnityPlayer;

/**
 * An interface for showing ads through Amazon APIs from within Unity.
 */
public class AmazonAdPlugin implements AdListener {
	public static final String VERSION = "1.0";

	private static final String LOGTAG = "AmazonAdPlugin";

    /**
     * Created lazily with no locking, so the first call to instance() is expected from one thread
     * at a time.
     */
    private static AmazonAdPlugin instance = null;
    private Activity activity;
    private AdLayout adView;
    private InterstitialAd interstitialAd;
    private LinearLayout layout;
    private boolean interstitialReady;
    private String callbackHandlerName;

	/**
	 * Written on the UI thread by showInterstitialAd after the show attempt, so it reads false
	 * until that posted runnable has run.
	 */
	public static boolean DidShowInterstitial;
    
    /**
     * Initializes an AmazonAdPlugin.
     */
    private AmazonAdPlugin() {
        Log.d("", "Created Instance!");
    }
    
	/**
	 * Returns the current instance of the AmazonAdPlugin, creating one if necessary.
	 * 
	 * @return the current AmazonAdPlugin
	 */
	public static AmazonAdPlugin instance() {
		if (instance == null) {
			instance = new AmazonAdPlugin();
		}
		
		return instance;
	}
    
    /**
     * Creates an {@link AdLayout} wrapped in a linear layout for the given Amazon app key.
     * The banner view is positioned on the top or the bottom of the screen.
     *
     * @param activity The Unity Activity.
     * @param publisherId The Amazon app key.
     * @param positionAtTop true to place the banner at the top, false for the bottom.
     */
    public static void createBannerView(final Activity activity, final String publisherId, final boolean positionAtTop) {
    	Log.d(LOGTAG, "called createBannerView in Java code");
    	final AmazonAdPlugin plugin = AmazonAdPlugin.instance();
    	plugin.activity = activity;
        
        // The view is built on the UI thread because Android views may only be created and
        // attached there; the caller's thread only records the activity.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
    			AdRegistration.setAppKey(publisherId);
    			plugin.adView = new AdLayout(plugin.activity);
    			plugin.adView.setListener(plugin);
    			
    			// create layout with gravity
    			plugin.layout = new LinearLayout(activity);
    			FrameLayout.LayoutParams layoutParams = 
    					new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    			layoutParams.gravity = (positionAtTop) ? Gravity.TOP : Gravity.BOTTOM;
    			// Each call adds another layout to the content view, so calling this twice stacks
    			// two banners and the plugin keeps only the newer one.
    			activity.addContentView(plugin.layout, layoutParams);

    			// add view inside layout
    			LinearLayout.LayoutParams adParams = 
						new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
    			plugin.layout.addView(plugin.adView, adParams);
            }
        });
    }
    
    /**
     * Recreates the {@link AdLayout} inside the existing layout and requests a new ad.
     */
    public static void reCreateBannerView() {
    	final AmazonAdPlugin plugin = AmazonAdPlugin.instance();
        if (plugin.activity == null) {
        	Log.e(LOGTAG, "Activity is null. Call createBannerView before requestBannerAd.");
        }
        else
        {
            plugin.activity.runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
        			// Remove banner from layout
        			plugin.layout.removeView(plugin.adView);

        			// recreate AdView
        			plugin.adView.setListener(null);
            		plugin.adView = new AdLayout(plugin.activity);
        			LinearLayout.LayoutParams adParams = 
    						new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        	    	plugin.layout.addView(plugin.adView, adParams);
        	    	// The listener is set after the view is attached; requestBannerAd then posts a
        	    	// further runnable, so the load starts on a later UI pass, always as a
        	    	// non-test request.
        	    	plugin.adView.setListener(plugin);

        			// Load a new ad into the recreated view.
        	    	requestBannerAd(false);
    			}
    		});
        }
    }

    /**
     * Sets the name of the GameObject to send messages to.
     * 
     * @param gameObjectName the name of the GameObject that receives callbacks
     */
    public static void setCallbackHandlerName(String gameObjectName) {
    	AmazonAdPlugin plugin = AmazonAdPlugin.instance();
        plugin.callbackHandlerName = gameObjectName;
    }
    
    /**
     * Requests an ad. Call after createBannerView has been called, or else
     * the ad request will be ignored.
     * 
     * @param isTesting a boolean indicating if the request should be treated as a test request
     */
    public static void requestBannerAd(final boolean isTesting) {
    	final AmazonAdPlugin plugin = AmazonAdPlugin.instance();
        if (plugin.activity == null) {
        	Log.e(LOGTAG, "Activity is null. Call createBannerView before requestBannerAd.");
        }
        else
        {
            plugin.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	// createBannerView posts its setup asynchronously, so a request made right
                	// after it can still find adView null here.
                	if (plugin.adView == null) {
                		Log.e(LOGTAG, "AdView is null. Aborting requestBannerAd.");
                	}
                	else
                	{
                		if (isTesting)
                		{
                			// Testing and logging are switched on globally and never switched off
                			// by this class, so one test request affects every later request.
                			AdRegistration.enableLogging(true);
                			AdRegistration.enableTesting(true);
                		}
	                	// Load a banner ad
						if (!plugin.adView.isLoading())
							plugin.adView.loadAd(new AdTargetingOptions());
                	}
                }
            });
        }
    }

    /**
     * Shows the banner view previously hidden.
     */
    public static void showBannerView() {
    	final AmazonAdPlugin plugin = AmazonAdPlugin.instance();
        if (plugin.activity == null) {
        	Log.e(LOGTAG, "Activity is null. Call createBannerView before showBannerView.");
        }
        else
        {
            plugin.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
            		if (plugin.adView == null) {
                    	Log.e(LOGTAG, "AdView is null. Aborting showBannerView.");
                	}
                	else
                	{
                		plugin.adView.setVisibility(View.VISIBLE);
                		plugin.adView.requestLayout();
                	}
                }
            });
        }
    }

    /**
     * Returns the curent ad size information.
     */
    @SuppressLint("DefaultLocale")
	public static String getAdSize() {
    	String retval = null;
    	AmazonAdPlugin plugin = AmazonAdPlugin.instance();
        // Runs on the caller's thread, not the UI thread; width and height stay 0 until the view
        // has been laid out, e.g. "SIZE: 0,0" right after creation.
        if (plugin.activity == null) {
        	Log.e(LOGTAG, "Activity is null. Call createBannerView before showBannerView.");
        }
        else
        {
    		if (plugin.adView != null) {
    			retval = "SIZE: " + plugin.adView.getWidth() + "," + plugin.adView.getHeight();
    		}
        }
    	return retval;
    }

    /**
     * Hides the banner view previously shown.
     */
    public static void hideBannerView() {
    	final AmazonAdPlugin plugin = AmazonAdPlugin.instance();
        if (plugin.activity == null) {
        	Log.e(LOGTAG, "Activity is null. Call createBannerView before hideBannerView.");
        }
        else
        {
            plugin.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	if (plugin.adView == null) {
                    	Log.e(LOGTAG, "AdView is null. Aborting hideBannerView.");
                	}
                	else
                	{
                		plugin.adView.setVisibility(View.INVISIBLE);
                	}
                }
            });
        }
    }

	@Override
	public void onAdCollapsed(Ad ad) {
		if (callbackHandlerName != null) {
			UnityPlayer.UnitySendMessage(callbackHandlerName, "OnDismissScreen", "");
		}
	}

	@Override
	public void onAdFailedToLoad(Ad ad, AdError error) {
		Log.w(LOGTAG, "Ad failed to load. Code: " + error.getCode() + ", Message: "
				+ error.getMessage());
		// Only banner failures are forwarded to Unity.
		if (callbackHandlerName != null && ad != interstitialAd) {
			UnityPlayer.UnitySendMessage(callbackHandlerName, "OnFailedToReceiveAd", error.getCode() + ":" + error.getMessage());
		}
	}

	@Override
	public void onAdLoaded(Ad ad, AdProperties adProperties) {
    	AmazonAdPlugin plugin = AmazonAdPlugin.instance();
		// Interstitial loads only set the ready flag and send nothing to Unity; callers poll
		// isInterstitialReady instead.
		if (ad == plugin.interstitialAd) {
			plugin.interstitialReady = true;
		}
		else {
			Log.d(LOGTAG, adProperties.getAdType().toString() + " Ad loaded successfully.");
			if (callbackHandlerName != null) {
				UnityPlayer.UnitySendMessage(callbackHandlerName, "OnReceiveAd", "");
			}
		}
	}

	@Override
	public void onAdExpanded(Ad ad) {
		Log.d(LOGTAG, "Ad expanded.");
		// Only banner events are forwarded to Unity.
		if (callbackHandlerName != null && ad != interstitialAd) {
			UnityPlayer.UnitySendMessage(callbackHandlerName, "OnLeaveApplication", "");
		}
	}

	@Override
	public void onAdDismissed(Ad ad) {
    	AmazonAdPlugin plugin = AmazonAdPlugin.instance();
		// Calling isInterstitialReady starts the next interstitial load, because the ready flag is
		// cleared once an ad is shown.
		if (ad == plugin.interstitialAd) {
			// reload
			isInterstitialReady();
		}
		//else... do nothing
	}
	
	/**
	 * Resets the ready and shown flags before the load is posted, so polling right after this
	 * returns false until onAdLoaded fires.
	 */
	public static void createInterstitialAd(final Activity activity) {
		final AmazonAdPlugin plugin = AmazonAdPlugin.instance();
    	plugin.activity = activity;
    	plugin.interstitialReady = false;
    	DidShowInterstitial = false;
   	    activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	// An existing InterstitialAd is reused, so a repeat call reloads it rather than
            	// creating a second one.
            	if (plugin.interstitialAd == null) {
                	plugin.interstitialAd = new InterstitialAd(activity);
            	}
            	plugin.interstitialAd.setListener(plugin);
            	plugin.interstitialAd.loadAd();
            }
		});
	}
	
	/**
	 * Returns the cached ready flag; when false and no load is running it posts a fresh load as a
	 * side effect, so polling also drives reloading. Until createInterstitialAd's posted runnable
	 * has made the interstitial it answers false and posts nothing.
	 */
	public static boolean isInterstitialReady() {
    	final AmazonAdPlugin plugin = AmazonAdPlugin.instance();
    	boolean retVal = false;
		if (plugin == null)
		{
			Log.e(LOGTAG, "Activity is null. Call createBannerView before anything else!");
		}
		else {
			if (plugin.interstitialReady) {
				retVal = true;
			}
			else {
				if (plugin.interstitialAd != null && !plugin.interstitialAd.isLoading()) {
				   	plugin.activity.runOnUiThread(new Runnable() {
			            @Override
			            public void run() {
			            	plugin.interstitialAd.setListener(plugin);
			            	plugin.interstitialAd.loadAd();
			            }
					});
				}
			}
				
		}
		return retVal;
	}

	public static void showInterstitialAd() {
    	final AmazonAdPlugin plugin = AmazonAdPlugin.instance();
		if (isInterstitialReady()) {
		   	plugin.activity.runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	            	if (!plugin.interstitialAd.showAd()){
	            		DidShowInterstitial = false;
	            	}
	            	else {
	            		DidShowInterstitial = true;
	            	}
	            	// The flag is cleared whether or not showAd succeeded, so the next readiness
	            	// check triggers a new load either way.
	            	plugin.interstitialReady = false;
	            }
			});			
		}
	}
}
