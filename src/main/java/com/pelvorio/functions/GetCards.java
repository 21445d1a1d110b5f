/*
 * Fetches the user's cards and their campaigns and mirrors them into mycards and mygifts rows.
 * When online, Synchronize picks a method name from whether an IMSI is available and runs GetInfo.
 * On status "200" it decodes item 1 from base64 into XML, where each ITEM is a card whose
 * COMPAGNES field holds more base64 XML with one ITEM_C per campaign. Before the loop, every
 * card's PUBLICATION and every gift's ACTUAL is set to 0. Each campaign, then its card, is
 * inserted or updated by its id, so only rows present in the reply get fresh values. Success sets
 * DATA flags; other statuses and offline use report error texts.
 */
package com.pelvorio.functions;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.pelvorio.Constants;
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

public class GetCards{

	/**
	 * Static and shared by all instances; each constructor call overwrites it.
	 */
	public static Context mCtx;
    GlobalVariables appVariables;
	public static DB db;
	private String TAG = "Device_registration";
    SharedPreferences sPref;

	//Cards node
    static final String KEY_ITEM = "ITEM";
    /**
     * Tag of one campaign inside a card's decoded COMPAGNES XML.
     */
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
		   	
			// A null IMSI selects PdaUserCards; otherwise UserCards is requested.
			if(imsi_number != null){
				method_name = "UserCards";
			} else {
				method_name = "PdaUserCards";
			}	
		   	
		   	db = new DB(mCtx);
		 	GetInfo cardsTask = new GetInfo(mCtx);
			cardsTask.execute(method_name, null);
			
			
			try {
					if(cardsTask.get().get(0).equals("200")){
						
						db.open();

						// Base64.decode throws IllegalArgumentException on malformed input, which
						// the catches below do not handle. UTF-8 is supported on every Java
						// platform, so text is set here.
						byte[] data = Base64.decode(cardsTask.get().get(1), Base64.DEFAULT);
						String text = null;
						try {
							text = new String(data, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}


						XMLParser parser = new XMLParser();
				        Document doc = parser.getDomElement(text); // getting DOM element
				        NodeList nl = doc.getElementsByTagName(KEY_ITEM);
				        
				        
						
						// Cards in the reply get their PUBLICATION back from the XML below, so a
						// card missing from the reply keeps 0.
						ContentValues newValues = new ContentValues();
					       // Задайте значения для обновления
								newValues.put("PUBLICATION", 0);	

								db.rawUpdate("mycards", newValues, "C_ID is not null", null);
								db.beginTransaction(); 
					
						ContentValues giftResetValues = new ContentValues();
					       // Задайте значения для обновления
					    		giftResetValues.put("ACTUAL", 0);
								// Gifts seen in the reply are set back to ACTUAL 1 below, leaving
								// 0 on those that are gone.
								db.rawUpdate("mygifts", giftResetValues, null,null);
						
				        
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
							// A newly inserted card starts unselected. The update branch below has
							// no selection column, so an existing card keeps its selection.
							Integer tmp_is_selected = 0;
							String card_chk_rule = parser.getValue(e, "CARD_CHECK_RULE");
							String tmp_compagnes = parser.getValue(e, "COMPAGNES");
							String tmp_publication = parser.getValue(e, "PUBLICATION");
						
							//получаем все скидки
							XMLParser parser2 = new XMLParser();
							// The campaign XML is decoded with the platform default charset,
							// unlike the outer payload, which is read as UTF-8.
							byte[] data2 = Base64.decode(tmp_compagnes, Base64.DEFAULT);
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
					            String tmp_rule_parameter = parser2.getValue(e2, "RULE_PARAMETER");
					            String tmp_description = parser2.getValue(e2, "DESCRIPTION");
					            String tmp_rule_valid_from = parser2.getValue(e2, "RULE_VALID_FROM");
					            String tmp_rule_vaild_till = parser2.getValue(e2, "RULE_VALID_TILL");
					            String tmp_gift_image1 = parser2.getValue(e2, "GIFT_IMAGE1");
					            String tmp_gift_image2 = parser2.getValue(e2, "GIFT_IMAGE2");
					            String tmp_have_coupons = parser2.getValue(e2, "HAVE_COUPONS");
					            String tmp_have_points = parser2.getValue(e2, "HAVE_POINTS");
					            
					            // A null from getValue for these two fields is stored as "0" in
					            // both the insert and the update.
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
			                    	db.insert_table_3(tmp_compagne_id, tmp_compagne_name, tmp_card_id2, tmp_merchant_id, tmp_token2, tmp_rule_type, tmp_count_max, tmp_rule_parameter, tmp_description, tmp_rule_valid_from, tmp_rule_vaild_till, tmp_gift_image1, tmp_gift_image2, tmp_have_coupons, tmp_have_points, 1, 1);
			                    	} catch  (Exception ex) {
			                    		Log.d("LOG_TAG", ex.getClass() + " error: " + ex.getMessage());
			                    	}
					            } else {
					            ContentValues giftValues = new ContentValues();
							       // Задайте значения для обновления
					            	giftValues.put("COMPAGNE_NAME", tmp_compagne_name);
					            	giftValues.put("CARD_ID", tmp_card_id2);
					            	giftValues.put("TOKEN", tmp_token2);
					            	// The merchant comes from the enclosing card, not from the
					            	// campaign node.
					            	giftValues.put("MERCHANT_ID", tmp_merchant_id);
					            	giftValues.put("RULE_TYPE", tmp_rule_type);
					            	giftValues.put("COUNT_MAX", tmp_count_max);
					            	giftValues.put("RULE_PARAMETER", tmp_rule_parameter);
					            	giftValues.put("DESCRIPTION", tmp_description);
					            	giftValues.put("RULE_VALID_FROM", tmp_rule_valid_from);
					            	giftValues.put("RULE_VALID_TILL", tmp_rule_vaild_till);
					            	giftValues.put("GIFT_IMAGE1", tmp_gift_image1);
					            	giftValues.put("GIFT_IMAGE2", tmp_gift_image2);
					            	giftValues.put("HAVE_COUPONS", tmp_have_coupons);
					            	giftValues.put("HAVE_POINTS", tmp_have_points);
									// Marks the gift synchronized and current again, undoing the
									// ACTUAL reset made before the loop.
									giftValues.put("SINCHRONIZED", 1);
								    giftValues.put("ACTUAL", 1);
									db.rawUpdate("mygifts", giftValues,  "COMPAGNE_ID = ?", new String[] {tmp_compagne_id});
					            }
					            cursor_chk.close();
					            }

                    	
			                    // The card is matched by C_ID after its campaigns are written; an
			                    // insert failure is only logged, as with gifts.
			                    String selection2   = "C_ID = ?";
			                    String[] selectionArgs2 = new String[] {tmp_c_id};
			                    Cursor cursor_chk2 = db.getAllData("mycards", null, selection2, selectionArgs2, null, null, null);
	
