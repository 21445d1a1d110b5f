/*
 * Opens a fresh DB for each call, runs one query, update or delete, and closes it again. Two
 * methods pick a published card row and copy its merchant id and Base64-decoded logo into the
 * application's GlobalVariables; the other three mark or delete rows in the messages table. The
 * context and DB fields are static, so all instances share them, and the last constructor call
 * decides the context every instance uses.
 */
package com.pelvorio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Base64;
import android.util.Log;

import com.pelvorio.functions.GlobalVariables;

public class DB_functions {

	public static Context mCtx;
    public static DB db;
    GlobalVariables appVariables;
    
	public DB_functions (Context ctx) {
	    mCtx = ctx;
	  }
	
	public void getMerchantData() {
    	//получаем данные мерчанта (только первая запись)
		appVariables = ((GlobalVariables)mCtx.getApplicationContext());
        db = new DB(mCtx);
        db.open();
        String selection = "PUBLICATION = 1";
        String merchant_id="";
        byte[] merchant_logo_image=null;
    	// PUBLICATION = 1 keeps published cards, and sorting by USED_TIMES descending puts the
    	// most used one first; column 3 is MERCHANT_ID and 12 is MERCHANT_LOGO.
    	Cursor c1 = db.getAllData(DB.DB_TABLE, null, selection, null, null, null, "USED_TIMES desc");
        
        if (c1 != null) {
            // If no row matches, GlobalVariables keeps its earlier merchant values.
            if (c1.moveToFirst()) {
                	merchant_id = c1.getString(3);
                	merchant_logo_image = Base64.decode(c1.getString(12), Base64.NO_PADDING);
                	appVariables.setMerchantId(merchant_id);
                	appVariables.setMerchantImage(merchant_logo_image);
            }
            c1.close();
        }
        db.close();
    }
	
	public void getMerchantDataByRefferer(String incomingUserReferrer) {
    	//получаем данные мерчанта (только первая запись)
		appVariables = ((GlobalVariables)mCtx.getApplicationContext());
        db = new DB(mCtx);
        db.open();
        String selection = "TOKEN = ? and PUBLICATION = 1";
        String [] requiredValues = {incomingUserReferrer};
        String merchant_id="";
        byte[] merchant_logo_image=null;
    	// No order is given, so if several published cards share the token, the one read first is
    	// not defined.
    	Cursor c1 = db.getAllData(DB.DB_TABLE, null, selection, requiredValues, null, null, null);
        
        if (c1 != null) {
            if (c1.moveToFirst()) {
                	merchant_id = c1.getString(3);
                	merchant_logo_image = Base64.decode(c1.getString(12), Base64.NO_PADDING);
                	appVariables.setMerchantId(merchant_id);
                	appVariables.setMerchantImage(merchant_logo_image);
            }
            c1.close();
        }
        db.close();
    }
	
	public void updateMsg(String m_id){
		 db = new DB(mCtx);
		 db.open();
		 ContentValues cv = new ContentValues();
		 cv.put("STATUS", "1");
		 // Marks every message of that merchant with STATUS 1, not just one row.
		 db.rawUpdate("messages", cv, "MERCHANT_ID = ?", new String[]{m_id});
		 Log.d("UPDATE_MSG", m_id+" data");
		 db.close();
	}
	
	public void deleteMsg(String _id){
		 db = new DB(mCtx);
		 db.open();
		 String selection = "_id = ?";
		 String [] requiredValues = {_id};
		 // Deletes a single message by its row id, while deleteAllMsg deletes all messages of one
		 // merchant.
		 db.delete("messages", selection, requiredValues);  
		 db.close();
	}
	
	public void deleteAllMsg(String m_id){
		 db = new DB(mCtx);
		 db.open();
		 String selection = "MERCHANT_ID = ?";
		 String [] requiredValues = {m_id};
		 db.delete("messages", selection, requiredValues);
		 db.close();
	}
	
}
