/*
 * Fetches pending notification items from the server and mirrors them into the local "messages"
 * table. GetData wraps the last check time and language in an XML request, runs GetInfo under the
 * name "GetAdsNotification" and waits for its result. A "200" status lets it Base64-decode the
 * payload, parse each ITEM element, append its fields to rows, and insert or update a stored
 * message keyed by NOTIF_ID. MPService turns the returned rows into status-bar notifications.
 */
package com.pelvorio.functions;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Base64;
import android.util.Log;

import com.pelvorio.DB;
import com.jaltenor.GetInfo;
import com.jaltenor.functions.ConnConstants;
import com.jaltenor.functions.XMLParser;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GetNotification {
	
	int request_status;
	/**
	 * Accumulates across GetData calls on one instance; MPService creates a fresh instance for
	 * each poll, so each list holds one response.
	 */
	List<Object[]> rows = new ArrayList<Object[]>();
	String xml;
	String method_name;
	SharedPreferences sPref;
	
	public static Context mCtx;
	
    public static DB db;
		
	   static final String KEY_ITEM = "ITEM";
	
    public GetNotification(Context c){
        mCtx = c;
    }

	
    
    /**
     * Returns rows, which stays empty when the device is offline, the status is not "200", or the
     * wait for GetInfo fails. Each row holds, in order: MSG_TYPE, MERCHANT_ID, MERCHANT, TOKEN,
     * LOGO, ADS_COUNT, LOGO2, TIME and MESSAGE.
     */
    public List<Object[]> GetData(String last_check_date,String language)
    {
    	db = new DB(mCtx);
    	  //checking have connection or no
        if(ConnConstants.isOnline(mCtx)!=false)
        {	
        	
        	// The values are concatenated without escaping, e.g. language "en" yields
        	// <LANGUAGE>en</LANGUAGE> inside the single ITEM.
        	xml ="<xml>";
        	xml = xml + "<ITEM>";
            xml = xml+"<LAST_CHECK_DATE>";
            xml = xml+last_check_date;
            xml = xml+"</LAST_CHECK_DATE>";
            xml = xml+"<LANGUAGE>";
            xml = xml+language;
            xml = xml+"</LANGUAGE>";
            xml = xml+"</ITEM>";
            xml = xml+"</xml>";
            
            String array_name="GetAdsNotification";
        	GetInfo gi = new GetInfo(mCtx);
        	gi.execute(array_name,xml);
        	
        	try {
				// Element 0 of GetInfo's result is the status and element 1 is the Base64 body;
				// each get() call waits until that result is ready.
				if(!gi.get().get(0).equals("200"))
				{
					request_status = 404;
				}else
				{
					request_status = 200;
					 byte[] decoded = Base64.decode(gi.get().get(1), Base64.NO_PADDING);
					 String De_result = null;
					 try {
						 De_result = new String(decoded, "UTF-8");
					 } catch (UnsupportedEncodingException e1) {
						 e1.printStackTrace();
					 }
					 
					 		 XMLParser parser = new XMLParser();
					 		 Document doc = parser.getDomElement(De_result);
						     NodeList nodes = doc.getElementsByTagName(KEY_ITEM);
						     
						     // Opened once for the whole loop and closed after it, so every
						     // lookup, insert and update shares one connection.
						     db.open();
						     
						     for(int i=0;i<nodes.getLength();i++)
						     {
					            Element e = (Element)nodes.item(i);
					            
					            String msg_type = parser.getValue(e, "MSG_TYPE");
					            String MERCHANT_ID = parser.getValue(e, "MERCHANT_ID");
								String merchant = parser.getValue(e, "MERCHANT");
								String token = parser.getValue(e, "TOKEN");
								String logo = parser.getValue(e, "LOGO");
								String count = parser.getValue(e, "ADS_COUNT");
								String logo2 = parser.getValue(e, "LOGO2"); 
								String time = parser.getValue(e, "TIME"); 
								
								String message = parser.getValue(e, "MESSAGE");
								String notif_id = parser.getValue(e, "NOTIF_ID");
								
								Log.i("data_notif",msg_type+"/"+merchant+"/"+MERCHANT_ID+"/"+notif_id);
								
				            
				                // NOTIF_ID is used only for storage and is not part of the
				                // returned row.
				                Object[] data = {
				                		msg_type,MERCHANT_ID,merchant,token,logo,count,logo2,time,message
								};
								rows.add(data);
								
								// Items with MSG_TYPE "200" are returned to the caller but never
								// stored, and items with an empty NOTIF_ID are skipped in the same
								// way.
								if(!msg_type.equals("200"))
								{
									
									if(!notif_id.equals(""))
									{
										
										String sel = "NOTIF_ID = ?";
										String[] selArgs = {notif_id};
										Cursor cursor = db.getAllData("messages",null,sel,selArgs,null,null, null);
										// Seconds since the epoch, e.g. 1234567 ms becomes 1234 s;
										// this receipt time, not the item's TIME, goes into the
										// TIME column.
										long unixTime = System.currentTimeMillis() / 1000L;
										
										// With no row for this NOTIF_ID a new one is inserted;
										// otherwise every column is overwritten, so a repeated
										// NOTIF_ID keeps one row with STATUS reset to "0".
										if(cursor.getCount()==0)
										{
									        try{
									        	db.insert_table_4(msg_type, MERCHANT_ID, merchant, token, logo, logo2, String.valueOf(unixTime), message,notif_id,"0");
									        }
									        catch(Exception e1){
									        	Log.d("INSERT", e1.getClass() + " error: " + e1.getMessage());
									        }
									        
										}else
										{
											ContentValues update_cv = new ContentValues();
											
											update_cv.put("MSG_TYPE", msg_type);
									        update_cv.put("MERCHANT_ID", MERCHANT_ID);
									        update_cv.put("MERCHANT", merchant);
									        update_cv.put("TOKEN", token);
									        update_cv.put("LOGO", logo);
									        update_cv.put("LOGO2", logo2);
									        update_cv.put("TIME", String.valueOf(unixTime));
									        
									        update_cv.put("MESSAGE", message);
									        update_cv.put("NOTIF_ID", notif_id);
									        update_cv.put("STATUS",  "0");
									        
									        db.rawUpdate("messages", update_cv, "NOTIF_ID = ?",  new String[]{notif_id});
										}
										cursor.close();
									}
									
								}
								
						     }
						     
						     db.close();
					 
					 		 
			       }
				
			} catch (InterruptedException e) {
					// An interruption or a failure inside GetInfo marks the request failed; any
					// rows gathered before it are still returned.
					request_status = 404;
					e.printStackTrace();
			} catch (ExecutionException e) {
					request_status = 404;
					e.printStackTrace();
			}           	
        }
        
    	return rows;
    	
    }
    
    
}
