/*
 * Base for interstitial ad helpers. show() stores the caller's action and runs it at the point the
 * subclass's getTiming picks: before showing, right after loadAndShow, or when the subclass
 * reports closing (onClosed) or failure (onFailed). If loadAndShow returns false, the action runs
 * at once whatever the timing. Separately, one static receiver listens for playback state
 * broadcasts and records the current item when playback pauses while waitingForPause is set.
 */
package com.zendetec.lagu.despacito.versi.jawa;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
	/**
	 * Static, so registerStateReceiver registers at most one receiver however many helpers exist.
	 */
	private static AudioServiceReceiver stateReceiver;	
	
	static Context appContext;
	
	private Runnable pendingAction;
	
	static boolean shownAsInterstitial = false;
	
	static AudioItem pendingItem= null;
	static boolean waitingForPause = false;
	
	boolean enabled = true;
	
	/** When show() runs the caller's action. */
	public enum CallbackTiming { RUN_BEFORE_SHOWING, RUN_AFTER_SHOWING, RUN_ON_CLOSED, RUN_ON_CLOSED_OR_FAILED }
	
	
	static void registerStateReceiver(Context context) {
		if (stateReceiver == null) {
	    	IntentFilter filter = new IntentFilter("com.zendetec.lagu.despacito.versi.jawa.broadcast.STATE_CHANGED");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			stateReceiver = new AudioServiceReceiver();
			context.registerReceiver(stateReceiver, filter);
		}
	}
	
	static void unregisterStateReceiver(Context context) {
		if (stateReceiver != null) {
	        try {
	        	context.unregisterReceiver(stateReceiver);
	        } catch (IllegalArgumentException e) {
	            e.printStackTrace();
	        }
	    	// Cleared even when unregistering threw, so a later register call can start again.
	    	stateReceiver = null;
		}
	}
	
	
	public static class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				if ("com.zendetec.lagu.despacito.versi.jawa.broadcast.STATE_CHANGED".equals(intent.getAction())) {
					// valueOf throws if the state extra is missing or names no PlaybackState
					// constant.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.zendetec.lagu.despacito.versi.jawa.extra.STATE"));
					
					switch (state) {
					case Paused:
						// remember the current item once playback has paused
						if (InterstitialHelperBase.waitingForPause) {
							InterstitialHelperBase.pendingItem = intent.getParcelableExtra("com.zendetec.lagu.despacito.versi.jawa.extra.CURRENT_ITEM");
							InterstitialHelperBase.waitingForPause = false;
						}						
						break;
						
					default:
						break;
					}
				}
			}
		}
	}
	
	
	public InterstitialHelperBase() {
	}
	
	
	private void runPendingAction() {
		if (pendingAction != null) {
			// Clearing after running makes the action run at most once. For example, with
			// RUN_BEFORE_SHOWING and a failed show, the second call finds null.
			pendingAction.run();
			pendingAction = null;
		}
	}
	
	
	protected abstract CallbackTiming getTiming();
	
	protected abstract boolean canShowFor(Activity ownerActivity);
	
	public final boolean show(Activity ownerActivity, Runnable run) {
		this.pendingAction = run;
		
		if (getTiming() == CallbackTiming.RUN_BEFORE_SHOWING) {
			runPendingAction();
			AdHelper.onInterstitialDone();
		}

		boolean result = loadAndShow(ownerActivity);
		// A failed show runs the action now, because no close or failure callback is expected.
		if (!result || getTiming() == CallbackTiming.RUN_AFTER_SHOWING) {
			runPendingAction();
			AdHelper.onInterstitialDone();
		}
		
		return result;
	}
	
	protected abstract boolean isLoaded();
	
	protected abstract boolean loadAndShow(Activity ownerActivity);

	protected void onBeforeShow(Activity ownerActivity) {
	}

	protected final void onClosed() {
		if (getTiming() == CallbackTiming.RUN_ON_CLOSED
				|| getTiming() == CallbackTiming.RUN_ON_CLOSED_OR_FAILED) {
			runPendingAction();
		}
		
		AdHelper.onInterstitialDone();
	}

	protected final void onFailed() {
		if (getTiming() == CallbackTiming.RUN_ON_CLOSED_OR_FAILED) {
			runPendingAction();
		}
		
		AdHelper.onInterstitialDone();
	}
}
