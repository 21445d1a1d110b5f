package com.pelvorio.functions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps the store's install referrer under "referrer" in the "referrer" preferences, where Main
 * and Cards read it to load the merchant whose card TOKEN matches.
 */
public class InstallReferrerReceiver extends BroadcastReceiver{

	  @Override
	  public void onReceive(Context context, Intent intent) {
		  Functions.saveData(context, "referrer", "referrer", intent.getStringExtra("referrer"));
	  }
}
