/*
 * Shows one loyalty promotion for a card and the coupons collected on it, drawn as a grid of
 * numbered cells. getTitle reads the card's active "mygifts" row from the local DB into shared
 * fields (names, dates, images, counts, campaign id), and addData draws the grid from those
 * fields, so getTitle must run before each redraw. Refresh runs getReward on a worker thread,
 * which asks the server for the current reward count and writes it into the DB; scanning a code
 * runs registerReward the same way after the decrypted scan matches the merchant token. Both paths
 * then redraw on the UI thread and show any messages collected in the application's system-error
 * list.
 */
package com.pelvorio;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvorio.functions.Functions;
import com.pelvorio.functions.GlobalVariables;
import com.jaltenor.GetInfo;
import com.jaltenor.RegisterReward;
import com.jaltenor.functions.ConnConstants;
import com.jaltenor.functions.Crypto;
import com.jaltenor.functions.Function;
import com.jaltenor.functions.XMLParser;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutionException;

import jim.h.common.android.zxinglib.integrator.IntentIntegrator;
import jim.h.common.android.zxinglib.integrator.IntentResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Gifts extends Activity implements View.OnClickListener {
	
	TextView col_1, col_2, col_3, col_4, col_5; 
	TableLayout tl;
	TableRow tr;
	Button btnRefresh,btnScan;
	String promo_name,description, c_id,merchant_id,scan_bar_code,
	               card_id, compagne_id;
    /**
     * count_max is the total number of cells and have_coupons the number already earned; getTitle
     * sets both from columns 7 and 14, and getReward compares the server's reward with
     * have_coupons.
     */
    int count_max,have_coupons;
    LinearLayout check_l;
	
	/**
	 * Static and replaced by a new DB in getTitle, getReward and registerReward, each of which
	 * opens and closes it around its own work.
	 */
	public static DB db;
	String data_from, data_till;
	/**
	 * img_logo comes from the intent extras; img and img2 are Base64-decoded from columns 12 and
	 * 13 by getTitle, img for earned cells and img2 for the last cell once it is earned.
	 */
	byte[] img_logo,img,img2;
	ImageView image;
	/**
	 * Tag name of each record element in the XML returned by the reward request.
	 */
	static final String KEY_ITEM = "ITEM"; 
	/**
	 * Request body built by FindLastReward and sent by getReward.
	 */
	String last_record;
    GlobalVariables appVariables;
	
    @Override
	public void onCreate(Bundle savedInstanceState) 
	{this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        appVariables = ((GlobalVariables)getApplicationContext());
        // Starts this screen with an empty system-error list in the shared application object,
        // which the refresh and scan paths later fill and show.
        appVariables.clearSystemErrors();
        setContentView(R.layout.gifts_view);
 
        tl = (TableLayout) findViewById(R.id.tableLayout_5);
        btnRefresh = (Button) findViewById(R.id.refresh);
        btnScan = (Button) findViewById(R.id.select_card);        
        check_l = (LinearLayout) findViewById(R.id.bar_code_scan_layout);  
        
        ImageView logoView = (ImageView) findViewById(R.id.merchant_logo);
        promo_name = ""; 
        description = "";
      
        Bundle extras = getIntent().getExtras(); 
        // Defaults used when the intent has no extras; the extras overwrite them otherwise.
        card_id = "0";
        img_logo = null;
        if (extras != null) {       	
        	card_id = extras.getString("card_id");
        	c_id = extras.getString("c_id");
        	merchant_id = extras.getString("m_id");
            scan_bar_code = extras.getString("scan_bar_code");
        	img_logo = extras.getByteArray("logo");
        }
        // The merchant logo is decoded only when the byte array is non-empty, so an empty array
        // leaves the layout's default image.
        if (img_logo.length != 0){
        	logoView.setImageBitmap(BitmapFactory.decodeByteArray(img_logo, 0, img_logo.length));
        }	
        // Only the exact string "1" shows the scan layout; any other value hides it.
        if (scan_bar_code.equals("1")) {
             show_bar_code_scan_icon(1);
        } else {
            show_bar_code_scan_icon(0);
        }
        // Fills promo_name, description, the dates and the counts that the following lines and
        // addData read.
        getTitle(card_id);
         
		TextView pr_name = (TextView) findViewById(R.id.promo_name);
		pr_name.setText(promo_name);
		TextView d_from = (TextView) findViewById(R.id.date_from);
		d_from.setText(data_from);
    	TextView d_till = (TextView) findViewById(R.id.date_till);
		d_till.setText(data_till);
		TextView desc_name = (TextView) findViewById(R.id.Gift_description);
		desc_name.setText(description);
		
        addData(have_coupons, count_max);

        btnRefresh.setOnClickListener(this);
    	btnScan.setOnClickListener(this);
	}
	 @Override
  public void onClick(View v) {
	  switch(v.getId()) {          
	  

	    case R.id.refresh:
	  	
	        // Old rows must go first, or addData would append a second grid below the first.
	        tl.removeAllViews();	    
	        // the download waits off the UI thread; the screen is redrawn on it afterwards,
	        // and Refresh takes no tap until then
	        btnRefresh.setEnabled(false);
	        // getReward blocks on the network task's result, so it runs here on a worker thread
	        // rather than the UI thread.
	        new Thread(new Runnable() { public void run() {
	        getReward();
	        runOnUiThread(new Runnable() { public void run() {
            // Reads the DB again because getReward may have just changed HAVE_COUPONS for this
            // campaign.
            getTitle(card_id);
            TextView pr_name = (TextView) findViewById(R.id.promo_name);
            pr_name.setText(promo_name);
             TextView desc_name = (TextView) findViewById(R.id.Gift_description);
             desc_name.setText(description);
	        addData(have_coupons, count_max);	 
	        // Shows the message getReward left in the system-error list (a sync notice or an error
	        // text), then clears it for the next action.
	        new Functions(Gifts.this).errorsDialogShow(appVariables.getSystemErrors());
            appVariables.clearSystemErrors();
	        btnRefresh.setEnabled(true);
	        }});
	        }}).start();

	        break;	  
	    case R.id.select_card:

		// Opens the bar-code scanner; its result returns to onActivityResult under
		// IntentIntegrator.REQUEST_CODE.
		IntentIntegrator.initiateScan(this, R.layout.capture,
                R.id.viewfinder_view, R.id.preview_view, true);	
	        break;
	  }
  }

	/*при обновлении рисуем таблицу*/
    /** This method add data to the table */
    public void addData(int have,int max) {
        // Draws max cells, five per row, numbered from 1; cells up to have show the coupon image,
        // the rest show their number. The number of rows is rounded up: max 12 gives roundUp(12,5)
        // = 3 rows starting at cell numbers 1, 6 and 11, and the last row holds only cells 11 and
        // 12. With have 3 and max 12, cells 1 to 3 get the image, 4 to 11 a gray background and 12
        // a red one.
        int count_row = max;
        int row_real = Gifts.roundUp(count_row,5);
    	for (int ii=0; ii<row_real;ii++) {
            // i is the number of cells in earlier rows, so the cells of this row are i+1 to i+5.
            int i = ii*5;
            tr = new TableRow(this);
            tr.setLayoutParams(new ActionBar.LayoutParams(
	             ActionBar.LayoutParams.FILL_PARENT,
	             ActionBar.LayoutParams.FILL_PARENT));

    /*Col 1*/
            if ((i+1) <= count_row) {
	            // Earned cell: the image is img, or img2 if this is the final cell; when img is
	            // empty the cell gets no background and no text, and img2 is not used either.
	            col_1 = new TextView(this);
	            if ((i+1) <= have) { 
	    	        image = new ImageView(this); 	
	    	        if (img.length != 0){
	    	        if ((i+1) == count_row) {
                        image.setImageBitmap(BitmapFactory.decodeByteArray(img2, 0, img2.length));
	    	        } else {
                        image.setImageBitmap(BitmapFactory.decodeByteArray(img, 0, img.length));
                    }
	    	        // The ImageView is only used to turn the decoded bitmap into a drawable for
	    	        // the cell's background.
	    	        col_1.setBackgroundDrawable(image.getDrawable());
	    	        } else {
	    	    	    col_1.setBackgroundResource(0);
	    	        }
                } else {
                   // Unearned cell: shows its number, with a red background for the final cell and
                   // gray for all others.
                   if ((i+1) == count_row) {
                        col_1.setText(String.valueOf(i + 1));
	    	    	    col_1.setBackgroundResource(R.drawable.gift_red);              	   
                   } else {
	    	           col_1.setText(String.valueOf(i + 1));
	    	    	   col_1.setBackgroundResource(R.drawable.gift_gray);
                   }
               }
                col_1.setGravity(Gravity.CENTER);
	            col_1.setTextColor(Color.GRAY);
	            col_1.setTypeface(Typeface.DEFAULT, Typeface.BOLD);      
	            // Cell size is 70 by 70 pixels, with bold gray centered text.
	            col_1.setHeight(70);
	            col_1.setWidth(70);
	            }
	
    /*Col 2*/
	            if ((i + 2 )<= count_row) {
            	col_2 = new TextView(this);
                if ((i + 2) <= have) { 
        	        image = new ImageView(this);
        	        if (img.length != 0){
        	        if ((i+2) == count_row) {
                        image.setImageBitmap(BitmapFactory.decodeByteArray(img2, 0, img2.length));
        	        } else {
                        image.setImageBitmap(BitmapFactory.decodeByteArray(img, 0, img.length));
        	        }
                    col_2.setBackgroundDrawable(image.getDrawable());
        	        } else {
        	    	    col_2.setBackgroundResource(0);
        	        } 
            	} else {
                    if ((i + 2) == count_row) {
                        col_2.setText(String.valueOf(i + 2));
                        col_2.setBackgroundResource(R.drawable.gift_red);
                    } else {
    	                col_2.setText(String.valueOf(i + 2));
    	    		    col_2.setBackgroundResource(R.drawable.gift_gray); 
                    }
            	}
	            col_2.setGravity(Gravity.CENTER);
	            col_2.setTextColor(Color.GRAY);
	            col_2.setPadding(5, 5, 5, 5);
	            col_2.setHeight(70);
	            col_2.setWidth(70);
	            col_2.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
	            }               
	     
    /*Col 3*/
	         if ((i+3)<= count_row)      {
	            col_3 = new TextView(this);
	            if ((i+3) <= have) { 
	    	        image = new ImageView(this);
	    	        if (img.length != 0){
	    	        if ((i+3) == count_row) {
                        image.setImageBitmap(BitmapFactory.decodeByteArray(img2, 0, img2.length));
	    	        } else {
    	    	    image.setImageBitmap(BitmapFactory.decodeByteArray(img, 0, img.length));
	    	        }
    	    	    col_3.setBackgroundDrawable(image.getDrawable());
	    	        } else {
	    	    	    col_3.setBackgroundResource(0);
	    	        }
                } else {
                    if ((i+3) == count_row) {
                        col_3.setText(String.valueOf(i + 3));
                        col_3.setBackgroundResource(R.drawable.gift_red);
                    } else {
	    	           col_3.setText(String.valueOf(i + 3));
	    	    	   col_3.setBackgroundResource(R.drawable.gift_gray);
                    }
            	}
	            
	            col_3.setGravity(Gravity.CENTER);
	            col_3.setTextColor(Color.GRAY);
	            col_3.setPadding(5, 5, 5, 5);
	            col_3.setHeight(70);
	            col_3.setWidth(70);
	            col_3.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
	         }
    /*Col 4*/
	            if ((i+4)<= count_row)       {  
	            col_4 = new TextView(this);
	            if ((i+4) <= have) { 
	    	        image = new ImageView(this);
	    	        if (img.length != 0){
	    	        if ((i+4) == count_row) {
                        image.setImageBitmap(BitmapFactory.decodeByteArray(img2, 0, img2.length));
	    	        } else {
                        image.setImageBitmap(BitmapFactory.decodeByteArray(img, 0, img.length));
	    	        }
	    	        col_4.setBackgroundDrawable(image.getDrawable());
	    	        } else {
	    	    	    col_4.setBackgroundResource(0);
	    	        }
                } else {
                    if ((i+4) == count_row) {
                        col_4.setText(String.valueOf(i + 4));
                        col_4.setBackgroundResource(R.drawable.gift_red);
                    } else {
	    	           col_4.setText(String.valueOf(i + 4));
	    	    	   col_4.setBackgroundResource(R.drawable.gift_gray);
                    }
            	}
	            col_4.setGravity(Gravity.CENTER);
	            col_4.setTextColor(Color.GRAY);
	            col_4.setPadding(5, 5, 5, 5);
	            col_4.setHeight(70);
	            col_4.setWidth(70);
	            col_4.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
	            }
	     
    /*Col 5*/
	            if ((i+5) <= count_row)      {   
	             col_5 = new TextView(this);
	            if ((i+5) <= have) { 
	    	        image = new ImageView(this);
	    	        if (img.length != 0){
	    	        if ((i+5) == count_row) {
                        image.setImageBitmap(BitmapFactory.decodeByteArray(img2, 0, img2.length));
	    	        } else {
                        image.setImageBitmap(BitmapFactory.decodeByteArray(img, 0, img.length));
	    	        }
	    	        col_5.setBackgroundDrawable(image.getDrawable());
	    	        } else {
	    	    	    col_5.setBackgroundResource(0);
	    	        }
                 } else {
                    if ((i+5) == count_row) {
                        col_5.setText(String.valueOf(i + 5));
                        col_5.setBackgroundResource(R.drawable.gift_red);
                    } else {
	    	           col_5.setText(String.valueOf(i + 5));
	    	    	   col_5.setBackgroundResource(R.drawable.gift_gray);
                    }
            	}
	            col_5.setGravity(Gravity.CENTER);
	            col_5.setTextColor(Color.GRAY);
	            col_5.setPadding(5, 5, 5, 5);
	            col_5.setHeight(70);
	            col_5.setWidth(70);	            
	            col_5.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
	        }
	        
	            // The row is attached first and its cells added afterwards, in column order.
	            tl.addView(tr,new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.FILL_PARENT));
                // Each guard matches the one that created the cell in this pass, so a col field
                // left over from an earlier row is never added again; the last row may be short.
                if ((i+1) <= count_row)  {tr.addView(col_1);}
                if ((i+2) <= count_row)  {tr.addView(col_2);}
	            if ((i+3) <= count_row)  {tr.addView(col_3);}
	            if ((i+4) <= count_row)  {tr.addView(col_4);}
	            if ((i+5) <= count_row)  {tr.addView(col_5);} 
    	}  
    }
    
    
    /**
     * Only the first row with ACTUAL=1 for the card is used; if none matches, every field keeps
     * its previous value. Columns are read by position from a full-row query, so they depend on
     * the column order of the mygifts table.
     */
    public void getTitle(String _id) {
		db = new DB(this); 
	    db.open();   
	    String _WHERE = "ACTUAL=1 and CARD_ID = ?";
	    String[] _ARGS = {_id};
	    Cursor c = db.getAllData("mygifts", null,_WHERE, _ARGS, null, null, null);
	    // если курсор не пустой
	    if (c != null) {
	      if (c.moveToFirst()) {
	        int max_coupons;
	           long dv;
	           String data_fr,data_dm;
	           String s= "";
	           Date df,df2;

	          // Column 7 is the cell total, 14 the earned count and 1 the campaign id used by the
	          // server requests and the DB updates.
	          max_coupons = c.getInt(7);
	        int coupons = c.getInt(14);
              count_max = max_coupons;
              have_coupons = coupons;
              compagne_id = String.valueOf(c.getInt(1));

    		    // Columns 10 and 11 hold seconds since the epoch, as text; Date needs
    		    // milliseconds, so 86400 becomes 86400000 before formatting as yyyy-MM-dd in the
    		    // device's time zone.
    		    dv = (Long.valueOf(c.getString(10)))*1000;// its need to be in milisecond
    		    df = new java.util.Date(dv);
    		    data_fr = new SimpleDateFormat("yyyy-MM-dd").format(df);	
    		    data_from = data_fr;
    		    
    		    dv = (Long.valueOf(c.getString(11)))*1000;// its need to be in milisecond
    		    df2 = new java.util.Date(dv);
    		    data_dm = new SimpleDateFormat("yyyy-MM-dd").format(df2);
    		    data_till = data_dm;
	    // Both images are stored Base64-encoded and decoded with the NO_PADDING flag.
	    img = Base64.decode(s.concat(c.getString(12)),Base64.NO_PADDING);
	    img2 = Base64.decode(s.concat(c.getString(13)),Base64.NO_PADDING);
	         
	    // Name and description are stored Base64-encoded and turned into text with the platform's
	    // default charset.
	    promo_name =  new String(Base64.decode(s.concat(c.getString(2)),Base64.NO_PADDING));
	    description = new String(Base64.decode(s.concat(c.getString(9)),Base64.NO_PADDING));
	      } 
	      // The cursor is closed only when it exists; the database is closed on both paths.
	      c.close();
	    } else {
	      Log.d("LOG_TAG", "Cursor is null");
	    }
		db.close();
	}
	
    /**
     * Integer ceiling of num / divisor for non-negative num: roundUp(10,5) = 14/5 = 2,
     * roundUp(11,5) = 15/5 = 3, roundUp(0,5) = 0, so zero cells draws no rows.
     */
    public static int roundUp(int num, int divisor) {
    	return (num + divisor - 1) / divisor;
    	}
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	super.onActivityResult(requestCode, resultCode, intent);
    	switch (requestCode) {
        	case IntentIntegrator.REQUEST_CODE:
    		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode,resultCode, intent);
			if(scanResult != null){
						String result = scanResult.getContents();
						if ( result != null) {
							String result_decode = null;
								Crypto crypto = new Crypto(this);
						try {
			        	 // The scanned text is AES-decoded with a fixed key; any failure leaves
			        	 // result_decode null, and no reward is registered.
			        	 result_decode = crypto.AES_Decode(result, ConnConstants.FIXED_KEY);
						} catch (Exception e) {
							e.printStackTrace();
						}
			            Log.i("checkMerchantToken", card_id + "/" + merchant_id + "/" + result + "/" + result_decode);
						// Registration goes ahead only when the decoded scan matches the merchant
						// token for this card and merchant.
						if (result_decode != null && Functions.checkMerchantToken(this, card_id, merchant_id, result_decode)){
							tl.removeAllViews();
							// the registration waits off the UI thread; the screen is redrawn on it afterwards
							new Thread(new Runnable() { public void run() {
							// registerReward blocks on its network task, so it runs off the UI
							// thread; the redraw below then re-reads the updated row.
							registerReward();
							runOnUiThread(new Runnable() { public void run() {
								getTitle(card_id);
								TextView pr_name = (TextView) findViewById(R.id.promo_name);
								pr_name.setText(promo_name);
								TextView desc_name = (TextView) findViewById(R.id.Gift_description);
								desc_name.setText(description);
								addData(have_coupons,count_max);	 
								new Functions(Gifts.this).errorsDialogShow(appVariables.getSystemErrors());
								appVariables.clearSystemErrors();
							}});
							}}).start();
							}
						}			
			        }

 			break;
    	}
    	}
    
    
    /*ФОРМИРУЕМ ОПРЕДЕЛЕНИЕ ПОСЛЕДНЕЙ НАГРАДЫ*/
    private void FindLastReward(){
          // Builds the request body
          // <xml><ITEM><COMPAGNE_ID>…</COMPAGNE_ID><C_ID>…</C_ID></ITEM></xml> from compagne_id,
          // set by getTitle, and c_id, taken from the intent.
          last_record = "<xml>";
          last_record = last_record + "<ITEM>";    
          last_record = last_record + "<COMPAGNE_ID>";  
          last_record = last_record + compagne_id;  
          last_record = last_record + "</COMPAGNE_ID>";  
          last_record = last_record + "<C_ID>"; 
          last_record = last_record + c_id; 
          last_record = last_record + "</C_ID>";  
          last_record = last_record + "</ITEM>"; 
          last_record = last_record + "</xml>";    
       }
    
    /**
     * Runs on the worker thread started by Refresh. When online and a session id other than "0" is
     * available, it sends last_record as a "RewardLogs" request and waits for the result list,
     * whose item 0 is the status code and item 1 the Base64 body. With no session id it adds no
     * message and changes nothing.
     */
    private void getReward(){
        GetInfo task;
        String errorText = "";
        if (ConnConstants.isOnline(this)) {
        	 Function sso = new Function(this);
        	 sso.SSO_ID("2", 1);
    		FindLastReward();	
            if (ConnConstants.sso_id != null && !ConnConstants.sso_id.equals("0")) {
     	               task = new GetInfo(this);
    		task.execute("RewardLogs", last_record);   		
 
				try {
	             // On "200" the body is decoded as UTF-8 XML, and each ITEM whose REWARD text
	             // differs from have_coupons updates the matching campaign row: with have_coupons
	             // 3, a REWARD of "4" writes 4, while "3" is skipped.
	             if ((task.get().get(0).equals("200"))) {
					byte[] decoded = Base64.decode(task.get().get(1), Base64.NO_PADDING);
					String content = null;
					try {
					    content = new String(decoded, "UTF-8");
					} catch (UnsupportedEncodingException e) {
					    e.printStackTrace();
					} 
					XMLParser parser = new XMLParser();
				    String xml = content;
			        Document doc = parser.getDomElement(xml);
			        NodeList nl = doc.getElementsByTagName(KEY_ITEM);

			    	   for (int i = 0; i < nl.getLength(); i++) {
			    		String ofence_id1 = "";
			    		String compagne_id1 = "";
			    		String to_code_id = "";
			    		String reward = "";
			    		String modificated = "";
			    	      	Element e = (Element) nl.item(i);
			    	      	
			    	      	ofence_id1 = parser.getValue(e, "OFFER_ID");
			    	      	compagne_id1 = parser.getValue(e, "COMPAGNE_ID");
			    	      	to_code_id = parser.getValue(e, "C_ID");
			    	      	reward = parser.getValue(e, "REWARD");
			    	      	modificated = parser.getValue(e, "MODIFIED_DATE");
			    	      	
		               if (task.get().get(0).equals("200")) {
			               String have_coupons_text = String.valueOf(have_coupons);
				           if (!have_coupons_text.equals(reward)){
						   ContentValues cv = new ContentValues();  
						   cv.put("HAVE_COUPONS",reward);
						   cv.put("SINCHRONIZED",1);	
						   cv.put("ACTUAL",1);
				           db = new DB(this); 
						   db.open();			    	   
					       // The row is chosen by the campaign id in the server's item, not by
					       // this screen's compagne_id, and it is also marked synchronized and
					       // active.
					       db.rawUpdate("mygifts", cv, "COMPAGNE_ID = ?", new String[] { compagne_id1 });
						   db.close();
				           }
			              }        			    		
			              }
			    	   // The sync message is added once after the loop, however many rows changed.
			    	   appVariables.setSystemErrors(getString(R.string.msg_synchroniose) + "");  
	             } else {
     	            // Any other status is turned into an error text for the later dialog.
     	            appVariables.setSystemErrors(new Function(this).getErrorText(task.get().get(0)) + "");  
	                   }
                 } catch (InterruptedException e) {
					e.printStackTrace();
				 } catch (ExecutionException e) {
					e.printStackTrace();
				 }
	       }
        } else {
        	// Offline: the text for code "500" is shown as a toast, which has to be posted to the
        	// UI thread because this method runs on a worker thread.
        	errorText = new Function(this).getErrorText("500");
        	final String text = errorText;
        	runOnUiThread(new Runnable() { public void run() {
        	Toast.makeText(Gifts.this, text , Toast.LENGTH_SHORT).show();
        	}});
        }
       
    }
	
    /**
     * Runs on a worker thread after a valid scan. When online with a session id, it sends c_id and
     * compagne_id and waits for the result; status "200" or "203" stores item 2 of the result as
     * the new HAVE_COUPONS for this campaign and adds the coupon message, and other codes add
     * their error text.
     */
    private void registerReward(){
        RegisterReward task;
        String errorText = "";
        if (ConnConstants.isOnline(this)) {
        	 Function sso = new Function(this);
        	 sso.SSO_ID("2", 1);
    		FindLastReward();	
            if (ConnConstants.sso_id != null && !ConnConstants.sso_id.equals("0")) {
			    	 task = new RegisterReward(this);
		    		 task.execute(c_id, compagne_id, "");
		    	    
			    	 try {
			 	           if ((task.get().get(0).equals("200") || (task.get().get(0).equals("203")))) {
			 	      		   ContentValues cv = new ContentValues();      
			 			       cv.put("HAVE_COUPONS", task.get().get(2));
			 			       cv.put("SINCHRONIZED", 1);	
			 			       cv.put("ACTUAL",1);

				    	       db = new DB(this); 
							   db.open();			    	   
						       db.rawUpdate("mygifts", cv, "COMPAGNE_ID = ?", new String[] { compagne_id });
							   db.close();
							   appVariables.setSystemErrors(getString(R.string.Get_coupon) + "");  
		 	           } else {
		 		          appVariables.setSystemErrors(new Function(this).getErrorText(task.get().get(0)) + "");  
		                   }
				    } catch (InterruptedException e) {
 						e.printStackTrace();
 					 } catch (ExecutionException e) {
 						e.printStackTrace();
 					 } 
       }
     } else { 
       	// Offline: the "500" text goes out as a toast posted to the UI thread, as in getReward.
       	errorText = new Function(this).getErrorText("500");
       	final String text = errorText;
       	runOnUiThread(new Runnable() { public void run() {
       	Toast.makeText(Gifts.this, text , Toast.LENGTH_SHORT).show();        	
       	}});
       }
    }
    /**
     * Any non-zero value shows the scan layout; zero removes it from the layout entirely with
     * GONE.
     */
    protected void show_bar_code_scan_icon(Integer is_visible) {
    	   if (is_visible != 0)
    	   {
    		   check_l.setVisibility(View.VISIBLE);
    	   } else {
    		   check_l.setVisibility(View.GONE);
    	   }

    	} 
    
}
