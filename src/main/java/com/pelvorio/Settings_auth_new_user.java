/*
 * Collects a new user's username, names, e-mail and birthday, checks them with annotation rules
 * and submits them to a NewUserRegistration task. onCreate resets both REG_STATUS flags to "0",
 * prefills fields from the intent's "email_id" extra and from the JSON in
 * AbstractGetNameTask.GOOGLE_USER_DATA, then wires the save and date buttons. Pressing save runs
 * the Validator; its success callback wipes stored credentials and the local card and log tables
 * before calling UserRegistration. A worker thread waits for the task's result list: "200" marks
 * the user registered, stores the returned password, registers the device and finishes the
 * activity, while other codes gather error texts in GlobalVariables and show them in a dialog on
 * the UI thread.
 */
package com.pelvorio;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.mob.validator.Rule;
import com.mob.validator.Validator;
import com.mob.validator.annotation.Email;
import com.mob.validator.annotation.Regex;
import com.mob.validator.annotation.Required;
import com.mob.validator.annotation.TextRule;
import com.pelvorio.functions.DeviceRegistration;
import com.pelvorio.functions.Functions;
import com.pelvorio.functions.GlobalVariables;
import com.jaltenor.NewUserRegistration;
import com.jaltenor.functions.ConnConstants;
import com.jaltenor.functions.Function;
import com.jaltenor.functions.XMLParser;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Registered as its own click listener and validation listener, so button presses and validation
 * outcomes all arrive on this instance.
 */
