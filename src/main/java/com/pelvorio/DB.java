/*
 * Wraps one SQLite database file with four tables: cards with their merchant data, action logs
 * with coordinates, gift campaign rules, and merchant messages. A caller constructs it with a
 * Context, calls open() or open_read() to create the private helper and get the database handle,
 * then uses the generic query, update and delete methods or the per-table insert methods, and
 * finally close(). The helper creates all four tables in a new file and adds the messages table
 * when it upgrades a version 1 file. The transaction methods pass straight to the handle, so a
 * commit needs beginTransaction, setTransactionSuccessful and endTransaction in that order.
 */
package com.pelvorio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DB {
 
  /**
   * Name of the database file the helper opens or creates; a different name opens a separate,
   * empty database.
   */
  private static final String DB_NAME = "myDB.db";
  /**
   * Card table. SELECT * returns its columns in this declared order, so getAllLabels reads
   * CARD_NUMBER at index 4, and DB_functions reads MERCHANT_ID at 3 and MERCHANT_LOGO at 12 (0
   * _id, 1 C_ID, 2 CARD_ID, 3 MERCHANT_ID, 4 CARD_NUMBER, ... 12 MERCHANT_LOGO); adding or
   * reordering columns here shifts those indexes.
   */
  private static final String DB_CREATE =
    "create table mycards  (" + 
      "_id integer primary key autoincrement," + 
      "C_ID integer," + 
      "CARD_ID integer," + 
      "MERCHANT_ID integer," + 
      "CARD_NUMBER text," + 
      "CARD_TYPE integer," + 
      "CARD_NAME text," + 
      "CARD_DESCRIPTION text," + 
      "CARD_PICTURE blob," + 
      "CARD_PIC_TYPE text," + 
      "MERCHANT_NAME text," + 
      "MERCHANT_DESCRIPTION text," + 
      "MERCHANT_LOGO blob," + 
      "MERCHANT_LOGO_PIC_TYPE text," + 
      "TOKEN text," + 
      "CARD_DISCOUNT integer," + 
      "MERCHANT_TOKEN text," + 
      "VALID_TILL text," + 
      "CARD_STATUS integer," + 
      "USED_TIMES integer," + 
      "CARD_CHECK_RULE text," +
      "PUBLICATION integer);";
  
  private static final String DB_CREATE_2 =
      "create table mylogs  (" + 
        "_id integer primary key autoincrement," + 
        "POS_NAME text," + 
        "action_id integer," + 
        "latitude text," + 
        "longitude text," + 
        "CARD_NAME text," + 
        "DATE text);";
  
  /**
   * insert_table_3 never puts GET_REWARD, so rows it inserts hold null in that column.
   */
  private static final String DB_CREATE_3 =
      "create table mygifts  (" + 
        "_id integer primary key autoincrement," + 
        "COMPAGNE_ID integer," + 
        "COMPAGNE_NAME text," + 
        "CARD_ID integer," + 
        "MERCHANT_ID integer," + 
        "TOKEN text," + 
        "RULE_TYPE integer," + 
        "COUNT_MAX integer," + 
        "RULE_PARAMETER text," +
        "DESCRIPTION text," +
        "RULE_VALID_FROM integer," +
        "RULE_VALID_TILL integer," +
        "GIFT_IMAGE1 blob," +
        "GIFT_IMAGE2 blob," +
        "HAVE_COUPONS integer," +
        "HAVE_POINTS integer," +
        "SINCHRONIZED integer," +
        "ACTUAL integer," +
        "GET_REWARD integer);";
  
  /**
   * onUpgrade creates this table in a version 1 file; DB_functions sets its STATUS to 1 in
   * updateMsg and deletes rows by _id or MERCHANT_ID.
   */
  private static final String DB_CREATE_4 =
      "create table messages  (" + 
        "_id integer primary key autoincrement," + 
        "MSG_TYPE text," + 
        "MERCHANT_ID integer," +
        "MERCHANT text," + 
        "TOKEN text," +
        "LOGO text," +
        "LOGO2 text," +
        "TIME text," +
        "MESSAGE text," +
        "NOTIF_ID integer," +
        "STATUS integer);";
 
  /**
   * Schema version handed to the helper; a higher number makes the helper call onUpgrade, which
   * only runs SQL for the step from 1 to 2.
   */
  private static final int DB_VERSION =2;
 
  public static final String DB_TABLE = "mycards";
  public static final String DB_TABLE_2 = "mylogs";
  public static final String DB_TABLE_3 = "mygifts";
  public static final String DB_TABLE_4 = "messages";
 
  private final Context mCtx;
  /**
   * Both stay null until open() or open_read(); the helper doubles as the opened flag, so a second
   * open call returns without touching the handle.
   */
  private DBHelper mDBHelper;
  private SQLiteDatabase mDB;

  public DB(Context ctx) {
    mCtx = ctx;
  }
 
  // открыть подключение
  public void open() {
	  if (mDBHelper==null){
    // Getting the database here is what creates the file through onCreate, or upgrades it through
    // onUpgrade, on first use.
    mDBHelper = new DBHelper(mCtx, DB_NAME, null, DB_VERSION);
    mDB = mDBHelper.getWritableDatabase();
	  }
  }
  
  // открыть подключение
  public void open_read() {
	  if (mDBHelper==null){
    // getReadableDatabase normally returns the same writable handle and only falls back to
    // read-only when the database cannot be opened for writing.
    mDBHelper = new DBHelper(mCtx, DB_NAME, null, DB_VERSION);
    mDB = mDBHelper.getReadableDatabase();
	  }
  }
 
  // закрыть подключение
  public void close() {
    // Does nothing if neither open method ran.
    if (mDBHelper!=null) mDBHelper.close();
  }
 
  // получить все данные из таблицы 
  public Cursor getAllData(String table, String order) {
    // Needs open() or open_read() first, since mDB is null until then. Null columns returns every
    // column in table order; order is an ORDER BY fragment such as "CARD_NAME ASC", or null.
    return mDB.query(table, null, null, null, null, null, order);
  }
  
  // получить данные из таблицы по условию
  public Cursor getAllData(String table, String[] columns, String selection, String[] selectionArgs, String group_by, String having, String order) {
    // Each ? in selection is filled from selectionArgs in turn, e.g. "TOKEN = ? and PUBLICATION =
    // 1" with one argument.
    return mDB.query(table, columns, selection, selectionArgs, group_by, having, order);

  }
  

  // обновим данные в  таблице
  public int rawUpdate(String table, ContentValues values, String selection, String[] selectionArgs) {	
		// Returns the number of rows changed, 0 when nothing matched.
		return mDB.update(table, values, selection, selectionArgs);
	}

  // получить данные с помощью запроса
  public Cursor rawQuery(String required_query) {
    // No arguments are bound, so every value must already be written into the SQL text.
    return mDB.rawQuery(required_query, null);
  }
  
  // открываем транзакцию для вставки строк
  public void beginTransaction(){
	    // Skipped without error before open(), unlike the query methods.
	    if (mDBHelper!=null) mDB.beginTransaction();  
  }
  
  // отмечаем транзакцию как успешную
  public void setTransactionSuccessful(){
	    if (mDBHelper!=null) mDB.setTransactionSuccessful();
  }
  
  // закрываем транзакцию для вставки строк
  public void endTransaction(){
	    // Commits only if setTransactionSuccessful ran after beginTransaction; otherwise the
	    // changes are rolled back.
	    if (mDBHelper!=null) mDB.endTransaction();  
  }

  // удалить записи
  public void delete(String table) {
	    Log.d("LOG_TAG", "Delete all from table " + table);
	    // A null where clause removes every row of the table.
	    mDB.delete(table, null, null);
  }
  
  // удалить запись
  public void delete(String table, String whereClause, String[] whereArgs) {
	    Log.d("LOG_TAG", "Delete from table " + table +" where _id="+whereClause);
	    mDB.delete(table, whereClause, whereArgs);
}

  // добавить запись в DB_TABLE
  public void insert_table_1(String C_ID, String CARD_ID, String MERCHANT_ID, String CARD_NUMBER,
		  						String CARD_TYPE, String CARD_NAME, String CARD_DESCRIPTION, String CARD_PICTURE,
		  						 String CARD_PIC_TYPE, String MERCHANT_NAME, String MERCHANT_DESCRIPTION, 
		  						 String MERCHANT_LOGO, String MERCHANT_LOGO_PIC_TYPE,
		  						 String TOKEN, String CARD_DISCOUNT, String MERCHANT_TOKEN,
		  						 String VALID_TILL, String CARD_STATUS, Integer USED_TIMES, String CARD_CHECK_RULE, String PUBLICATION	) {
    // Most values arrive as strings and are put as given; in columns declared integer SQLite
    // stores numeric text such as "5" as the number 5, while other text stays text.
    ContentValues cv = new ContentValues();
    cv.put("C_ID", C_ID);
    cv.put("CARD_ID", CARD_ID);
    cv.put("MERCHANT_ID", MERCHANT_ID);
    cv.put("CARD_NUMBER", CARD_NUMBER);
    cv.put("CARD_TYPE", CARD_TYPE);
    cv.put("CARD_NAME", CARD_NAME);
    cv.put("CARD_DESCRIPTION", CARD_DESCRIPTION);
    cv.put("CARD_PICTURE", CARD_PICTURE);
    cv.put("CARD_PIC_TYPE", CARD_PIC_TYPE);
    cv.put("MERCHANT_NAME", MERCHANT_NAME);
    cv.put("MERCHANT_DESCRIPTION", MERCHANT_DESCRIPTION);
    // Readers Base64-decode MERCHANT_LOGO, so it is expected here as Base64 text.
    cv.put("MERCHANT_LOGO", MERCHANT_LOGO);
    cv.put("MERCHANT_LOGO_PIC_TYPE", MERCHANT_LOGO_PIC_TYPE);
    cv.put("TOKEN", TOKEN);
    cv.put("CARD_DISCOUNT", CARD_DISCOUNT);
    cv.put("MERCHANT_TOKEN", MERCHANT_TOKEN);
    cv.put("VALID_TILL", VALID_TILL);
    cv.put("CARD_STATUS", CARD_STATUS);
    cv.put("USED_TIMES", USED_TIMES);
    cv.put("CARD_CHECK_RULE", CARD_CHECK_RULE);
    cv.put("PUBLICATION", PUBLICATION);
    
    mDB.insert(DB_TABLE, null, cv);
  }
  
  // добавить запись в DB_TABLE_2
  public void insert_table_2(String POS_NAME, String action_id, String latitude, String longitude, String CARD_NAME, String DATE) {
    ContentValues cv = new ContentValues();
    cv.put("POS_NAME", POS_NAME);
    cv.put("action_id", action_id);
    cv.put("latitude", latitude);
    cv.put("longitude", longitude);
    cv.put("CARD_NAME", CARD_NAME);
    cv.put("DATE", DATE);
    
    mDB.insert(DB_TABLE_2, null, cv);
  }
  
  // добавить запись в DB_TABLE_3
  public void insert_table_3(String COMPAGNE_ID, String COMPAGNE_NAME, String CARD_ID, String MERCHANT_ID, String TOKEN, String RULE_TYPE, String COUNT_MAX, 
		  									String RULE_PARAMETER, String DESCRIPTION, String RULE_VALID_FROM, String RULE_VALID_TILL, String GIFT_IMAGE1, 
		  									String GIFT_IMAGE2, String HAVE_COUPONS, String HAVE_POINTS, Integer SINCHRONIZED, Integer ACTUAL) {
	    ContentValues cv = new ContentValues();
	    cv.put("COMPAGNE_ID", COMPAGNE_ID);
	    cv.put("COMPAGNE_NAME", COMPAGNE_NAME);
	    cv.put("CARD_ID", CARD_ID);
	    cv.put("MERCHANT_ID", MERCHANT_ID);
	    cv.put("TOKEN", TOKEN);
	    cv.put("RULE_TYPE", RULE_TYPE);
	    cv.put("COUNT_MAX", COUNT_MAX);
	    cv.put("RULE_PARAMETER", RULE_PARAMETER);
	    cv.put("DESCRIPTION", DESCRIPTION);
	    cv.put("RULE_VALID_FROM", RULE_VALID_FROM);
	    cv.put("RULE_VALID_TILL", RULE_VALID_TILL);
	    cv.put("GIFT_IMAGE1", GIFT_IMAGE1);
	    cv.put("GIFT_IMAGE2", GIFT_IMAGE2);
	    cv.put("HAVE_COUPONS", HAVE_COUPONS);
	    cv.put("HAVE_POINTS", HAVE_POINTS);
	    cv.put("SINCHRONIZED", SINCHRONIZED);
	    // SINCHRONIZED and ACTUAL arrive as Integer and are stored as numbers directly.
	    cv.put("ACTUAL", ACTUAL);
	 
	    mDB.insert(DB_TABLE_3, null, cv);
	  }
  
  //  добавить запись в  DB_TABLE_4
  public void insert_table_4(String MSG_TYPE, String MERCHANT_ID, String MERCHANT, String TOKEN, String LOGO, String LOGO2, String TIME, String MESSAGE, String NOTIF_ID, String STATUS) {
    ContentValues cv = new ContentValues();
    cv.put("MSG_TYPE", MSG_TYPE);
    cv.put("MERCHANT_ID", MERCHANT_ID);
    cv.put("MERCHANT", MERCHANT);
    cv.put("TOKEN", TOKEN);
    cv.put("LOGO", LOGO);
    cv.put("LOGO2", LOGO2);
    cv.put("TIME", TIME);
    cv.put("MESSAGE", MESSAGE);
    cv.put("NOTIF_ID", NOTIF_ID);
    cv.put("STATUS", STATUS);
    
    mDB.insert(DB_TABLE_4, null, cv);
  }
  
  // получить декодированные номера карт из DB_TABLE
  public List<String> getAllLabels(){
      List<String> labels = new ArrayList<String>();
      
      // Sorts by card name, and by merchant name among equal card names.
      String selectQuery = "SELECT  * FROM " + DB_TABLE + " ORDER BY CARD_NAME ASC, MERCHANT_NAME ASC";
      Cursor cursor = mDB.rawQuery(selectQuery, null);
      
      // An empty table makes moveToFirst false, so an empty list is returned.
      if (cursor.moveToFirst()) {
          do {
        	  // Index 4 is CARD_NUMBER, stored as Base64 text; the decoded bytes become a String
        	  // in the platform default charset. Text that is not valid Base64 makes decode throw
        	  // IllegalArgumentException.
        	  byte[] decodedBytes = Base64.decode(cursor.getString(4), Base64.NO_PADDING);
	    	  String title = new String(decodedBytes);
              labels.add(title);
          } while (cursor.moveToNext());
      }
      cursor.close();
      
      return labels;
  }
 
  /**
   * Inner class, so it reads the outer class's schema constants directly.
   */
  private class DBHelper extends SQLiteOpenHelper {
 
    public DBHelper(Context context, String name,
        SQLiteDatabase.CursorFactory factory, int version) {
      // Always passes DB_VERSION and ignores the version argument.
      super(context, name, factory, DB_VERSION);
    }
 
    // создаем таблицы
    @Override
    public void onCreate(SQLiteDatabase db) {
    	
      // Runs only when the file does not yet exist and builds all four tables at the current
      // version, so onUpgrade is not called for a new file.
      db.execSQL(DB_CREATE);
      db.execSQL(DB_CREATE_2);
      db.execSQL(DB_CREATE_3);
      db.execSQL(DB_CREATE_4);
    }
 
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	Log.d("DB_TAG", "--- onUpgrade database ---");
    	 // Only a step from version 1 straight to 2 runs SQL: it adds the messages table to the
    	 // existing file and leaves the other tables and their rows as they are.
    	 if (oldVersion==1){
		    	if (newVersion==2){
		    		db.execSQL(DB_CREATE_4);
		    		Log.d("DB_TAG", "--- Created "+DB_TABLE_4+" table ---");
		    	}
    	}
    }
  }
}
