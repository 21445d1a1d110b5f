// Stand-in for IntentIntegrator of the barcode-scanner library (the library and a camera are not
// available here). initiateScan sends the scan request (action SCAN_ACTION) for result with
// REQUEST_CODE; whoever answers it returns the scanned text in the extra "SCAN_RESULT" and its
// format in "SCAN_RESULT_FORMAT", which parseActivityResult reads.
package jim.h.common.android.zxinglib.integrator;

import android.app.Activity;
import android.content.Intent;

public final class IntentIntegrator {

	public static final int REQUEST_CODE = 195543262;
	public static final String SCAN_ACTION = "jim.h.common.android.zxinglib.SCAN";

	public static void initiateScan(Activity activity, int layoutResId, int viewFinderViewResId,
			int previewViewResId, boolean useFrontLight) {
		Intent intent = new Intent(SCAN_ACTION);
		intent.putExtra("LAYOUT_RES_ID", layoutResId);
		intent.putExtra("VIEW_FINDER_VIEW_RES_ID", viewFinderViewResId);
		intent.putExtra("PREVIEW_VIEW_RES_ID", previewViewResId);
		intent.putExtra("USE_FRONT_LIGHT", useFrontLight);
		activity.startActivityForResult(intent, REQUEST_CODE);
	}

	/**
	 * Gives the scan's result for REQUEST_CODE (contents null when the scan was cancelled), null
	 * for any other request.
	 */
	public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode != REQUEST_CODE) {
			return null;
		}
		if (resultCode == Activity.RESULT_OK) {
			return new IntentResult(intent.getStringExtra("SCAN_RESULT"),
					intent.getStringExtra("SCAN_RESULT_FORMAT"));
		}
		return new IntentResult(null, null);
	}
}
