/*
 * Base activity that tracks how many fragment levels deep the user is and keeps the support action
 * bar in step. Adding a level shows the up arrow and hides the page indicator. The back key pops
 * one back stack entry and removes a level, and reaching zero restores the stored title. Titles go
 * to a custom toolbar_title view with a fade, and a stored copy is kept for that restore. The
 * notice dialog callbacks only log.
 */
package pl.sybebex.floorplans.ui.activity;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.viewpagerindicator.IconPageIndicator;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import pl.sybebex.floorplans.Log;
import pl.sybebex.floorplans.R;
import pl.sybebex.floorplans.ui.fragment.dialogs.NoticeDialogFragment;

public abstract class BaseActionBarActivity extends ActionBarActivity implements NoticeDialogFragment.NoticeDialogListener{

	protected static final String TAG=BaseActionBarActivity.class.getSimpleName();
	/**
	 * Depth counter. removeInceptionLevel never takes it below zero, while setInceptionLevel
	 * writes it directly without updating the action bar.
	 */
	private int inceptionLevel=0;
	private String currentTitle;
	private String storedTitle;
	protected IconPageIndicator mIndicator;
	protected boolean mIsDetailedView;	
	protected SmoothProgressBar mProgressBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	public int getInceptionLevel() {
		return inceptionLevel;
	}

	public void setInceptionLevel(int inceptionLevel) {
		this.inceptionLevel = inceptionLevel;
	}
	
	public void addInceptionLevel() {
		this.inceptionLevel++;
		changeBackBehaviour();
		// Rebuilds the options menu so it can reflect the new depth.
		supportInvalidateOptionsMenu();
	}
	
	public void removeInceptionLevel() {
		// The menu is invalidated even when the level is already zero.
		supportInvalidateOptionsMenu();
		if(inceptionLevel>0){
			this.inceptionLevel--;
			changeBackBehaviour();
		}
	}
	

	public void showOrHideProgressBar(boolean show){
		Log.d(TAG, String.format("showOrHideProgressBar show: %s",show));
		if(mProgressBar!=null){
			mProgressBar.setVisibility(show?View.VISIBLE:View.GONE);
		}
	}
	
	public void changeBackBehaviour() {

		
		ActionBar mSab=getSupportActionBar();
		if(mSab!=null){
		
		
		if(inceptionLevel>0){
			showBackActionBarFeature(mSab, true);
		}
			else{
				showBackActionBarFeature(mSab, false);
			}
		// Only the top level gets the stored title back; deeper levels keep whatever title was set
		// last.
		if(inceptionLevel==0){
			restoreActionBarTitle();
		}
		}
		
	}
	
	/**
	 * The built-in title is turned off so only the animated custom view shows text. currentTitle
	 * changes only when an action bar exists, but storedTitle is saved whenever storeTitle is
	 * true.
	 */
	@TargetApi(12)
	public void setActionBarTitle(String title , boolean storeTitle){
		Log.d(TAG, "setActionBarTitle "+title+" "+storeTitle+" old "+storedTitle);
		ActionBar ab=getSupportActionBar();
		
		if(ab!=null){
			ab.setDisplayShowTitleEnabled(false);
			TextView titletv = (TextView) findViewById(R.id.toolbar_title);
			if(titletv!=null){			
				Animation anim = AnimationUtils.loadAnimation(this, R.anim.simple_alpha);
				titletv.setAnimation(anim);				
				titletv.setText(title);
				anim.start();
			}
			currentTitle=title;
		}
		if(storeTitle){
			storedTitle=title;			
		}
	}
	
	public void restoreActionBarTitle(){
		ActionBar ab=getSupportActionBar();
		if(ab!=null){
			TextView titletv = (TextView) findViewById(R.id.toolbar_title);
			if(titletv!=null){			
				titletv.setText(storedTitle);
			}
			Log.d(TAG, "restoreActionBarTitle to "+storedTitle);
		}
	}
	
	
	public void showBackActionBarFeature(ActionBar sab,boolean show) {
		sab.setDisplayHomeAsUpEnabled(show);		
		sab.setDisplayUseLogoEnabled(!show);

		if(mIndicator!=null){
			mIndicator.setVisibility(show?View.GONE:View.VISIBLE);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d(TAG, "onKeyDown ");
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The key is consumed only when a level was popped; otherwise normal back handling
			// runs.
			if(handleOnKeyBack()){				
				Log.d(TAG, "onKeyDown true");
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}
	
	public boolean  handleOnKeyBack(){ 
		Log.d(TAG, String.format("handleOnKeyBack inceptionLevel: %s",inceptionLevel));
		// In detail view nothing is popped and false is returned. For example, at level 2 and not
		// in detail view, one entry is popped, the level drops to 1 and true is returned.
		if (mIsDetailedView) {

			Log.d(TAG, "handleOnKeyBack "+mIsDetailedView);
		}else
		if (inceptionLevel > 0) {			
			getSupportFragmentManager().popBackStackImmediate();
			removeInceptionLevel();
			return true;
		}
		
	return false; 	
	}
	public String getStoredTitle() {
		return storedTitle;
	}
	
	public String getCurrentTitle() {
		return currentTitle;
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		Log.d(TAG, "onDialogPositiveClick "+dialog.getTag());		
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {	
		Log.d(TAG, "onDialogNegativeClick "+dialog.getTag());		
	}
	public void showDialogInfo(String msg, String pos, String neg, String tag){
    	NoticeDialogFragment newFragment = NoticeDialogFragment.newInstance(msg,pos,neg);
    	newFragment.show(getSupportFragmentManager(), tag);
	}
}
