/*
 * Shows the cards stored in the local database and lets the user synchronize them with the server.
 * onCreate opens the static db, fills the list through showCards and closes it again. onClick
 * reopens it; when both REG_STATUS flags read "1" it runs GetCards.Synchronize and refreshes the
 * list, otherwise it adds the "message_100" error text. Either way the collected GlobalVariables
 * errors are shown in a dialog and cleared, then the database is closed.
 */
package com.pelvorio;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.pelvorio.functions.Functions;
import com.pelvorio.functions.GetCards;
import com.pelvorio.functions.GlobalVariables;
import com.jaltenor.functions.Function;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Settings_main extends Activity implements View.OnClickListener {
	
	Button btnSave;
	GlobalVariables appVariables;
	private String TAG = "GetCard_main";
	String pda_number;
	String value, value1;
	String imsi_number, method_name;
	SharedPreferences sPref, sReg;
	TextView txtView, cnt, imsi;
	ListView lvSimple;

	static final String KEY_ITEM = "ITEM";
	static final String KEY_ITEM_C = "ITEM_C";
	
	
	
	/**
	 * Shared with showCards, which expects it to be open when called.
	 */
	public static DB db;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_main);

		appVariables = ((GlobalVariables) getApplicationContext());

		this.btnSave = (Button) this.findViewById(R.id.registration);
		
		db = new DB(this);
		db.open();
		showCards();
		db.close();
		
		this.btnSave.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Opened for every click and closed after the switch, so showCards in the branch below
		// reads an open database.
		db = new DB(this);
		db.open();
		switch (v.getId()) {

		case R.id.registration:
			sReg = getSharedPreferences("REG_STATUS", MODE_PRIVATE);
			String dev_reg = sReg.getString("DeviceRegister", "0");
			String usr_reg = sReg.getString("UserRegister", "0");
			// Both flags are set to "0" when Settings_auth_new_user starts, and only its
			// successful path sets UserRegister to "1".
			if (usr_reg.equals("1") && dev_reg.equals("1")) {
				GetCards gc = new GetCards(this);
				gc.Synchronize();
				showCards();
			} else {
				appVariables.setSystemErrors(new Function(this).getErrorText("message_100") + "");
			}

			// Shown in both branches, whatever errors were collected.
			new Functions(this).errorsDialogShow(appVariables
					.getSystemErrors());
			appVariables.clearSystemErrors();
			break;
		}
		db.close();
	}

	private void showCards(){

		// c1 counts all stored cards for the label, while c below lists only rows with PUBLICATION
		// = 1, so the count can exceed the number of list rows.
		Cursor c1 = db.getAllData("mycards", null);

		if (c1 != null) {

			txtView = (TextView) findViewById(R.id.textView1);
			cnt = (TextView) findViewById(R.id.CardCount);
			// For example 7 stored cards shows " 7.".
			cnt.setText(" " + c1.getCount() + ".");
			
			String selection = "PUBLICATION = 1";
			Cursor c = db.getAllData("mycards", null, selection,
					null, null, null, null);

			final String ATTRIBUTE_NAME = "text";
			final String ATTRIBUTE_NUMBER = "value";
			final String ATTRIBUTE_NAME_IMAGE = "image";
			final int positive = android.R.drawable.arrow_up_float;
			final int negative = android.R.drawable.arrow_down_float;

			// упаковываем данные в понятную для адаптера структуру
			ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>(
					c1.getCount());
			Map<String, Object> m;
			if (c.moveToFirst()) {
				do {
					m = new HashMap<String, Object>();
					
					// When column 5 is "4", column 4 loses its first Constants.trim_length
					// characters and then its leading zeros, keeping one digit: "000123" becomes
					// "123" and "000" becomes "0".
					if (c.getString(5).toString().equals("4")) {
						m.put(ATTRIBUTE_NUMBER, c.getString(4).toString()
								.substring(Constants.trim_length)
								.replaceFirst("^0+(?!$)", ""));
					} else {
						m.put(ATTRIBUTE_NUMBER, c.getString(4).toString());
					}

					// Column 6 holds the card name as Base64, decoded here with the platform's
					// default charset.
					m.put(ATTRIBUTE_NAME,
							new String(Base64.decode(c.getString(6),
									Base64.DEFAULT)));
					
					data.add(m);
				} while (c.moveToNext());
			}
			c1.close();
			c.close();

			// массив имен атрибутов, из которых будут читаться данные
			String[] from = { ATTRIBUTE_NUMBER, ATTRIBUTE_NAME };

			// массив ID View-компонентов, в которые будут вставлять данные

			int[] to = { R.id.tvText, R.id.tvValue };
			
			MySimpleAdapter sAdapter = new MySimpleAdapter(this, data,
					R.layout.card_item_settings, from, to);

			lvSimple = (ListView) findViewById(R.id.lvSimple);
			lvSimple.setAdapter(sAdapter);

		}


	
	}
	/**
	 * Binds text like SimpleAdapter, then paints every bound TextView dark gray.
	 */
	class MySimpleAdapter extends SimpleAdapter {
	    public MySimpleAdapter(Context context, List<? extends Map<String, ?>> data,
				 int resource, String[] from, int[] to) {
	        super(context, data, resource, from, to);
	    }
	    @Override
	    public void setViewText(TextView v, String text) {
	        super.setViewText(v, text);
	        v.setTextColor(Color.DKGRAY);
	    }
	}

}
