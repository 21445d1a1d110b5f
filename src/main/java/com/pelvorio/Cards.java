/*
 * Shows the user's published cards as swipeable pages with matching action-bar tabs, one page per
 * card. onCreate first loads rows from the mycards table through getData2 into the static
 * CardsData list. The static pager adapter then reads that list for its page count and page
 * arguments, so loading must come before adapter and tab setup. Tabs and pager follow each other
 * in both directions, and an optional merchant_id extra picks the starting page. The action-bar
 * logo comes from the merchant image in GlobalVariables and is read again on every resume, after
 * merchant data is reloaded.
 */
package com.pelvorio;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvorio.functions.Functions;
import com.pelvorio.functions.GlobalVariables;

import java.util.ArrayList;
import java.util.List;

public class Cards extends FragmentActivity implements ActionBar.TabListener {

    AppSectionsPagerAdapter mAppSectionsPagerAdapter;
    ViewPager mViewPager;
	/**
	 * Static so the static AppSectionsPagerAdapter can read it; each row is {column 2, merchant id
	 * from column 3, decoded name, count}, as built in getData2.
	 */
	static List<Object[]> CardsData = new ArrayList<Object[]>();
	/**
	 * Static, so it keeps its value across activity instances; getData2 reads it before onCreate
	 * assigns it from the current intent.
	 */
	static Bundle extras;
	public static DB db;
	GlobalVariables appVariables;
	byte[] img;
	String refferer;
	SharedPreferences sReff;
	SharedPreferences sPref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

		appVariables = (GlobalVariables)getApplicationContext();

		sReff = getSharedPreferences("referrer", Context.MODE_PRIVATE);
		// Null when no referrer was ever saved; onResume uses this to choose how merchant data is
		// loaded.
		refferer = sReff.getString("referrer", null);

		// Must run before the adapter is built and tabs are added, since both size themselves from
		// CardsData.
		CardsData = getData2();

		mAppSectionsPagerAdapter = new AppSectionsPagerAdapter(getSupportFragmentManager());

        final ActionBar actionBar = getActionBar();

        img = appVariables.getMerchantImage();
        // Falls back to the bundled logo when GlobalVariables holds no merchant image.
        if (img != null) {
        	@SuppressWarnings("deprecation")
			Drawable logoDrawable = new BitmapDrawable(getResources(), BitmapFactory.decodeByteArray(img, 0, img.length));
        actionBar.setLogo(logoDrawable);
        } else {
                actionBar.setLogo(R.drawable.logo);
        }
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle("");
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mAppSectionsPagerAdapter);
        // Swiping updates the selected tab; onTabSelected does the reverse, so pager and tabs stay
        // in step.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                actionBar.setSelectedNavigationItem(position);
            }
        });


        for (int i = 0; i < mAppSectionsPagerAdapter.getCount(); i++) {
        	// Tab labels use index 2 of each row, where getData2 stores the merchant name with its
        	// spaces removed.
        	actionBar.addTab(
        		actionBar.newTab()
        		.setText(Functions.getStringFromArray(CardsData, 2, i))
                .setTabListener(this));
        }
        
        extras = getIntent().getExtras();
        if (extras != null) {
        	// selectedPos stays 0 when nothing matches, so the first card is shown.
        	if(extras.getString("merchant_id").length()!=0) {
	        	Log.d("merchant_id", "merchant_id:"+extras.getString("merchant_id"));
	        	int i = 0;
	        	int selectedPos = 0;
	        	// select the last card whose merchant id matches the requested one
	        	for (Object[] row:CardsData) {
	        		i++;
	        		// row[1] holds the merchant id as a String, so this compares text with text;
	        		// for ids 5, 7, 5 and a request for 5, i reaches 3 and selectedPos ends at 2.
	        		if (extras.getString("merchant_id").equals(row[1])) selectedPos = i-1;
	        	}
	        	Log.d("POSITION2", "POS2:"+selectedPos);
	        	mViewPager.setCurrentItem(selectedPos);
        	}
        }

    }

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        mViewPager.setCurrentItem(tab.getPosition());
		
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

	}
	
	public static class AppSectionsPagerAdapter extends FragmentPagerAdapter {

        public AppSectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
        	// Index 0 of row i (query column 2) goes to CardsFragment.newInstance as an integer;
        	// getCount keeps i inside CardsData.
        	Fragment fragment = CardsFragment.newInstance(Functions.getIntegerFromArray(CardsData, 0, i));
            return fragment;
        }

        @Override
        public int getCount() {
            return CardsData.size();
        }

    }
	
	public static class CardsSectionFragment extends Fragment {

        public static final String ARG_SECTION_NUMBER = "section_number";

        public CardsSectionFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.cards_fragment, container, false);
            return rootView;
        }
    }

	/**
	 * Reads published cards, most used first and then by merchant name, pushes each row into
	 * GlobalVariables and returns that store's list rather than CardsData itself.
	 */
	private List<Object[]> getData2 () {

		CardsData.clear();
		db = new DB(this); 
    	db.open();
		
		// Uses the static extras left by an earlier call; on the first load in the process it is
		// still null, so the stored cards are not cleared.
		if (extras != null) {
			appVariables.clearCards();
		}
    	
        String where = "PUBLICATION = 1";
        String orderBy = "USED_TIMES desc, MERCHANT_NAME asc";
        Cursor c = db.getAllData("mycards", null, where, null, null, null, orderBy);

    	if (c != null) {
            int i = 0;
            String cnt = "";
    		if  (c.moveToFirst())
    	    {
    	    	String str = "";
    	    	do {
    	    		// column 10 holds the Base64-encoded merchant name
    	    		String merch = new String(Base64.decode(str.concat(c.getString(10)), Base64.DEFAULT));
    	    		merch = merch.replaceAll(" ", "");
    	    		
                	extras = getIntent().getExtras();
    	    		
                	if (extras != null) {
    	    			// Only the row whose column 3 equals merchant_id gets the count extra; cnt
    	    			// is reset after each row, so every other row gets an empty string.
    	    			if (extras.getString("merchant_id").equals("" + c.getInt(3))) {
    	    				cnt = extras.getString("count");
    	    			}
    	    			Log.d("CARD_ID22", "CARD_ID22:"+cnt+"/"+c.getInt(3)+"/"+extras.getString("merchant_id"));
    	    		}
    	    		
    	    		Object[] data = new Object[]{"" + c.getInt(2), "" + c.getInt(3), merch, cnt};
    	    		appVariables.setCards(data);
                    cnt = "";
                    i++;
    	    	} while (c.moveToNext());
    	    }
    	    c.close();
    	}
        db.close();
    	// onCreate assigns this return value to CardsData, replacing the list cleared above.
    	return appVariables.getCards();
	}
	
	@Override
	public void onResume(){
		super.onResume();
	
		  // With a saved referrer, merchant data is loaded for that referrer; otherwise the
		  // default merchant data is loaded. Either way this runs before the logo is read again
		  // below.
		  if (refferer==null) {
				new DB_functions(this).getMerchantData();
			} else {
				new DB_functions(this).getMerchantDataByRefferer(refferer);
			}

		final ActionBar actionBar = getActionBar();

        // Same logo logic as onCreate, repeated so the logo matches the merchant image held at
        // resume time.
        img = appVariables.getMerchantImage();
        if (img != null) {
        	@SuppressWarnings("deprecation")
			Drawable logoDrawable = new BitmapDrawable(getResources(), BitmapFactory.decodeByteArray(img, 0, img.length));
        	actionBar.setLogo(logoDrawable);
        } else {
                actionBar.setLogo(R.drawable.logo);
        }
	}

}