public class Settings_auth_new_user extends Activity implements
		View.OnClickListener, Validator.ValidationListener {

	/**
	 * Seed for the date picker, first set to today by setCurrentDateOnView and then to each picked
	 * date; month is zero-based as Calendar.MONTH gives it.
	 */
	private int year;
	private int month;
	private int day;

	/**
	 * The order values sequence these rules among the others, user_name's rules taking 1 to 3.
	 */
	@Required(order = 4)
	private EditText firstname, lastname;
	@Required(order = 5)
	@Email(order = 6, message = "E-mail address is incorrect.")
	private EditText email;

	/**
	 * Only the shape is checked: "2000-01-01" passes, "2000-1-1" fails, and "2000-19-39" still
	 * passes because the pattern limits only the first digit of month and day.
	 */
	@Required(order = 7)
	@Regex(pattern = "^[0-9]{4}-[0-1][0-9]-[0-3][0-9]$", order = 8, message = "Inncorrect date. Example: 2000-01-01")
	private EditText birthday;
	
	

	EditText country, date;
	Spinner spinner;
	Button nDate, btnSave;

	/**
	 * Letters, digits, '@' and '.' only, at least 5 characters, so an e-mail copied in from the
	 * intent extra can pass as a username.
	 */
	@Required(order = 1)
	@Regex(pattern = "^[A-Za-z0-9@.]+$", order = 2, message = "Allow symbols are: A-Z a-z 0-9 @ .")
	@TextRule(order = 3, minLength = 5, message = "Enter at least 5 characters.")
	private EditText user_name;

	private String TAG = "Settings_auth_registration";

	/**
	 * Values taken from the intent and the Google JSON during onCreate.
	 */
	String textEmail, textFirstName, textLastName, textBirthday, textGender;

	GlobalVariables appVariables;

	Validator validator;
	SharedPreferences sPref, sReg;

	/**
	 * Element name searched for in the decoded error XML returned by a failed registration.
	 */
	static final String KEY_ITEM = "ERROR";
	/**
	 * Id passed to showDialog and matched in onCreateDialog.
	 */
	static final int DATE_DIALOG_ID = 999;

	public static DB db;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView adds content, hence this order.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_registration);
		

		// Settings_main synchronizes only when both flags read "1", so starting here blocks that
		// until this flow sets UserRegister to "1".
		Functions.saveData(this, "REG_STATUS", "UserRegister", "0");
		Functions.saveData(this, "REG_STATUS", "DeviceRegister", "0");
		
		// The cast requires the application object to be a GlobalVariables, which holds the shared
		// error messages.
		appVariables = (GlobalVariables) getApplicationContext();

		this.btnSave = (Button) this.findViewById(R.id.registration);
		this.nDate = (Button) this.findViewById(R.id.n_date);
		this.birthday = (EditText) this.findViewById(R.id.n_text_date);
		this.user_name = (EditText) this.findViewById(R.id.n_username);
		this.email = (EditText) this.findViewById(R.id.n_email);
		this.firstname = (EditText) this.findViewById(R.id.n_given_name);
		this.lastname = (EditText) this.findViewById(R.id.n_family_name);		

		// Each field watcher repaints its background from the text length, one color for empty and
		// another for filled; the four watchers below repeat this for their own fields.
		birthday.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.length() == 0) {
					birthday.setBackgroundColor(Color.parseColor("#f1caca"));
				} else {
					birthday.setBackgroundColor(Color.parseColor("#befbbe"));
				}

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		user_name.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.length() == 0) {
					user_name.setBackgroundColor(Color.parseColor("#f1caca"));
				} else {
					user_name.setBackgroundColor(Color.parseColor("#befbbe"));
				}
			}
		});

		email.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.length() == 0) {
					email.setBackgroundColor(Color.parseColor("#f1caca"));
				} else {
					email.setBackgroundColor(Color.parseColor("#befbbe"));
				}
			}
		});

		firstname.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.length() == 0) {
					firstname.setBackgroundColor(Color.parseColor("#f1caca"));
				} else {
					firstname.setBackgroundColor(Color.parseColor("#befbbe"));
				}
			}
		});

		lastname.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.length() == 0) {
					lastname.setBackgroundColor(Color.parseColor("#f1caca"));
				} else {
					lastname.setBackgroundColor(Color.parseColor("#befbbe"));
				}
			}
		});

		// Google Start
		Intent i = getIntent();
		// When present, the e-mail fills both the e-mail and the username fields.
		textEmail = i.getStringExtra("email_id");

		System.out.println(textEmail + "_email");

		if (textEmail != null) {
			this.email.setText(textEmail + "");
			this.user_name.setText(textEmail + "");

			this.email.setBackgroundColor(Color.parseColor("#befbbe"));
			this.user_name.setBackgroundColor(Color.parseColor("#befbbe"));
		}

		try {
			// Only keys present in the JSON overwrite a field; malformed JSON is caught below and
			// leaves the fields as they are, and birthday is copied unchecked until the Validator
			// runs.
			JSONObject jsonrootObject = new JSONObject(AbstractGetNameTask.GOOGLE_USER_DATA);
			if (jsonrootObject.has("given_name")) {
				textFirstName = jsonrootObject.getString("given_name");
				this.firstname.setText(textFirstName);
				this.firstname.setBackgroundColor(Color.parseColor("#befbbe"));
			}
			if (jsonrootObject.has("family_name")) {
				textLastName = jsonrootObject.getString("family_name");
				this.lastname.setText(textLastName);
				this.lastname.setBackgroundColor(Color.parseColor("#befbbe"));
			}
			if (jsonrootObject.has("birthday")) {
				textBirthday = jsonrootObject.getString("birthday");
				this.birthday.setText(textBirthday);
				this.birthday.setBackgroundColor(Color.parseColor("#befbbe"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Google End

		this.validator = new Validator(this);
		// The listener must be set before validate is first called from onClick.
		this.validator.setValidationListener(this);
		// Seeds year, month and day with today so the picker opens on the current date.
		setCurrentDateOnView();
		
		this.btnSave.setOnClickListener(this);
		this.nDate.setOnClickListener(this);
		
		Functions.saveData(this, "DATA", "pda_number", ConnConstants.PdaNumber(this));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.registration:
			// Outcome comes back through onValidationSucceeded or onValidationFailed.
			this.validator.validate();
			break;

		case R.id.n_date:
			// Managed dialog: onCreateDialog builds it the first time, and later calls reuse that
			// dialog.
			showDialog(DATE_DIALOG_ID);
			break;

		default:
			break;
		}

	}

	void loadData() {
		sPref = getSharedPreferences("DATA", MODE_PRIVATE);
		String savedText = sPref.getString("username", "");
		this.user_name.setText(savedText);

	}

	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onValidationSucceeded() {
		// Runs before the username is saved, since clearAuth blanks "username" too; reversing the
		// two lines would erase the new value.
		clearAuth();
		Functions.saveData(this, "DATA", "username", user_name.getText()
				.toString());
		
		this.UserRegistration(user_name.getText().toString(), firstname
				.getText().toString(), lastname.getText().toString(), birthday
				.getText().toString(), email.getText().toString());
	}

	@Override
	public void onValidationFailed(View failedView, Rule<?> failedRule) {
		// An EditText gets focus and an inline error; any other view's message goes to the shared
		// GlobalVariables errors.
		String message = failedRule.getFailureMessage();

		if (failedView instanceof EditText) {
			failedView.requestFocus();
			((EditText) failedView).setError(message);
		} else {
			appVariables.setSystemErrors(message + "");
		}

	}

	/**
	 * Offline, only a toast with the "500" error text is shown; online, the task runs and a worker
	 * thread reads its result list, where index 0 is the status code, index 1 Base64 error XML and
	 * index 4 the password.
	 */
	private void UserRegistration(String user_name, String first_name,
			String last_name, String b_date, String u_email) {

		if (ConnConstants.isOnline(this)) {
			final NewUserRegistration NUR = new NewUserRegistration(this);
			// Arguments go in the order username, first name, last name, birthday, e-mail.
			NUR.execute(user_name, first_name, last_name, b_date, u_email);
			final Settings_auth_new_user ctx = this;
			// the answer is awaited, and the device registered, off the UI thread
			new Thread(new Runnable() { public void run() {
			try {
				// NUR.get() blocks until the task finishes, which is why this runs on its own
				// thread rather than the UI thread.
				if (NUR.get().get(0).equals("200")) {
					
					appVariables.setSystemErrors(new Function(ctx).getErrorText("after_register") + "");
					
					Functions.saveData(ctx, "REG_STATUS", "UserRegister", "1");

					// Saved only after UserRegister is set to "1".
					Functions.saveData(ctx, "DATA", "password", NUR.get().get(4) + "");
					
					DeviceRegistration dr = new DeviceRegistration(ctx);
					// Runs on this worker thread, so device registration completes before finish
					// is posted.
					dr.Registration();
					runOnUiThread(new Runnable() { public void run() {
					finish();
					}});
				} else {
					// Codes other than "200" and "0" carry error XML in index 1; "0" yields only a
					// generic "System error".
					if (!NUR.get().get(0).equals("0")) {

						// The decoded bytes are read as UTF-8 text before XML parsing.
						byte[] data = Base64.decode(NUR.get().get(1),
								Base64.DEFAULT);
						String extendedString = null;
						try {
							extendedString = new String(data, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}

						// creating new XMLParser
						XMLParser parser = new XMLParser();
						// parsing the decoded error XML
						Document doc = parser.getDomElement(extendedString);
						NodeList nl = doc.getElementsByTagName(KEY_ITEM);

						String usernameError, passwordError, emailError, birthdayError, nameError, lastnameError, countryError;

						// Each ERROR element is checked for seven child tags, and every non-empty
						// value is passed to setSystemErrors.
						for (int i = 0; i < nl.getLength(); i++) {
							Element e = (Element) nl.item(i);
							usernameError = parser.getValue(e, "USERNAME");
							passwordError = parser.getValue(e, "PASSWORD");
							emailError = parser.getValue(e, "EMAIL");
							birthdayError = parser.getValue(e, "birthday");
							nameError = parser.getValue(e, "name");
							lastnameError = parser.getValue(e, "lastname");
							countryError = parser.getValue(e, "country");

							// An empty value means the server reported no error for that field.
							if (usernameError.length() != 0) {
								appVariables.setSystemErrors(usernameError + "");
								Log.i("tagVAL1", usernameError + "_val1");
							}
							;
							if (passwordError.length() != 0) {
								appVariables.setSystemErrors(passwordError + "");
								Log.i("tagVAL2", passwordError + "_val2");
							}
							;
							if (emailError.length() != 0) {
								appVariables.setSystemErrors(emailError + "");
								Log.i("tagVAL3", emailError + "_val3");
							}
							;
							if (birthdayError.length() != 0) {
								appVariables.setSystemErrors(birthdayError + "");
								Log.i("tagVAL4", birthdayError + "_val4");
							}
							;
							if (nameError.length() != 0) {
								appVariables.setSystemErrors(nameError + "");
								Log.i("tagVAL5", nameError + "_val5");
							}
							;
							if (lastnameError.length() != 0) {
								appVariables.setSystemErrors(lastnameError + "");
								Log.i("tagVAL6", lastnameError + "_val6");
							}
							;
							if (countryError.length() != 0) {
								appVariables.setSystemErrors(countryError + "");
								Log.i("tagVAL7", countryError + "_val7");
							}
							;
						}
					} else {
						appVariables.setSystemErrors("System error");
					}

					// Views may only be touched on the UI thread; errors are cleared after display
					// so the next attempt starts empty.
					runOnUiThread(new Runnable() { public void run() {
					new Functions(ctx).errorsDialogShow(appVariables
							.getSystemErrors());
					appVariables.clearSystemErrors();
					}});
				}
			} catch (InterruptedException e) {
				// An interrupted wait or a failed task only prints a stack trace, and no dialog
				// appears.
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
			}}).start();

		} else {
			Toast.makeText(this, new Function(this).getErrorText("500"), Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Blanks nine DATA keys and deletes the mycards and mylogs tables through a fresh DB that is
	 * opened, used and closed here, so no previous user's data remains before a new registration.
	 */
	public void clearAuth() {
		Functions.saveData(this, "DATA", "username", "");
		Functions.saveData(this, "DATA", "password", "");
		Functions.saveData(this, "DATA", "UserToken", "");
		Functions.saveData(this, "DATA", "MobToken", "");
		Functions.saveData(this, "DATA", "pda_number", "");
		Functions.saveData(this, "DATA", "get_card", "");
		Functions.saveData(this, "DATA", "given_name", "");
		Functions.saveData(this, "DATA", "family_name", "");
		Functions.saveData(this, "DATA", "birthday", "");
		
		db = new DB(this);
		db.open();
		db.delete("mycards");
		db.delete("mylogs");
		db.close();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only DATE_DIALOG_ID produces a dialog; any other id returns null.
		switch (id) {
		case DATE_DIALOG_ID:
			// set date picker as current date
			return new DatePickerDialog(this, datePickerListener, year, month,
					day);
		}
		return null;
	}

	private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int selectedYear,
				int selectedMonth, int selectedDay) {
			year = selectedYear;
			month = selectedMonth;
			day = selectedDay;

			// Builds an unpadded date, for example year 2000, month 0, day 5 gives "2000-1-5";
			// parsing and reformatting with yyyy-MM-dd yields "2000-01-05", which satisfies the
			// birthday pattern.
			String dtStart = year + "-" + (month + 1) + "-" + day;
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			String dateString = "";
			try {
				Date date = format.parse(dtStart);
				dateString = format.format(date);
			} catch (ParseException e) {
				// On a parse failure dateString stays empty and the field is cleared.
				e.printStackTrace();
			}

			birthday.setText(dateString);
			birthday.setBackgroundColor(Color.parseColor("#befbbe"));
		}
	};

	public void setCurrentDateOnView() {
		Calendar c = Calendar.getInstance();
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH);
		day = c.get(Calendar.DAY_OF_MONTH);
	}

}
