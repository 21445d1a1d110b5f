// Stand-in for IntentResult of the barcode-scanner library (the library is not available here):
// the scanned text and its format name.
package jim.h.common.android.zxinglib.integrator;

public final class IntentResult {

	private final String mContents;
	private final String mFormatName;

	IntentResult(String contents, String formatName) {
		mContents = contents;
		mFormatName = formatName;
	}

	public String getContents() {
		return mContents;
	}

	public String getFormatName() {
		return mFormatName;
	}
}
