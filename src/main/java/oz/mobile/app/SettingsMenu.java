/*
 * Builds the settings panel inside a host activity's middle container and wires up its rows. The
 * log-calls row and its checkbox toggle and save a flag held in Settings; the screen, language and
 * about rows start other activities. handleActivityResult reacts only to the language request: an
 * OK result finishes the host and starts it again with its own intent. The top and bottom views
 * are only stored and returned.
 */
package oz.mobile.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

@SuppressLint("InflateParams")
public class SettingsMenu {
	/**
	 * Public so the host can match this request code; handleActivityResult switches on it.
	 */
	public final static int REQUEST_CODE_SELECT_UI_LANGUAGE = 90;
	private final static int REQUEST_CODE_SHOW_ABOUT_ACTIVITY = 40;
	private Activity mActivity = null;
	private View mSettingsView = null;
	
	private View mTopView = null;
	private View mMidView = null;
	private View mBottomView = null;
	
	private boolean mVisible = false;
	
	public SettingsMenu( Activity activity, View topView, View midView, View bottomView ) {

		setActivity( activity );
		
		setTopView( topView );
		setMidView( midView );
		setBottomView( bottomView );
		
		setVisible( false);
	}

	public void display() {
		setVisible( true );
		
		loadGUI();
	}
	
	/**
	 * Rebuilds the panel on each call: the middle view, which must be a LinearLayout for the cast,
	 * is emptied before the new layout is added, so repeated display() calls don't stack copies.
	 */
	@SuppressLint("InflateParams")
	private void loadGUI() {
	    LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(mActivity.LAYOUT_INFLATER_SERVICE);
	    
	    LinearLayout parent = (LinearLayout) getMidView();
	    parent.removeAllViews();

		mSettingsView = inflater.inflate(R.layout.settings, null);
		mSettingsView.findViewById( R.id.relativeLayoutAbout ).setOnClickListener( mAboutOnClickListener );
		
	    mSettingsView.findViewById( R.id.relativeLayoutUILanguage ).setOnClickListener( mRelativeLayoutSelectInterfaceLanguageOnClickListener );
	    mSettingsView.findViewById( R.id.relativeLayoutSelectScreen ).setOnClickListener( mRelativeLayoutSelectScreenOnClickListener );
	    
		mSettingsView.findViewById( R.id.relativeLayoutLogCall ).setOnClickListener( mLogCallsOnClickListener );
	    mSettingsView.findViewById( R.id.checkBoxLogCall ).setOnClickListener( mLogCallsOnClickListener );

		parent.addView( mSettingsView );
		
		// Syncs the checkbox to the stored flag; this also writes the value back through
		// Settings.SaveSettings.
		setLogCalls( Settings.LogCall );
	}
	
	/**
	 * Sets the checkbox and Settings.LogCall together, then saves, so the view and the flag stay
	 * equal; mSettingsView must already be inflated by loadGUI.
	 */
	void setLogCalls( boolean value ) {
		CheckBox view = (CheckBox) mSettingsView.findViewById( R.id.checkBoxLogCall );
		view.setChecked( value );
		
		Settings.LogCall = value;
		Settings.SaveSettings();
	}
	
	boolean getLogCalls() {
		CheckBox view = (CheckBox) mSettingsView.findViewById( R.id.checkBoxLogCall );
		return view.isChecked();
	}
	
	private View.OnClickListener mLogCallsOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A click on the checkbox has already toggled it, so its new state is saved as is; a
			// click on the row has not, so the state is flipped here. Example: checkbox unchecked,
			// row tapped, getLogCalls() is false, setLogCalls(true).
			if ( v.getClass() == CheckBox.class ) {
				setLogCalls( getLogCalls() );
			} else {
				setLogCalls( !getLogCalls() );	
			}
		}
	};
	
	private View.OnClickListener mRelativeLayoutSelectScreenOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent( mActivity, ConfigCallScreenMenuActivity.class );
            mActivity.startActivity( intent );
		}
	};

	private View.OnClickListener mRelativeLayoutSelectInterfaceLanguageOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent( mActivity, SelectInterfaceLanguage.class );
            mActivity.startActivityForResult( intent, REQUEST_CODE_SELECT_UI_LANGUAGE );
		}
	};
	
	
	private View.OnClickListener mAboutOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent( mActivity, AboutActivity.class );
            mActivity.startActivityForResult( intent, REQUEST_CODE_SHOW_ABOUT_ACTIVITY );
		}
	};
	
	
	protected void handleUILanguageSelection() {
		restartActivity();
	}

	/**
	 * Finishing the activity and starting its own launch intent recreates it, so every view is
	 * rebuilt.
	 */
	private void restartActivity() {
		Intent intent = mActivity.getIntent();
		mActivity.finish();
		mActivity.startActivity( intent );
	}
	
	public void onPause() {
		
	}

	public void onResume() {
		display();
	}

	public void handleActivityResult( int requestCode, int resultCode, Intent data ) {
		switch ( requestCode ) {
			case REQUEST_CODE_SELECT_UI_LANGUAGE:
				// Any other result code leaves the activity as it is.
				if ( resultCode == Activity.RESULT_OK ) {
					handleUILanguageSelection();
				}
				break;
		}
	}

	public void refresh() {
		
	}
	
	public View getTopView() {
		return mTopView;
	}

	public void setTopView( View mTopView ) {
		this.mTopView = mTopView;
	}

	public View getMidView() {
		return mMidView;
	}

	public void setMidView( View mMidView ) {
		this.mMidView = mMidView;
	}

	public View getBottomView() {
		return mBottomView;
	}

	public void setBottomView( View mBottomView ) {
		this.mBottomView = mBottomView;
	}

	public Activity getActivity() {
		return mActivity;
	}

	public void setActivity( Activity mActivity ) {
		this.mActivity = mActivity;
	}

	public boolean isVisible() {
		return mVisible;
	}

	public void setVisible( boolean mVisible ) {
		this.mVisible = mVisible;
	}
}
