/*
 * Shows a stored card: its logo, its card image, its number as text, and a barcode drawn from the
 * display number in the format picked by a code passed in the launch extras. It also builds an
 * NDEF message carrying the card number, which is pushed over NFC while the screen is in the
 * foreground. Each time the screen resumes on a device with an NFC adapter, it adds one to the
 * card's USED_TIMES in the local "mycards" table. onCreate fills the fields that onResume and
 * onPause read later: c_id, the NDEF message, the pending intent and the intent filters.
 */
package com.pelvorio;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.pelvorio.functions.Functions;
import com.pelvorio.functions.GlobalVariables;

import java.nio.charset.Charset;

public class NfcRequest extends Activity {

  TextView mInfoText;
  /**
   * Card number placed in the NDEF record. It stays "0" without extras and becomes null if the
   * extras lack "card_number".
   */
  String c_nr;
  /**
   * Text that is shown in mInfoText and encoded into the barcode. It has no default, so it stays
   * null when the activity starts without extras.
   */
  String c_nr_show;
  /**
   * Row key used by onResume to find this card's usage counter.
   */
  String c_id;
  /**
   * Format code "0" to "15", compared as a whole string. Any other value leaves the barcode view
   * as the layout set it.
   */
  String barcode;
  String card_number;
  private NfcAdapter mNfcAdapter;
  private NdefMessage mNdefMessage;
  PendingIntent mPendingIntent;
  IntentFilter[] mFilters;
  GlobalVariables appVariables;
  /**
   * Logo bytes taken from the "logo" extra.
   */
  byte[] img;
  byte[] img2;
  /**
   * Replaced by a new DB on every onResume, which opens and closes it there.
   */
  public static DB db;
  /**
   * Colour for unset barcode modules, also used as the info text background when NFC is
   * unavailable.
   */
  private static final int WHITE = 0xFFD9D5C3;
  private static final int BLACK = 0xFF000000;


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.card_register_by_nfc);


    // The cast only works if the application object is a GlobalVariables; otherwise it throws
    // ClassCastException.
    appVariables = (GlobalVariables) this.getApplicationContext();

    ImageView cardImageView = (ImageView) findViewById(R.id.card_nr_view);
    ImageView logoView = (ImageView) findViewById(R.id.merchant_logo);

    ImageView bar_code = (ImageView) findViewById(R.id.bar_code_view);

    Bitmap bitmap;
    mInfoText = (TextView) findViewById(R.id.tw1);

    // When the extras are null, the "0" defaults above are kept and the null fields stay null.
    Bundle data = getIntent().getExtras();
    Log.i("m_id_bundle", data + "");
    c_nr = "0";
    c_id = "0";
    barcode = "0";
    byte[] cardImageBytes = null;

    if (data != null) {
      c_nr = data.getString("card_number");
      c_nr_show = data.getString("card_number_show");
      c_id = data.getString("card_id");
      img = data.getByteArray("logo");
      cardImageBytes = data.getByteArray("image");

      barcode = data.getString("bar_code_type");

    }

    // Decoded only when non-empty. If the bytes cannot be decoded, decodeByteArray returns null
    // and the view is cleared.
    if (img != null && img.length != 0) {
      Bitmap bitmapLogo = BitmapFactory.decodeByteArray(img, 0, img.length);
      logoView.setImageBitmap(bitmapLogo);
    }
    // With no card image bytes, the bundled card drawable is shown instead.
    if (cardImageBytes != null && cardImageBytes.length != 0) {
      Bitmap bitmapObject = BitmapFactory.decodeByteArray(cardImageBytes, 0,
          cardImageBytes.length);
      cardImageView.setImageBitmap(bitmapObject);
    } else {
      cardImageView.setImageResource(R.drawable.card);
    }

    // Code "0" asks for QR directly at 300x300, so it needs no fallback. A null result, such as
    // from a null display number, leaves the view unchanged.
    if (barcode.equals("0")) {
      try {
        bitmap = encodeAsBitmap(c_nr_show, BarcodeFormat.QR_CODE, 300, 300);
        if (bitmap != null) {
          bar_code.setImageBitmap(bitmap);
        }
      } catch (WriterException e) {
        e.printStackTrace();
      }
    }
    // Codes "1" to "15" share this pattern: try the chosen format at 400x200, and fall back to a
    // 300x300 QR if encodeAsBitmap returns null. For example, code "7" with text "AB12" is
    // rejected by the digits-only EAN-13 writer and ends up as a QR. A WriterException only prints
    // a stack trace.
    if (barcode.equals("1")) {
      try {
        bitmap = encodeAsBitmap(c_nr_show, BarcodeFormat.AZTEC, 400, 200);
        if (bitmap != null) {
          bar_code.setImageBitmap(bitmap);
        } else {
          // If the display number is null, this fallback also returns null and the view is
          // cleared.
          bitmap = encodeAsBitmap(c_nr_show, BarcodeFormat.QR_CODE, 300, 300);
          bar_code.setImageBitmap(bitmap);
        }
      } catch (WriterException e) {
        e.printStackTrace();
      }
    }

    if (barcode.equals("2")) {
      try {
        bitmap = encodeAsBitmap(c_nr_show, BarcodeFormat.CODABAR, 400, 200);
        if (bitmap != null) {
          bar_code.setImageBitmap(bitmap);
        } else {
          bitmap = encodeAsBitmap(c_nr_show, BarcodeFormat.QR_CODE, 300, 300);
          bar_code.setImageBitmap(bitmap);
        }
      } catch (WriterException e) {
        e.printStackTrace();
      }
    }

    if (barcode.equals("3")) {
      try {
        bitmap = encodeAsBitmap(c_nr_show, BarcodeFormat.CODE_128, 400, 200);
        if (bitmap != null) {
          bar_code.setImageBitmap(bitmap);
        } else {
          bitmap = encodeAsBitmap(c_nr_show, BarcodeFormat.QR_CODE, 300, 300);
          bar_code.setImageBitmap(bitmap);
        }
      } catch (WriterException e) {
        e.printStackTrace();
      }
    }

    if (barcode.equals("4")) {
      try {
        bitmap = encodeAsBitmap(c_nr_show, BarcodeFormat.CODE_39, 400, 200);
        if (bitmap != null) {
          bar_code.setImageBitmap(bitmap);
        } else {
          bitmap = encodeAsBitmap(c_nr_show, BarcodeFormat.QR_CODE, 300, 300);
          bar_code.setImageBitmap(bitmap);
        }
      } catch (WriterException e) {
        e.printStackTrace();
      }
    }

    if (barcode.equals("5")) {
      try {
        bitmap = encodeAsBitmap(c_nr_show, BarcodeFormat.CODE_93, 400, 200);
        if (bitmap != null) {
          bar_code.setImageBitmap(bitmap);
        } else {
          bitmap = encodeAsBitmap(c_nr_show, BarcodeFormat.QR_CODE, 300, 300);
          bar_code.setImageBitmap(bitmap);
        }
      } catch (WriterException e) {
        e.printStackTrace();
      }
    }

    if (barcode.equals("6")) {
      try {
        bitmap = encodeAsBitmap(c_nr_show, BarcodeFormat.DATA_MATRIX, 400, 200);
        if (bitmap != null) {
          bar_code.setImageBitmap(bitmap);
        } else {
          bitmap = encodeAsBitmap(c_nr_show, BarcodeFormat.QR_CODE, 300, 300);
          bar_code.setImageBitmap(bitmap);
        }
      } catch (WriterException e) {
        e.printStackTrace();
      }
    }

    if (barcode.equals("7")) {
      try {
        bitmap = encodeAsBitmap(c_nr_show, BarcodeFormat.EAN_13, 400, 200);
        if (bitmap != null) {
          bar_code.setImageBitmap(bitmap);
        } else {
          bitmap = encodeAsBitmap(c_nr_show, BarcodeFormat.QR_CODE, 300, 300);
          bar_code.setImageBitmap(bitmap);
        }
      } catch (WriterException e) {
        e.printStackTrace();
      }
    }

    if (barcode.equals("8")) {
      try {
        bitmap = encodeAsBitmap(c_nr_show, BarcodeFormat.EAN_8, 400, 200);
        if (bitmap != null) {
          bar_code.setImageBitmap(bitmap);
        } else {
          bitmap = encodeAsBitmap(c_nr_show, BarcodeFormat.QR_CODE, 300, 300);
          bar_code.setImageBitmap(bitmap);
        }
      } catch (WriterException e) {
        e.printStackTrace();
      }
    }

    if (barcode.equals("9")) {
      try {
        bitmap = encodeAsBitmap(c_nr_show, BarcodeFormat.ITF, 400, 200);
        if (bitmap != null) {
          bar_code.setImageBitmap(bitmap);
        } else {
          bitmap = encodeAsBitmap(c_nr_show, BarcodeFormat.QR_CODE, 300, 300);
          bar_code.setImageBitmap(bitmap);
        }
      } catch (WriterException e) {
        e.printStackTrace();
      }
    }
    // equals needs an exact match, so "10" never triggers the "1" branch.
    if (barcode.equals("10")) {
      try {
        bitmap = encodeAsBitmap(c_nr_show, BarcodeFormat.PDF_417, 400, 200);
        if (bitmap != null) {
          bar_code.setImageBitmap(bitmap);
        } else {
          bitmap = encodeAsBitmap(c_nr_show, BarcodeFormat.QR_CODE, 300, 300);
          bar_code.setImageBitmap(bitmap);
        }
      } catch (WriterException e) {
        e.printStackTrace();
      }
    }
    if (barcode.equals("11")) {
      try {
        bitmap = encodeAsBitmap(c_nr_show, BarcodeFormat.RSS_14, 400, 200);
        if (bitmap != null) {
          bar_code.setImageBitmap(bitmap);
        } else {
          bitmap = encodeAsBitmap(c_nr_show, BarcodeFormat.QR_CODE, 300, 300);
          bar_code.setImageBitmap(bitmap);
        }
      } catch (WriterException e) {
        e.printStackTrace();
      }
    }

    if (barcode.equals("12")) {
      try {
        bitmap = encodeAsBitmap(c_nr_show, BarcodeFormat.RSS_EXPANDED, 400, 200);
        if (bitmap != null) {
          bar_code.setImageBitmap(bitmap);
        } else {
          bitmap = encodeAsBitmap(c_nr_show, BarcodeFormat.QR_CODE, 300, 300);
          bar_code.setImageBitmap(bitmap);
        }
      } catch (WriterException e) {
        e.printStackTrace();
      }
    }

    if (barcode.equals("13")) {
      try {
        bitmap = encodeAsBitmap(c_nr_show, BarcodeFormat.UPC_A, 400, 200);
        if (bitmap != null) {
          bar_code.setImageBitmap(bitmap);
        } else {
          bitmap = encodeAsBitmap(c_nr_show, BarcodeFormat.QR_CODE, 300, 300);
          bar_code.setImageBitmap(bitmap);
        }
      } catch (WriterException e) {
        e.printStackTrace();
      }
    }

    if (barcode.equals("14")) {
      try {
        bitmap = encodeAsBitmap(c_nr_show, BarcodeFormat.UPC_E, 400, 200);
        if (bitmap != null) {
          bar_code.setImageBitmap(bitmap);
        } else {
          bitmap = encodeAsBitmap(c_nr_show, BarcodeFormat.QR_CODE, 300, 300);
          bar_code.setImageBitmap(bitmap);
        }
      } catch (WriterException e) {
        e.printStackTrace();
      }
    }

    // Highest code handled. Above it, nothing is drawn.
    if (barcode.equals("15")) {
      try {
        bitmap = encodeAsBitmap(c_nr_show, BarcodeFormat.UPC_EAN_EXTENSION, 400, 200);
        if (bitmap != null) {
          bar_code.setImageBitmap(bitmap);
        } else {
          bitmap = encodeAsBitmap(c_nr_show, BarcodeFormat.QR_CODE, 300, 300);
          bar_code.setImageBitmap(bitmap);
        }
      } catch (WriterException e) {
        e.printStackTrace();
      }
    }

    mInfoText.setText(c_nr_show);
    // Relaunches this same activity with SINGLE_TOP, so NFC intents caught during foreground
    // dispatch reach the running instance instead of stacking a new copy.
    mPendingIntent = PendingIntent.getActivity(this, 0,
        new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        0);

    // Sole filter given to enableForegroundDispatch in onResume.
    IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
    mFilters = new IntentFilter[]{ndef};

    mNfcAdapter = NfcAdapter.getDefaultAdapter(this);

    // A missing adapter and a disabled adapter are treated alike here. Both queue an error that is
    // shown in a dialog at the end of onCreate, and the number text is set in either branch.
    if (mNfcAdapter == null || !mNfcAdapter.isEnabled()) {

      mInfoText.setBackgroundColor(WHITE);
      mInfoText.setText(c_nr_show + "");

      appVariables.setSystemErrors(getString(R.string.nfc_not_enabled) + "");
    } else {
      mInfoText.setText(c_nr_show + "");
    }

    // Built from c_nr, not the display number. A null c_nr becomes the four-letter text "null"
    // through string concatenation, because createNewRecord throws on a real null.
    mNdefMessage = new NdefMessage(
        new NdefRecord[]{createNewRecord(c_nr + "")});
    // Shows every system error gathered so far, then clears them so the same message is not shown
    // again.
    new Functions(this).errorsDialogShow(appVariables.getSystemErrors());
    appVariables.clearSystemErrors();
  }

  /**
   * Returns null when the content is null or the format's writer rejects it with
   * IllegalArgumentException. Callers use that null to choose the QR fallback.
   */
  Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int img_width,
                        int img_height) throws WriterException
  {
    String contentsToEncode = contents;
    if (contentsToEncode == null) {
      return null;
    }
    MultiFormatWriter writer = new MultiFormatWriter();
    BitMatrix result = null;
    try {
      result = writer.encode(contentsToEncode, format, img_width, img_height);
    } catch (IllegalArgumentException iae) {
      return null;
    }

    // The matrix can be larger than the requested size, so the bitmap size is taken from the
    // matrix, not from img_width and img_height.
    int width = result.getWidth();
    int height = result.getHeight();

    // Row-major buffer. With width 400, the module at column 5, row 2 goes to index 2*400+5 = 805.
    int[] pixels = new int[width * height];
    for (int r = 0; r < height; r++) {
      int offset = r * width;
      for (int c = 0; c < width; c++) {
        pixels[offset + c] = result.get(c, r) ? BLACK : WHITE;
      }
    }
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    // Stride equals width because the buffer rows have no padding.
    bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    return bitmap;
  }

  /**
   * Builds a MIME record of type "application/com.pelvorio.m" with an empty id. Text is encoded as
   * US-ASCII, so non-ASCII characters become '?'. A null text throws.
   */
  public static NdefRecord createNewRecord(String text) {
    return new NdefRecord(NdefRecord.TNF_MIME_MEDIA,
        "application/com.pelvorio.m".getBytes(Charset.forName("US-ASCII")),
        new byte[0], text.getBytes(Charset.forName("US-ASCII")));

  }

  @Override
  public void onResume() {
    super.onResume();

    // Everything below runs only when an adapter exists, even if it is switched off. So on devices
    // without NFC, the usage counter is never incremented.
    if (mNfcAdapter != null) {


      // Pushes the message built in onCreate, and gives this activity priority for NDEF intents
      // while it is in the foreground.
      mNfcAdapter.enableForegroundNdefPush(NfcRequest.this, mNdefMessage);
      mNfcAdapter.enableForegroundDispatch(NfcRequest.this, mPendingIntent,
          mFilters,
          null);

      ContentValues cv = new ContentValues();
      db = new DB(this);
      // Same selection and argument are used for both the read and the update, so only rows for
      // this card are touched.
      String times_selection = "CARD_ID = ?";
      String[] times_args = {c_id};
      db.open();
      // Stays 0 when no row matches, and that 0 is what gets logged.
      Integer used_times = 0;

      Cursor count_cursor = db
          .getAllData("mycards", null,
              times_selection, times_args, null, null,
              null);
      // Read-modify-write on the first matching row only: USED_TIMES 4 becomes 5. With no matching
      // row, nothing is inserted. Every resume counts, including coming back from another app.
      if (count_cursor != null && count_cursor.moveToFirst()) {
        used_times = count_cursor.getInt(count_cursor.getColumnIndex(
            "USED_TIMES"));
        cv.put("USED_TIMES", used_times + 1);
        db.rawUpdate("mycards", cv, times_selection, times_args);

      }
      // Closed whether or not a row was found, before the database itself is closed.
      if (count_cursor != null) count_cursor.close();

      db.close();

      Log.i("barCODE", barcode + "-" + used_times + "/" + c_id);


    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Stop NFC push and dispatch while not in the foreground

    if (mNfcAdapter != null) {
      // Android requires foreground dispatch to be turned off during onPause. The same null check
      // as in onResume keeps the enable and disable calls paired.
      mNfcAdapter.disableForegroundNdefPush(NfcRequest.this);
      mNfcAdapter.disableForegroundDispatch(NfcRequest.this);
    }
  }

}
