/*
 * Shows a merchant's web page inside the app, together with the merchant logo. The page is
 * requested with a POST to the site's ads address plus the merchant token from the intent, sending
 * the stored user id and the device language. When offline, an error dialog from Functions is
 * shown instead. The back key first walks back through the page history, and a custom client keeps
 * links on the site's host inside the view, sends links ending in listed document extensions to an
 * online document viewer, and loads every other link in the view as well.
 */
package com.pelvorio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelvorio.functions.Functions;
import com.pelvorio.functions.GlobalVariables;
import com.jaltenor.functions.ConnConstants;

import java.util.Locale;

import org.apache.http.util.EncodingUtils;

public class Info extends Activity {
	
	SharedPreferences sPref;
    WebView myWebView;
    /**
     * The merchant token from the intent is appended to this address for each page request.
     */
    private static final String URL_STRING = ConnConstants.HTTP_SITE_URL + "/user/ads/index/token/";
    GlobalVariables appVariables;
	byte[] img,m_logo;
    public static DB db;
    String token;

	@SuppressLint("SetJavaScriptEnabled") @Override
	public void onCreate(Bundle savedInstanceState) 
	{this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_view);
        appVariables = ((GlobalVariables)getApplicationContext());

        myWebView = (WebView) findViewById(R.id.webView1);
        // A plain client keeps the first load inside the view; once online it is replaced with
        // MyWebViewClient after the POST is issued.
        myWebView.setWebViewClient(new WebViewClient());
    	LinearLayout l = (LinearLayout) findViewById(R.id.logo_linear);
    	ImageView logoView = (ImageView) findViewById(R.id.merchant_logo);
        sPref = getSharedPreferences("DATA", MODE_PRIVATE);
        // Empty when no user id has been saved under "DATA".
        String U_id = sPref.getString("User_id", "");
        
        Bundle extras = getIntent().getExtras(); 
        token = extras.getString("m_token");
        // The logo arrives as Base64 text in the "m_logo" extra.
        m_logo = Base64.decode(extras.getString("m_logo"),Base64.NO_PADDING);
        String settings_lang = Locale.getDefault().getLanguage(); 
        // Form body for the POST: user id "42" and language "en" give "u_id=42&_lang=en".
        String postData = "u_id="+U_id+"&_lang="+settings_lang;
        Log.d("INFO_01","INFO_01:"+token+"/"+postData);
		 if (ConnConstants.isOnline(this)) {
		        myWebView.getSettings().setJavaScriptEnabled(true);
		        // The body is sent as UTF-8 bytes, so the page is fetched by POST, not GET.
		        myWebView.postUrl(URL_STRING+token, EncodingUtils.getBytes(postData, "UTF-8"));
		        myWebView.setWebViewClient(new MyWebViewClient());
		  }  else {
		        	appVariables.setSystemErrors(getString(R.string.no_connection));  
		        	new Functions(this).errorsDialogShowNoNumAndClose(this,appVariables.getSystemErrors());
		            appVariables.clearSystemErrors();
		  }
        

		// A non-empty logo is decoded and shown; an empty one falls back to the card drawable.
		if (m_logo != null){
		if (m_logo.length != 0){   
		    	
			logoView.setImageBitmap(BitmapFactory.decodeByteArray(m_logo, 0, m_logo.length));
	    }
		else
	    {
	    	logoView.setImageResource(R.drawable.card);
	    }									
	}
		if (img != null){
		if (img.length != 0){   
		    	
			logoView.setImageBitmap(BitmapFactory.decodeByteArray(img, 0, img.length));
	    }
	    else
	    {
	    	logoView.setImageResource(R.drawable.card);
	    }									
	}
}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back steps through the page history while there is any, and only then leaves the screen.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && myWebView.canGoBack()) {
	    	myWebView.goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Links on the same host as the ads address return false, which lets the view load
            // them itself.
            if (Uri.parse(URL_STRING).getHost().equals(Uri.parse(url).getHost())) {
                return false;
            } 
                // Documents are shown through the Google Docs viewer
                if (url.endsWith(".pdf") || url.endsWith(".txt") || url.endsWith(".doc") || url.endsWith(".docx") || url.endsWith(".xls") || url.endsWith(".xlsx") || url.endsWith(".ppt") || url.endsWith(".pptx") || url.endsWith(".pages") || url.endsWith(".ai") || url.endsWith(".psd") || url.endsWith(".tiff") || url.endsWith(".dxf") || url.endsWith(".svg") || url.endsWith(".eps") || url.endsWith(".ps") || url.endsWith(".ttf") || url.endsWith(".xps") || url.endsWith(".zip") || url.endsWith(".rar")) {
                	// Extensions are matched case-sensitively against the end of the whole URL, so
                	// upper-case names or URLs with a query string fall through to the plain load
                	// below.
                	String googleDocs = "https://docs.google.com/viewer?url=";
                	myWebView.loadUrl(googleDocs+url+ "&embedded=true");
                } else {
            // Other hosts are loaded in this same view; returning true tells the view the link has
            // been handled.
            view.loadUrl(url);
                }
            return true;
        }
    }
	
}
