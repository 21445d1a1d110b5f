package com.pelvorio.functions;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.pelvorio.DB;
import com.pelvorio.R;
import com.jaltenor.GetInfo;
import com.jaltenor.functions.ConnConstants;
import com.jaltenor.functions.Function;
import com.jaltenor.functions.XMLParser;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.ExecutionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Downloads the user's cards and their campaigns and mirrors them into the mycards and mygifts
 * tables.
 */
public class GetCards{

	public static Context mCtx;
    GlobalVariables appVariables;
	public static DB db;
	private String TAG = "Device_registration";
    SharedPreferences sPref;

	//Cards node
    static final String KEY_ITEM = "ITEM";
    static final String KEY_ITEM_C = "ITEM_C";

    String imsi_number;
	String method_name;

	
	public GetCards(Context ctx){
		mCtx = ctx;
	}
	
	public void Synchronize(){
		appVariables = (GlobalVariables)mCtx.getApplicationContext();

		if (ConnConstants.isOnline(mCtx)) {
			new Function(mCtx).SSO_ID("2", 1);

		   	imsi_number = ConnConstants.imsi(mCtx);
		   	
			// The method name depends on whether an IMSI is available.
			if(imsi_number != null){
				method_name = "UserCards";
			} else {
				method_name = "PdaUserCards";
			}	
		   	
		   	db = new DB(mCtx);
		 	GetInfo task2 = new GetInfo(mCtx);
			task2.execute(method_name, null);
			
			
			try {
					// get() waits for the download to finish. Element 0 is the status code.
					if(task2.get().get(0).equals("200")){
						
						db.open();

						// Element 1 is a Base64 block holding a UTF-8 XML document with one ITEM
						// per card.
						byte[] data = Base64.decode(task2.get().get(1), Base64.DEFAULT);
						String text = null;
						try {
							text = new String(data, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}


						XMLParser parser = new XMLParser();
				        Document doc = parser.getDomElement(text); // getting DOM element
				        NodeList nl = doc.getElementsByTagName(KEY_ITEM);
				        
				        
						
						ContentValues newValues = new ContentValues();
					       // Задайте значения для обновления
								newValues.put("PUBLICATION", 0);	

								// Every card's PUBLICATION is set to 0 before the loop. Cards in
								// the response overwrite it with the received value, so cards
								// missing from the response keep 0. This update runs before
								// beginTransaction and is not rolled back with it.
								db.rawUpdate("mycards", newValues, "C_ID is not null", null);
								db.beginTransaction(); 
					
						ContentValues newValues_5 = new ContentValues();
					       // Задайте значения для обновления
					    		newValues_5.put("ACTUAL", 0);
								// All gifts are marked ACTUAL 0 inside the transaction. Existing
								// campaigns found in the response are set back to 1 below, so
								// stale ones stay at 0.
								db.rawUpdate("mygifts", newValues_5, null,null);
						
				        
				        for (int i = 0; i < nl.getLength(); i++) {
				       
				            Element e = (Element) nl.item(i);

				            String tmp_c_id = parser.getValue(e, "C_ID"); 
				            String tmp_card_id = parser.getValue(e, "CARD_ID"); 
				            String tmp_merchant_id = parser.getValue(e, "MERCHANT_ID");
				            String tmp_card_number = parser.getValue(e, "CARD_NUMBER");
				            String tmp_card_type = parser.getValue(e, "CARD_TYPE");
				            String tmp_card_name = parser.getValue(e, "CARD_NAME");
				            String tmp_card_description = parser.getValue(e, "CARD_DESCRIPTION");
				            String tmp_card_picture = parser.getValue(e, "CARD_PICTURE");
				            String tmp_card_pic_type = parser.getValue(e, "CARD_PIC_TYPE");
				            String tmp_merchant_name = parser.getValue(e, "MERCHANT_NAME");
				            String tmp_merchant_description = parser.getValue(e, "MERCHANT_DESCRIPTION");
				            String tmp_merchant_logo = parser.getValue(e, "MERCHANT_LOGO");
							String tmp_merchant_logo_pic_type = parser.getValue(e, "MERCHANT_LOGO_PIC_TYPE");
							String tmp_token = parser.getValue(e, "TOKEN");
							String tmp_card_discount = parser.getValue(e, "CARD_DISCOUNT");
							String tmp_merchant_token = parser.getValue(e, "MERCHANT_TOKEN");
							String tmp_valid_till = parser.getValue(e, "VALID_TILL");
							String tmp_card_status = parser.getValue(e, "CARD_STATUS");
							Integer tmp_is_selected = 0;
							String card_chk_rule = parser.getValue(e, "CARD_CHECK_RULE");
							String tmp_compagnes = parser.getValue(e, "COMPAGNES");
							String tmp_publication = parser.getValue(e, "PUBLICATION");
						
							//получаем все скидки
							XMLParser parser2 = new XMLParser();
							byte[] data2 = Base64.decode(tmp_compagnes, Base64.DEFAULT);
							// The nested COMPAGNES block is decoded with the platform default
							// charset, unlike the outer document, which is decoded as UTF-8.
							Document doc2 = parser2.getDomElement(new String(data2)); // getting DOM element
					        NodeList nl2 = doc2.getElementsByTagName(KEY_ITEM_C);
					        
				    		
					        for (int j = 0; j < nl2.getLength(); j++) {
						       
				                Element e2 = (Element) nl2.item(j);
				                String tmp_compagne_id = parser2.getValue(e2, "COMPAGNE_ID");
				                String tmp_compagne_name = parser2.getValue(e2, "COMPAGNE_NAME");
				                String tmp_card_id2 = parser2.getValue(e2, "CARD_ID");
				                String tmp_token2 = parser2.getValue(e2, "TOKEN");
					            String tmp_rule_type = parser2.getValue(e2, "RULE_TYPE");
					            String tmp_count_max = parser2.getValue(e2, "COUNT_MAX");
					            String tmp_rule_parameppppppter = parser2.getValue(e2, "RULE_PARAMETER");
					            String tmp_description = parser2.getValue(e2, "DESCRIPTION");
					            String tmp_rule_valid_from = parser2.getValue(e2, "RULE_VALID_FROM");
					            String tmp_rule_vaild_till = parser2.getValue(e2, "RULE_VALID_TILL");
					            String tmp_gift_image1 = parser2.getValue(e2, "GIFT_IMAGE1");
					            String tmp_gift_image2 = parser2.getValue(e2, "GIFT_IMAGE2");
					            String tmp_have_coupons = parser2.getValue(e2, "HAVE_COUPONS");
					            String tmp_have_points = parser2.getValue(e2, "HAVE_POINTS");
					            
					            // Missing GIFT_IMAGE2 and HAVE_COUPONS values are stored as "0".
					            if(tmp_gift_image2 == null){
					            	tmp_gift_image2 = "0";
					            }
					            if(tmp_have_coupons == null){
					            	tmp_have_coupons = "0";
					            }
					            
			                    String selection   = "COMPAGNE_ID = ?";
			                    String[] selectionArgs = new String[] {tmp_compagne_id};	 
			                    Cursor cursor_chk = db.getAllData("mygifts", null, selection, selectionArgs, null, null, null);
					            
			                    // Upsert keyed by COMPAGNE_ID. An insert failure is only logged,
			                    // so that campaign is skipped and the loop continues.
			                    if(cursor_chk.getCount() == 0){
			                    	try {
			                    	db.insert_table_3(tmp_compagne_id, tmp_compagne_name, tmp_card_id2, tmp_merchant_id, tmp_token2, tmp_rule_type, tmp_count_max, tmp_rule_parameppppppter, tmp_description, tmp_rule_valid_from, tmp_rule_vaild_till, tmp_gift_image1, tmp_gift_image2, tmp_have_coupons, tmp_have_points, 1, 1);
			                    	} catch  (Exception ex) {
			                    		Log.d("LOG_TAG", ex.getClass() + " error: " + ex.getMessage());
			                    	}
					            } else {
					            ContentValues newValues7 = new ContentValues();
							       // Задайте значения для обновления
					            	newValues7.put("COMPAGNE_NAME", tmp_compagne_name);
					            	newValues7.put("CARD_ID", tmp_card_id2);
					            	newValues7.put("TOKEN", tmp_token2);
					            	newValues7.put("MERCHANT_ID", tmp_merchant_id);
					            	newValues7.put("RULE_TYPE", tmp_rule_type);
					            	newValues7.put("COUNT_MAX", tmp_count_max);
					            	newValues7.put("RULE_PARAMETER", tmp_rule_parameppppppter);
					            	newValues7.put("DESCRIPTION", tmp_description);
					            	newValues7.put("RULE_VALID_FROM", tmp_rule_valid_from);
					            	newValues7.put("RULE_VALID_TILL", tmp_rule_vaild_till);
					            	newValues7.put("GIFT_IMAGE1", tmp_gift_image1);
					            	newValues7.put("GIFT_IMAGE2", tmp_gift_image2);
					            	newValues7.put("HAVE_COUPONS", tmp_have_coupons);
					            	newValues7.put("HAVE_POINTS", tmp_have_points);
									newValues7.put("SINCHRONIZED", 1);
								    newValues7.put("ACTUAL", 1);
									db.rawUpdate("mygifts", newValues7,  "COMPAGNE_ID = ?", new String[] {tmp_compagne_id});
					            }
					            cursor_chk.close();
					            }

                    	
			                    String selection2   = "C_ID = ?";
			                    String[] selectionArgs2 = new String[] {tmp_c_id};
			                    Cursor cursor_chk2 = db.getAllData("mycards", null, selection2, selectionArgs2, null, null, null);
	
				               // Upsert keyed by C_ID. The selection flag (tmp_is_selected, always
				               // 0) is written only on insert, so an existing card's selection
				               // survives a sync. Insert failures are only logged.
				               if(cursor_chk2.getCount() == 0){
				            	   try {
				            		   db.insert_table_1(tmp_c_id, tmp_card_id, tmp_merchant_id, tmp_card_number, tmp_card_type, tmp_card_name, tmp_card_description, tmp_card_picture, tmp_card_pic_type, tmp_merchant_name, tmp_merchant_description, 
		                        				   tmp_merchant_logo, tmp_merchant_logo_pic_type, tmp_token, tmp_card_discount, tmp_merchant_token, tmp_valid_till, tmp_card_status, tmp_is_selected, card_chk_rule, tmp_publication);
				            	   } catch (Exception ex) {
				            		   Log.d("LOG_TAG", ex.getClass() + " error: " + ex.getMessage());
				            	   }
				               } else {
					               ContentValues newValues1 = new ContentValues();
							       // Задайте значения для обновления
					            	newValues1.put("CARD_ID", tmp_card_id);
					            	newValues1.put("MERCHANT_ID", tmp_merchant_id);
					            	newValues1.put("CARD_NUMBER", tmp_card_number);
					            	newValues1.put("CARD_TYPE", tmp_card_type);
					            	newValues1.put("CARD_NAME", tmp_card_name);
					            	newValues1.put("CARD_DESCRIPTION", tmp_card_description);
					            	newValues1.put("CARD_PICTURE", tmp_card_picture);
					            	newValues1.put("CARD_PIC_TYPE", tmp_card_pic_type);
					            	newValues1.put("MERCHANT_NAME", tmp_merchant_name);
					            	newValues1.put("MERCHANT_DESCRIPTION", tmp_merchant_description);
					            	newValues1.put("MERCHANT_LOGO", tmp_merchant_logo);
					            	newValues1.put("MERCHANT_LOGO_PIC_TYPE", tmp_merchant_logo_pic_type);
					            	newValues1.put("TOKEN", tmp_token);
					            	newValues1.put("CARD_DISCOUNT", tmp_card_discount);
					            	newValues1.put("MERCHANT_TOKEN", tmp_merchant_token);
					            	newValues1.put("VALID_TILL", tmp_valid_till);
					            	newValues1.put("CARD_STATUS", tmp_card_status);
					            	newValues1.put("CARD_CHECK_RULE", card_chk_rule);
					            	newValues1.put("PUBLICATION", tmp_publication);
									db.rawUpdate("mycards", newValues1,  "C_ID = ?", new String[] {tmp_c_id});
				               }
				               cursor_chk2.close();
				               
				               

				       }
				        // Commits the gift and card changes together. The get_card flag and the
				        // boolean below are set only after this.
				        db.setTransactionSuccessful();
       					db.endTransaction();
				        Functions.saveData(mCtx, "DATA", "get_card", "1");   
				        
					    SharedPreferences.Editor editor0 = mCtx.getSharedPreferences("DATA",  Context.MODE_PRIVATE).edit();
					    editor0.putBoolean("111222333", true).commit();
	
					    appVariables.setSystemErrors(mCtx.getString(R.string.msg_synchroniose)+"");	    
					    
					    db.close();
					    Log.i(TAG, mCtx.getString(R.string.msg_synchroniose)+ "");
						} else {
						
						appVariables.setSystemErrors(new Function(mCtx).getErrorText(task2.get().get(0))+"");

						}
					
			}catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		} else {
			// Offline, no request is made and only the text for code "500" is shown.
			Toast.makeText(mCtx, new Function(mCtx).getErrorText("500"), Toast.LENGTH_SHORT).show();
	    }
	}

	
}
