/*
 * Builds a four-tab settings screen, and each tab hosts another activity started by an Intent.
 * onCreate adds the tabs, marks the first as selected with a lighter grey and the rest with a
 * darker one, and sets every tab's height from heightValue scaled by screen density. onTabChanged
 * resets all tabs to the darker grey, reapplies the heights and lightens the current tab, so
 * exactly one tab appears selected.
 */
package com.pelvorio;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;

import com.pelvorio.functions.GlobalVariables;

public class Settings extends TabActivity implements TabHost.OnTabChangeListener {
	final String TABS_TAG_1 = "Tag 1";
	final String TABS_TAG_2 = "Tag 2";
	final String TABS_TAG_3 = "Tag 3";
	final String TABS_TAG_4 = "Tag 4";
	TabHost tabHost;
	GlobalVariables appVariables;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
	    // The listener is registered before the tabs are added; onTabChanged reads the tab widget.
	    tabHost = getTabHost();
	    tabHost.setOnTabChangedListener(this);

        TabHost.TabSpec spec;

        spec = tabHost.newTabSpec(getString(R.string.settings_tab_1));
 		// Each tab's content is a whole activity launched from the Intent, not an inflated view.
 		spec.setContent(new Intent(this, Settings_auth.class));
 	 	spec.setIndicator(null, getResources().getDrawable(R.drawable.device_access_accounts));
 	 	spec.setIndicator("", getResources().getDrawable(R.drawable.device_access_accounts));
		tabHost.addTab(spec);

        spec = tabHost.newTabSpec(getString(R.string.settings_tab_2));
 		spec.setContent(new Intent(this, Settings_main.class));
 	 	spec.setIndicator("", getResources().getDrawable(R.drawable.device_access_storage));
		tabHost.addTab(spec);

        // The settings_tab_4 tab is added third and settings_tab_3 fourth, so tab ids follow the
        // string resources rather than their position.
        spec = tabHost.newTabSpec(getString(R.string.settings_tab_4));
 		spec.setContent(new Intent(this, Settings_notification.class));
 	 	spec.setIndicator("", getResources().getDrawable(R.drawable.email));
		tabHost.addTab(spec);
		
        spec = tabHost.newTabSpec(getString(R.string.settings_tab_3));
 		spec.setContent(new Intent(this, Settings_service.class));
 	 	spec.setIndicator("", getResources().getDrawable(R.drawable.action_settings));
		tabHost.addTab(spec);
		
        // Tab 0 is the one selected at start, so it gets the lighter #CCCCCC and the others
        // #999999, the same colors onTabChanged uses.
        for(int i=0;i<tabHost.getTabWidget().getChildCount();i++) {
          if (i == 0) {
	        tabHost.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor("#CCCCCC"));
            tabHost.getTabWidget().setStripEnabled(false);
            tabHost.getTabWidget().setDividerDrawable(null);
          } else {
	        tabHost.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor("#999999"));
            tabHost.getTabWidget().setStripEnabled(false);
            tabHost.getTabWidget().setDividerDrawable(null);
          }
       }
        
 	for(int i=0;i<tabHost.getTabWidget().getTabCount();i++) {
 		// Converts heightValue from dp to pixels: 50 at density 1.5 gives 75, at 2.0 gives 100,
 		// and the int cast drops any fraction.
 		tabHost.getTabWidget().getChildAt(i).getLayoutParams().height = (int) (this.heightValue *this.getResources().getDisplayMetrics().density);

 		}
         }
    	/**
    	 * Tab height in dp, used by onCreate and onTabChanged.
    	 */
    	int heightValue =50;

		TabHost.TabContentFactory TabFactory = new TabHost.TabContentFactory(){

			@Override
			public View createTabContent(String tag) {
				View view = null;
				if(tag == getString(R.string.settings_tab_1))
					view = getLayoutInflater().inflate(R.layout.settings_auth, null);
				else if (tag == getString(R.string.settings_tab_2))
					view = getLayoutInflater().inflate(R.layout.settings_main, null);
				else if (tag == getString(R.string.settings_tab_3))
					view = getLayoutInflater().inflate(R.layout.settings_settings, null);
				return view;
			}
		};
        
	@Override
	public void onTabChanged(String tabId) {
		// Every tab is first reset to the unselected color; only after that is the current tab
		// lightened, so the previously selected tab loses its highlight.
		for(int i=0;i<tabHost.getTabWidget().getChildCount();i++) {
			tabHost.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor("#999999"));
            tabHost.getTabWidget().setStripEnabled(false);
            tabHost.getTabWidget().setDividerDrawable(null);
	    }
		for(int i=0;i<tabHost.getTabWidget().getTabCount();i++){
			tabHost.getTabWidget().getChildAt(i).getLayoutParams().height = (int) (this.heightValue *this.getResources().getDisplayMetrics().density);
		}
	       // getCurrentTab() already holds the newly selected index when the listener runs.
	       tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).setBackgroundColor(Color.parseColor("#CCCCCC"));

	}

}
