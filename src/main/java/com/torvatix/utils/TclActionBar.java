/*
 * Inflates a custom layout and installs it as the Activity's action bar in place of the platform's
 * home, title and logo, then offers toggles for its home area (up arrow, icon, title), its menu
 * area (search, settings, send) and an extra container. The constructor runs cancelHomeDisplay and
 * then setDefaultCustomView, which must come before setOnClickListener and initDefaultState
 * because it assigns every view field they use. By default the home area finishes the Activity
 * when clicked, and search and settings each start their own Activity.
 */
package com.torvatix.utils;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvatix.R;
import com.torvatix.activity.AppSearchActivity;
import com.torvatix.activity.UserSettingsActivity;

public class TclActionBar{
	public static final String FLAG = "tclActionBar";
	
	private View mHomeContainer;
	private ImageView mIVActionbarUp;
	private ImageView mHomeIcon;
	private TextView mTVTilte;
	
	private View mMenuContainer;
	private ImageView mIVActionbarSearch;
	private ImageView mIVActionbarSettings;
	private View mActionbarSend;
	
	private RelativeLayout mCustomContainer;
	
	private Activity mContext;
	/**
	 * May be null when the Activity has no action bar; every use of it is guarded, so the custom
	 * view is then still inflated and wired but never attached.
	 */
	private ActionBar mActionBar;
	
	public TclActionBar(Activity context){
		mContext = context;
		mActionBar = mContext.getActionBar();
		initTclActionBar();
	}
	
	public void initTclActionBar(){
		cancelHomeDisplay();
		setDefaultCustomView();
		setOnClickListener();
		initDefaultState();
	}
	
	/**
	 * Default state: up arrow hidden but keeping its space, home area not clickable, menu area
	 * shown.
	 */
	public void initDefaultState(){
		setDisplayHomeAsUpEnabled(false);
		setDisplayMenu(true);
	}
	
	/**
	 * Clears the platform's own up, title, home and logo display so only the custom view shows.
	 */
	private void cancelHomeDisplay(){
        if(null != mActionBar) {
            mActionBar.setDisplayHomeAsUpEnabled(false);
            mActionBar.setDisplayShowTitleEnabled(false);
            mActionBar.setDisplayShowHomeEnabled(false);		
            mActionBar.setDisplayUseLogoEnabled(false);
        }
    }
    
	/**
	 * Swaps the up arrow's image for the drawer image and returns that view so the caller can
	 * attach its own handling; visibility is not changed here, so the arrow stays hidden until
	 * setDisplayHomeAsUpEnabled(true).
	 */
	public ImageView setDrawerButton(){
		mIVActionbarUp.setImageResource(com.torvatix.R.drawable.menu_button_normal);
		return mIVActionbarUp;
	}
	
    private void setDefaultCustomView(){
    	// Inflated with no parent, so the layout root's own layout params are dropped and the
    	// MATCH_PARENT params given to setCustomView apply instead.
    	RelativeLayout rl = (RelativeLayout)((LayoutInflater)mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.actionbar_custom_view, null);
    	mHomeContainer = rl.findViewById(R.id.home_container);
    	mIVActionbarUp = (ImageView) rl.findViewById(R.id.actionbar_up);
    	
    	mHomeIcon = (ImageView)rl.findViewById(R.id.home_icon);
		mTVTilte = (TextView)rl.findViewById(R.id.home_title);
		
		mMenuContainer = rl.findViewById(R.id.menu_container);
		mIVActionbarSearch = (ImageView) rl.findViewById(R.id.actionbar_search);
		mIVActionbarSettings = (ImageView) rl.findViewById(R.id.actionbar_settings);
		mActionbarSend = rl.findViewById(R.id.actionbar_send);
		
		// The send view starts hidden; setDisplaySendButon is the only place that shows it.
		mActionbarSend.setVisibility(View.GONE);
		mCustomContainer = (RelativeLayout)rl.findViewById(R.id.custom_container);
		if(null != mActionBar) {
		    mActionBar.setCustomView(rl, new ActionBar.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
			// The mask limits the change to DISPLAY_SHOW_CUSTOM, leaving the options cleared by
			// cancelHomeDisplay as they are.
			mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, 
					ActionBar.DISPLAY_SHOW_CUSTOM);
		}
    }
    
