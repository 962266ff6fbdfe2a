/*
 * Builds a tabbed screen of three tabs, each of which hosts an activity: the main screen, the
 * preferences and email editing. onCreate sets the layout, then adds the tabs in order through
 * setupTab, which asks createTabView for an indicator showing the label and icon; the first tab is
 * selected last.
 */
package com.dc.android;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.dc.android.email.EmailEditActivity;
import com.dc.android.preference.Preferences;

public class MainTabActivity extends TabActivity {
	
	TabHost tabHost = null;
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  setContentView(R.layout.tabmain);
	    
	  // tabHost must be assigned before any setupTab call, because setupTab reads it for both the
	  // context and addTab.
	  tabHost = getTabHost();
	  Intent intent;

	  //Main tab
	  intent = new Intent().setClass(this, MainActivity.class);
	  setupTab(intent, "Main", R.drawable.b_main);
	  
	  //Settings tab
	  intent = new Intent().setClass(this, Preferences.class);
	  setupTab(intent, "Settings", R.drawable.b_settings);
	  
	  //Email tab
	  intent = new Intent().setClass(this, EmailEditActivity.class);
	  setupTab(intent, "Email", R.drawable.b_email);
	  
	  // Index 0 is the "Main" tab, since tabs are numbered in the order they were added.
	  tabHost.setCurrentTab(0);
	 }
	 
	 private void setupTab(Intent intent, String text, int drawableId) {
	  View tabview = createTabView(tabHost.getContext(), text, drawableId);
	  // The label text also serves as the tab's tag.
	  TabHost.TabSpec spec = tabHost.newTabSpec(text).setIndicator(tabview);
	  spec.setContent(intent);
	  tabHost.addTab(spec);  
	 }
	    
	 private static View createTabView(Context context, String text, int drawableId) {
	  // The view is inflated with no parent and is attached later, when the tab host uses it as
	  // the indicator.
	  View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
	  TextView tv = (TextView) view.findViewById(R.id.tabsText);
	  tv.setText(text);
	  ImageView image = (ImageView) view.findViewById(R.id.tabsImage);
	  image.setImageResource(drawableId);
	  return view;
	 }

}
