/*
 * Shows one stored loyalty card in a fragment, loaded from the local "mycards" table by the index
 * passed to newInstance. onCreateView first calls getTitle, which copies the first matching row
 * into the card fields. Every later display step and click handler reads those fields, so getTitle
 * must run before them. Each query helper opens a new DB, keeps it in the static db field, runs
 * one query and closes it again. Clicks start other screens and pass card data as extras, and
 * onResume refreshes the two message counts.
 */
package com.pelvorio;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvorio.functions.Functions;
import com.pelvorio.functions.GlobalVariables;
import com.jaltenor.functions.CheckUrl;
import com.jaltenor.functions.ConnConstants;
import com.jaltenor.functions.Function;
import com.jaltenor.functions.XMLParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CardsFragment extends Fragment implements View.OnClickListener {

	View Msg;
	TextView MsgCount, MsgCountAll, TextMsg;
	/**
	 * Each helper below replaces this with a new handle and closes it before returning, so between
	 * calls it holds the most recent, closed handle.
	 */
	public static DB db;
	/**
	 * Set only by getTitle when a matching row exists; otherwise they stay null.
	 */
	String c_id, card_number, card_name, card_type, card_desc, card_status, merchant_id, card_discount, valid_till,
			bar_code_type;
	IntentFilter[] mFilters;
	PendingIntent mPendingIntent;
	ImageView gift;
	Button check;
	String time, logo, token;
	/**
	 * Raw image bytes Base64-decoded from the card row; passed unchanged as extras to the Gifts
	 * and NfcRequest screens.
	 */
	byte[] img, img_logo;
	LinearLayout ads, check_l, coupons_l, publications_l, message;
	GlobalVariables appVariables;

	public static CardsFragment newInstance(int num) {
		CardsFragment f = new CardsFragment();

		// Supply index input as an argument.
		Bundle args = new Bundle();
		// getShownIndex reads this key back, defaulting to 0.
		args.putInt("index", num);
		f.setArguments(args);

		return f;
	}

	/**
	 * Each call also copies the index into Constants.card_index, so reading the index here
	 * overwrites that static value every time.
	 */
	public int getShownIndex() {
		Constants.card_index = getArguments().getInt("index", 0);
		return getArguments().getInt("index", 0);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		appVariables = (GlobalVariables) getActivity().getApplicationContext();

		View view = inflater.inflate(R.layout.cards_fragment, container, false);

		TextView cardNameView = (TextView) view.findViewById(R.id.textView2);
		TextView cardNumberView = (TextView) view.findViewById(R.id.textView4);
		TextView cardDescView = (TextView) view.findViewById(R.id.textView8);
		TextView cardDiscountView = (TextView) view.findViewById(R.id.textView10);
		TextView validTillView = (TextView) view.findViewById(R.id.TextView01);
		TextView countView = (TextView) view.findViewById(R.id.textView3);

		ImageView cardImageView = (ImageView) view.findViewById(R.id.ImageView01);
		gift = (ImageView) view.findViewById(R.id.ImageView02);

		ads = (LinearLayout) view.findViewById(R.id.LinearLayout004);
		check = (Button) view.findViewById(R.id.select_card);

		message = (LinearLayout) view.findViewById(R.id.message_layout);

		coupons_l = (LinearLayout) view.findViewById(R.id.gift_icon_layout);
		publications_l = (LinearLayout) view.findViewById(R.id.ads_icon_layout);
		check_l = (LinearLayout) view.findViewById(R.id.check_icon_layout);

		Msg = view.findViewById(R.id.linearLayout1);

		TextMsg = (TextView) view.findViewById(R.id.activate_msg);
		MsgCount = (TextView) view.findViewById(R.id.msgTextView1);
		MsgCountAll = (TextView) view.findViewById(R.id.msgTextView2);

		// Must come first: it fills merchant_id, card_type, card_number, img and the other fields
		// that the code below reads.
		getTitle("" + getShownIndex());

		// The match count is shown only when the application holds at least one card; otherwise
		// countView keeps its layout text.
		if (appVariables.getCards().size() != 0) {
			countView.setText(Functions.getSearchStringFromArray(appVariables.getCards(), 1, 3, "" + merchant_id));
		}

		// For type "4" the first trim_length (11) characters are dropped, then leading zeros,
		// keeping one zero if nothing else is left. For example "12345678901000123" gives "000123"
		// and then "123", and "00000000000000" gives "0".
		if (card_type.equals("4")) {
			cardNumberView.setText(card_number.substring(Constants.trim_length).replaceFirst("^0+(?!$)", ""));
		} else {
			cardNumberView.setText(card_number);
		}

		// MsgCount counts only status-0 messages and is blank at zero, while MsgCountAll counts
		// all messages and shows "0" when there are none.
		MsgCount.setText(getMsgCount("" + merchant_id));

		MsgCountAll.setText(checkMsgCount("" + merchant_id));

		cardDiscountView.setText(card_discount);

		// Name and description are stored Base64-encoded and decoded with the platform default
		// charset.
		cardNameView.setText(new String(Base64.decode(card_name, Base64.DEFAULT)));

		// The description is filled in only when image bytes exist; otherwise the view shows the
		// default card drawable.
		if (img.length != 0) {
			cardDescView.setText(new String(Base64.decode(card_desc, Base64.DEFAULT)));
			cardImageView.setImageBitmap(BitmapFactory.decodeByteArray(img, 0, img.length));
		} else {
			cardImageView.setImageResource(R.drawable.card);
		}
		// show_gift_icon runs after this, so for status "1" it can make the coupon row visible
		// again when active gifts exist.
		show_messages(card_status);

		// Seconds since the epoch, the unit compared with the gift rule window in checkGift.
		time = "" + (System.currentTimeMillis() / 1000);

		show_gift_icon(checkGift("" + getShownIndex(), time));

		if (valid_till.length() != 0) {
			validTillView.setText(valid_till);
		}

		cardImageView.setOnClickListener(this);
		check.setOnClickListener(this);
		gift.setOnClickListener(this);
		ads.setOnClickListener(this);
		message.setOnClickListener(this);

		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ImageView01:
				Intent searchIntent = new Intent(getActivity().getBaseContext(), Search.class);
				searchIntent.putExtra("m_id", merchant_id);
				startActivity(searchIntent);

				break;

			case R.id.ImageView02:
				String scan_bar_code_string = null;
				time = "" + (System.currentTimeMillis() / 1000);
				// Recomputed at click time so the rule window is checked against the current
				// moment; nothing opens when no gift is active.
				int count = checkGift("" + getShownIndex(), time);

				if (count != 0) {
					Intent giftsIntent = new Intent(getActivity().getBaseContext(), Gifts.class);
					giftsIntent.putExtra("card_id", "" + getShownIndex());
					giftsIntent.putExtra("c_id", "" + c_id);
					giftsIntent.putExtra("m_id", "" + merchant_id);
					giftsIntent.putExtra("logo", img_logo);

					// The column holds Base64 XML. If it is non-empty, the scan_bar_code of the
					// last ITEM wins; with no ITEM elements the raw XML itself is passed; if it is
					// empty, "0" is passed.
					String bar_code_type_xml = new String(Base64.decode(bar_code_type, Base64.DEFAULT));

					if (bar_code_type_xml.length() != 0)
					{
						scan_bar_code_string = bar_code_type_xml;
						XMLParser parser = new XMLParser();
						Document doc = parser.getDomElement(bar_code_type_xml);
						NodeList nl = doc.getElementsByTagName("ITEM");

						for (int i = 0; i < nl.getLength(); i++) {
							Element e = (Element) nl.item(i);
							scan_bar_code_string = parser.getValue(e, "scan_bar_code");
						}
					} else {
						scan_bar_code_string = "0";
					}

					giftsIntent.putExtra("scan_bar_code", scan_bar_code_string);

					startActivity(giftsIntent);
				}
				break;

			case R.id.message_layout:
				// Fills logo and token from the merchant's published cards, so logo holds a value
				// when it is put into the extra below.
				getToken(merchant_id);

				Intent messagesIntent = new Intent(getActivity().getBaseContext(), Messages.class);
				messagesIntent.putExtra("card_id", "" + getShownIndex());
				messagesIntent.putExtra("m_id", "" + merchant_id);
				messagesIntent.putExtra("logo", "" + logo);

				startActivity(messagesIntent);

				break;

			case R.id.LinearLayout004:

				if (ConnConstants.isOnline(getActivity())) {
					final Activity activity = getActivity();
					final CheckUrl checkUrl = new CheckUrl();
					checkUrl.execute(ConnConstants.check_url);
					// the check is awaited off the UI thread and acted on on it afterwards
					new Thread(new Runnable() { public void run() {
					try {
						// Blocks this worker thread until the check finishes, so the later get on
						// the UI thread returns at once.
						checkUrl.get();
					} catch (Exception e) {
						// the block below asks again and shows the failure
					}
					activity.runOnUiThread(new Runnable() { public void run() {
					try {
						// Element 1 of the URL check's result holds the status code as text, and
						// only "200" opens the info screen. Any exception shows the same "500"
						// error text as a failed check.
						if (checkUrl.get().get(1).equals("200")) {
							getToken(merchant_id);

							Intent intent = new Intent(getActivity().getBaseContext(), Info.class);
							intent.putExtra("m_id", "" + merchant_id);
							intent.putExtra("m_logo", "" + logo);
							intent.putExtra("m_token", "" + token);
							startActivity(intent);
						} else {
							Log.i("URL_check", "BAD" + checkUrl.get().get(1).toString());

							Toast.makeText(getActivity(), new Function(getActivity()).getErrorText("500"), Toast.LENGTH_SHORT)
									.show();
						}
					} catch (Exception e) {
						Log.i("URL_check", "BAD" + e + ConnConstants.check_url);

						Toast.makeText(getActivity(), new Function(getActivity()).getErrorText("500"), Toast.LENGTH_SHORT)
								.show();
					}
					}});
					}}).start();

				} else {
					// When offline, the same "500" error text is shown without any request.
					Toast.makeText(getActivity(), new Function(getActivity()).getErrorText("500"), Toast.LENGTH_SHORT)
							.show();
				}

				break;

			case R.id.select_card:
				Intent intent = new Intent(getActivity().getBaseContext(), NfcRequest.class);
				// Filled with the bar_code_type value in the same way as the scan code in the
				// gifts case.
				String bar_code_type_s = null;

				intent.putExtra("card_number", "" + card_number);

				if (card_type.equals("4"))
					intent.putExtra("card_number_show", "" + card_number.substring(Constants.trim_length).replaceFirst("^0+(?!$)", ""));
				else
					intent.putExtra("card_number_show", "" + card_number);

				intent.putExtra("card_id", "" + getShownIndex());
				intent.putExtra("c_id", "" + c_id);
				intent.putExtra("m_id", "" + merchant_id);
				intent.putExtra("image", img);
				intent.putExtra("logo", img_logo);

				String bar_code_type_xml = new String(Base64.decode(bar_code_type, Base64.DEFAULT));

				if (bar_code_type_xml.length() != 0)
				{
					bar_code_type_s = bar_code_type_xml;
					XMLParser parser = new XMLParser();
					Document doc = parser.getDomElement(bar_code_type_xml);
					NodeList nl = doc.getElementsByTagName("ITEM");

					for (int i = 0; i < nl.getLength(); i++) {
						Element e = (Element) nl.item(i);
						// As with scan_bar_code, the last ITEM's value is kept.
						bar_code_type_s = parser.getValue(e, "bar_code_type");
					}
				} else {
					bar_code_type_s = "0";
				}

				intent.putExtra("bar_code_type", bar_code_type_s);

				startActivity(intent);

				break;
		}
	}

	/**
	 * Status "1" shows the activation message and hides all three action icons.
	 */
	protected void show_messages(String status) {
		if (status.equals("1")) {
			TextMsg.setVisibility(View.VISIBLE);
			Msg.setVisibility(View.VISIBLE);

			check_l.setVisibility(View.GONE);
			coupons_l.setVisibility(View.GONE);
			publications_l.setVisibility(View.GONE);

		} else {
			// Any other status hides the message and shows all three icons.
			TextMsg.setVisibility(View.GONE);
			Msg.setVisibility(View.GONE);

			check_l.setVisibility(View.VISIBLE);
			coupons_l.setVisibility(View.VISIBLE);
			publications_l.setVisibility(View.VISIBLE);
		}
	}

	protected void show_gift_icon(Integer count) {
		// The Integer is unboxed; zero hides the coupon row and any other count shows it.
		if (count != 0)
			coupons_l.setVisibility(View.VISIBLE);
		else
			coupons_l.setVisibility(View.GONE);
	}

	protected void show_ads_icon(Integer count) {
		// A nonzero count shows the publications row; zero hides it.
		if (count != 0)
			publications_l.setVisibility(View.VISIBLE);
		else {
			publications_l.setVisibility(View.GONE);
		}
	}

	public void getTitle(String id) {
		db = new DB(getActivity());
		db.open();
		// Only published rows of this card match, and only the first one is read.
		String selection = "CARD_ID = ? and PUBLICATION = 1";
		String[] selectionArgs = { id };
		Cursor c = null;
		c = db.getAllData("mycards", null, selection, selectionArgs, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				// Columns are read by position, so the order of columns in the table fixes which
				// value lands in each field. "".concat throws NullPointerException on a null
				// column.
				merchant_id = "".concat(c.getString(3));
				card_number = "".concat(c.getString(4));
				card_name = "".concat(c.getString(6));
				card_type = "".concat(c.getString(5));
				card_desc = "".concat(c.getString(7));
				card_discount = "".concat(c.getString(15));
				valid_till = "".concat(c.getString(17));
				card_status = "".concat(c.getString(18));
				bar_code_type = "".concat(c.getString(20));

				c_id = "".concat(c.getString(1));

				// Decoded with NO_PADDING; the resulting bytes are decoded into a bitmap in
				// onCreateView.
				img = Base64.decode("".concat(c.getString(8)), Base64.NO_PADDING);
				img_logo = Base64.decode("".concat(c.getString(12)), Base64.NO_PADDING);
			}
			c.close();
		} else {
			Log.d("LOG_TAG", "Cursor is null");
		}
		db.close();
	}

	public int checkGift(String id, String time) {
		int count = 0;

		db = new DB(getActivity());
		db.open();
		// A gift counts when it is current, belongs to this card and its window contains time
		// inclusively; for example from 100 and till 200 match time 150 and 200 but not 201.
		String selection = "ACTUAL=1 and CARD_ID = ? and RULE_VALID_FROM <= ? and RULE_VALID_TILL >= ?";
		String[] selectionArgs = { id, time, time };
		Cursor c = null;
		c = db.getAllData("mygifts", null, selection, selectionArgs, null, null, null);

		count = c.getCount();
		c.close();

		db.close();

		return count;
	}

	public int checkAds(String id) {
		int count = 0;

		db = new DB(getActivity());
		db.open();
		// Counts rows for this card whose CARD_STATUS is 1.
		String selection = "CARD_STATUS = 1 and CARD_ID = ?";
		String[] selectionArgs = { id };
		Cursor c = null;
		c = db.getAllData("mycards", null, selection, selectionArgs, null, null, null);

		count = c.getCount();
		c.close();

		db.close();

		return count;
	}

	private void getToken(String id) {
		int i = 0;

		db = new DB(getActivity());
		db.open();
		String selection = "MERCHANT_ID = ? and PUBLICATION = 1";
		String[] selectionArgs = { id };
		Cursor c = null;
		c = db.getAllData("mycards", null, selection, selectionArgs, null, null, null);

		if (c != null) {
			if (c.moveToFirst()) {
				// Walks every published card of the merchant; token and logo end with the last
				// row's values. With no rows they keep whatever they held before.
				do {
					token = c.getString(14);
					logo = "".concat(c.getString(12));

					i++;
				} while (c.moveToNext());
			}
			c.close();
		}
		db.close();
	}

	private String getMsgCount(String merchant_id) {
		db = new DB(getActivity());
		db.open();
		String selection = "MESSAGE != '' and NOTIF_ID is not null and MERCHANT_ID = ? and STATUS = 0";
		String[] selectionArgs = { merchant_id };
		Cursor c = db.getAllData("messages", null, selection, selectionArgs, null, null, null);
		String count = "";

		// A zero count becomes an empty string, so the unread badge shows nothing.
		if (c.getCount() != 0) {
			count = "" + c.getCount();
		}
		c.close();
		db.close();
		return count;
	}

	private String checkMsgCount(String merchant_id) {
		db = new DB(getActivity());
		db.open();
		String selection = "MESSAGE != '' and NOTIF_ID is not null and MERCHANT_ID = ?";
		String[] selectionArgs = { merchant_id };
		Cursor c = db.getAllData("messages", null, selection, selectionArgs, null, null, null);
		// Unlike getMsgCount, zero is shown as "0".
		String count = "" + c.getCount();
		c.close();

		db.close();
		return count;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes both counts each time the fragment resumes, so changes made while another
		// screen was in front are shown.
		MsgCount.setText(getMsgCount("" + merchant_id));
		MsgCountAll.setText(checkMsgCount("" + merchant_id));
	}

}