				               if(cursor_chk2.getCount() == 0){
				            	   try {
				            		   db.insert_table_1(tmp_c_id, tmp_card_id, tmp_merchant_id, tmp_card_number, tmp_card_type, tmp_card_name, tmp_card_description, tmp_card_picture, tmp_card_pic_type, tmp_merchant_name, tmp_merchant_description, 
		                        				   tmp_merchant_logo, tmp_merchant_logo_pic_type, tmp_token, tmp_card_discount, tmp_merchant_token, tmp_valid_till, tmp_card_status, tmp_is_selected, card_chk_rule, tmp_publication);
				            	   } catch (Exception ex) {
				            		   Log.d("LOG_TAG", ex.getClass() + " error: " + ex.getMessage());
				            	   }
				               } else {
					               ContentValues cardValues = new ContentValues();
							       // Задайте значения для обновления
					            	cardValues.put("CARD_ID", tmp_card_id);
					            	cardValues.put("MERCHANT_ID", tmp_merchant_id);
					            	cardValues.put("CARD_NUMBER", tmp_card_number);
					            	cardValues.put("CARD_TYPE", tmp_card_type);
					            	cardValues.put("CARD_NAME", tmp_card_name);
					            	cardValues.put("CARD_DESCRIPTION", tmp_card_description);
					            	cardValues.put("CARD_PICTURE", tmp_card_picture);
					            	cardValues.put("CARD_PIC_TYPE", tmp_card_pic_type);
					            	cardValues.put("MERCHANT_NAME", tmp_merchant_name);
					            	cardValues.put("MERCHANT_DESCRIPTION", tmp_merchant_description);
					            	cardValues.put("MERCHANT_LOGO", tmp_merchant_logo);
					            	cardValues.put("MERCHANT_LOGO_PIC_TYPE", tmp_merchant_logo_pic_type);
					            	cardValues.put("TOKEN", tmp_token);
					            	cardValues.put("CARD_DISCOUNT", tmp_card_discount);
					            	cardValues.put("MERCHANT_TOKEN", tmp_merchant_token);
					            	cardValues.put("VALID_TILL", tmp_valid_till);
					            	cardValues.put("CARD_STATUS", tmp_card_status);
					            	cardValues.put("CARD_CHECK_RULE", card_chk_rule);
					            	// The reply's PUBLICATION replaces the 0 set before the loop.
					            	cardValues.put("PUBLICATION", tmp_publication);
									db.rawUpdate("mycards", cardValues,  "C_ID = ?", new String[] {tmp_c_id});
				               }
				               cursor_chk2.close();
				               
				               

				       }
				        db.setTransactionSuccessful();
       					db.endTransaction();
				        // get_card and KEY_RECORDS are written only after the whole list has been
				        // processed on a "200" reply.
				        Functions.saveData(mCtx, "DATA", "get_card", "1");   
				        
					    SharedPreferences.Editor editor = mCtx.getSharedPreferences("DATA",  Context.MODE_PRIVATE).edit();
					    editor.putBoolean(Constants.KEY_RECORDS, true).commit();
	
					    // The success message goes out through the same system-errors channel that
					    // failures use.
					    appVariables.setSystemErrors(mCtx.getString(R.string.msg_synchroniose)+"");	    
					    
					    db.close();
					    Log.i(TAG, mCtx.getString(R.string.msg_synchroniose)+ "");
						} else {
						
						// On a non-200 status the code is turned into error text.
						appVariables.setSystemErrors(new Function(mCtx).getErrorText(cardsTask.get().get(0))+"");

						}
					
			}catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		} else {
			// Offline, nothing is requested and the text for error "500" is shown as a toast.
			Toast.makeText(mCtx, new Function(mCtx).getErrorText("500"), Toast.LENGTH_SHORT).show();
	    }
	}

	
}