    private void setOnClickListener(){
    	mHomeContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mContext.finish();
			}
		});
    	
    	this.mIVActionbarSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mContext.startActivity(new Intent(mContext, AppSearchActivity.class));
			}
		});
    	
    	this.mIVActionbarSettings.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mContext.startActivity(new Intent(mContext, UserSettingsActivity.class));
			}
		});
    	
    }
    
    /**
     * Replaces the default finish-on-click handler. Android's setOnClickListener also makes the
     * view clickable, so this undoes a setClickable(false) from setDisplayHomeAsUpEnabled(false).
     */
    public void setBackListener(View.OnClickListener l){
    	mHomeContainer.setOnClickListener(l);
    }
    
    public void setDisplayHomeAsUpEnabled(boolean enable){
    	// Forced visible here, as in the title and icon toggles, so any of them undoes an earlier
    	// setDisplayShowHomeEnabled(false).
    	mHomeContainer.setVisibility(View.VISIBLE);
    	// INVISIBLE rather than GONE keeps the arrow's space, so the icon and title do not shift;
    	// disabling also stops clicks reaching the home handler.
    	mIVActionbarUp.setVisibility(enable?View.VISIBLE:View.INVISIBLE);
    	mHomeContainer.setClickable(enable);
    }
    
    public void setDisplayShowTitleEnabled(boolean enable){
    	mHomeContainer.setVisibility(View.VISIBLE);
    	mTVTilte.setVisibility(enable?View.VISIBLE:View.GONE);
    }
    
    public void setDisplayShowHomeEnabled(boolean enable){
    	mHomeContainer.setVisibility(enable?View.VISIBLE:View.GONE);
    }
    
    public void setDisplayIconEnabled(boolean enable){
    	mHomeContainer.setVisibility(View.VISIBLE);
    	mHomeIcon.setVisibility(enable?View.VISIBLE:View.GONE);
    }
    
    public String getActionBarTitle(){
    	// Returns an empty string rather than null when the title view is missing or holds no
    	// text.
    	if(mTVTilte != null && !TextUtils.isEmpty(mTVTilte.getText())){
    		return mTVTilte.getText().toString();
    	}
    	return "";
    }
    
    public void setActionBarTitle(String title){
    	// A null title clears the text and hides the title view; the home area itself stays
    	// visible.
    	if(title == null){
			mTVTilte.setText("");
			this.setDisplayShowTitleEnabled(false);
			return;
		}
		
    	this.setDisplayShowTitleEnabled(true);
		mTVTilte.setText(title);
	}
    
    public void setActionBarTitle(int resid){
    	this.setDisplayShowTitleEnabled(true);
		mTVTilte.setText(resid);
    }
    
    public void setActionBarIcon(int resid){
    	this.setDisplayIconEnabled(true);
    	mHomeIcon.setImageResource(resid);
    }
    
    public void setDisplayMenu(boolean enable){
    	mMenuContainer.setVisibility(enable?View.VISIBLE:View.GONE);
    }
    
    /**
     * Enabling shows the send view and hides search and settings in the same menu area; disabling
     * hides only the send view, leaving search and settings as they are.
     */
    public void setDisplaySendButon(boolean enable){
    	if(enable){
    		mMenuContainer.setVisibility(View.VISIBLE);
    		mActionbarSend.setVisibility(View.VISIBLE);
    		
    		mIVActionbarSearch.setVisibility(View.GONE);
        	mIVActionbarSettings.setVisibility(View.GONE);
    	}else{
    		mActionbarSend.setVisibility(View.GONE);
    	}
    }
    
    public void setCustomExtraView(View customView){
    	// Each call adds another child without removing earlier ones, full width and wrapping its
    	// height, and makes the container visible.
    	mCustomContainer.addView(customView, 
				new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
		mCustomContainer.setVisibility(View.VISIBLE);
    }
    
    public View getSendButton(){
    	return mActionbarSend;
    }
}
