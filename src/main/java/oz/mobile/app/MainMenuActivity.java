/*
 * Hosts the main screen: a calls menu and a settings menu take turns filling the same top and
 * middle containers, and two tab buttons switch between them. onCreate initialises Settings,
 * starts and binds CallGeneratorService, loads a banner ad and runs first-launch setup. The
 * service connection keeps the remote API in Settings and registers mServiceListener, whose
 * callbacks refresh the calls menu. Lifecycle calls go to whichever menu is visible. Settings are
 * saved on pause once the screen has resumed, and the service is unbound on back or on destroy.
 */
package oz.mobile.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import oz.mobile.common.AppRate;

public class MainMenuActivity extends Activity {
    private Activity mActivity = null;
    private View mTopView = null;
    private View mMidView = null;
    private View mBottomView = null;
    private CallsMenu   mCallsMenu = null;
    private SettingsMenu    mSettingsMenu = null;
    private AppRate     mAppRate = null;
    private AdView      mAdViewBanner= null;
    private boolean     mFinishedLoading = false;
    /**
     * Copy of the first-launch flag, taken before onCreate clears Settings.AppFirstLaunch, so the
     * later service callback still knows this is the first run.
     */
    private boolean     mFirstRun = false;

    private String getTag( )
    {
        return this.getClass( ).getName( );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Settings has to be initialised before its flags and language are read below.
        Settings.Init(getApplicationContext());
        Settings.RefreshInterfaceLanguage();
        mActivity = this;

        if (Settings.AppFirstLaunch)
            mFirstRun = true;

        Intent  intent = new Intent(CallGeneratorService.class.getName());
        intent.setClass(this, CallGeneratorService.class);
        intent.setPackage(CallGeneratorService.class.getPackage().getName());
        // The service is started as well as bound, so it keeps running after this activity
        // unbinds.
        startService(intent);
        bindService(intent, mServiceConnection, BIND_AUTO_CREATE);

        setContentView(R.layout.main_menu);
        mAdViewBanner = (AdView)findViewById(R.id.adView);

        // The emulator and the id held in admobe_publisher_id are registered as test devices for
        // the banner request.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice(getString(R.string.admobe_publisher_id))
                .build();
        mAdViewBanner.loadAd(adRequest);


        setTopView(findViewById(R.id.linearLayoutUpRoot));
        setMidView(findViewById(R.id.linearLayoutRoot));
        // No bottom container is used, so both menus receive null for it and clearViews skips it.
        setBottomView(null);

        mCallsMenu = new CallsMenu(this,getTopView(),getMidView(),getBottomView());
        mSettingsMenu = new SettingsMenu(this,getTopView(),getMidView(),getBottomView());

        findViewById(R.id.buttonCalls).setOnClickListener(mCallsOnClickListener);
        findViewById(R.id.buttonSettings).setOnClickListener(mSettingsOnClickListener);

        setViewToScheduleCalls();

        mAppRate = new AppRate(mActivity)
                .setMinDaysUntilPrompt(Constants.RATING_DAYS_UNTIL_PROMPT)
                .setMinLaunchesUntilPrompt(Constants.RATING_LAUNCHES_UNTIL_PROMPT)
                .setShowIfAppHasCrashed(false);

        mAppRate.init();

        // First launch only: default screen types are stored, and the flag is cleared and saved so
        // this block runs once; then the user is offered screen configuration.
        if (Settings.AppFirstLaunch) {
            detectAndSetCallScreens();

            Settings.AppFirstLaunch = false;
            Settings.savePreferences();
            suggestToConfigCallScreen();
        }
    }

    /**
     * Empties each non-null container before the other menu draws into it.
     */
    private void clearViews() {
        if (null != getTopView())
            ((LinearLayout)getTopView()).removeAllViews();
        if (null != getMidView())
            ((LinearLayout)getMidView()).removeAllViews();
        if (null != getBottomView())
            ((LinearLayout)getBottomView()).removeAllViews();
    }

    /**
     * Assigns fixed default screen types without inspecting the device.
     */
    private void detectAndSetCallScreens() {
        Settings.IncomingScreenType = IncommingCallActivity.SCREEN_TYPE_9;
        Settings.CallScreenType = CallActivity.SCREEN_TYPE_LG_KITKAT;
    }

    private void suggestToConfigCallScreen() {
        try {
            AlertDialog alert = new AlertDialog.Builder(mActivity)
            .setTitle(getString(R.string.app_name))
            .setMessage(getString(R.string.config_msg_choose_calling_screen))
            .setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(mActivity, ConfigCallScreenMenuActivity.class);
                    intent.putExtra(ConfigCallScreenMenuActivity.PARAM_AUTO_START_SCREEN_CONFIG, true);
                    startActivity(intent);
                }
            })
            .setNegativeButton(getString(R.string.button_no), null)
            .create();
            alert.show();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        // Marks loading as done, so onPause saves settings only after a completed resume.
        mFinishedLoading = true;
        if (null != mAdViewBanner)
            mAdViewBanner.resume();
        // Only the visible menu gets the resume call.
        if (mCallsMenu.isVisible())
            mCallsMenu.onResume();
        else
            mSettingsMenu.onResume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        saveSettings();
        if (null != mAdViewBanner)
            mAdViewBanner.pause();
        if (mCallsMenu.isVisible())
            mCallsMenu.onPause();
        else
            mSettingsMenu.onPause();
        super.onPause();
    }

    private View.OnClickListener    mCallsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setViewToScheduleCalls();
        }
    };
    private View.OnClickListener    mSettingsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setViewToSettings();
        }
    };
    private void setViewToSettings() {
        if(!mSettingsMenu.isVisible()) {
            clearViews();
            mCallsMenu.setVisible(false);
            mSettingsMenu.display();
            findViewById(R.id.buttonSettings).setBackgroundColor(getResources().getColor(R.color.splitter_grey));
            findViewById(R.id.buttonCalls).setBackgroundColor(getResources().getColor(R.color.black));
            findViewById(R.id.scrollViewRoot).setBackgroundColor(getResources().getColor(R.color.black));
        }
    }
    private void setViewToScheduleCalls() {
        if (!mCallsMenu.isVisible()) {
            clearViews();
            mSettingsMenu.setVisible(false);
            mCallsMenu.display();
            findViewById(R.id.buttonCalls).setBackgroundColor(getResources().getColor(R.color.splitter_grey));
            findViewById(R.id.buttonSettings).setBackgroundColor(getResources().getColor(R.color.black));
            findViewById(R.id.scrollViewRoot).setBackgroundColor(getResources().getColor(R.color.dark_grey3));
        }
    }

    protected void handleUILanguageSelection() {
        restartActivity();
    }

    /**
     * Finishing and relaunching with the same intent re-creates the screen, so the newly chosen
     * interface language is applied.
     */
    private void restartActivity() {
        Intent  intent = getIntent();
        finish();
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Recipient selection results go to the calls menu, and a successful language choice
        // restarts the activity; other request codes are ignored.
        switch (requestCode) {
            // recipient selection requests
            case CallsMenu.REQUEST_CODE_ADD_CALL:
            case CallsMenu.REQUEST_CODE_ADD_SMS:
                mCallsMenu.handleActivityResult(requestCode, resultCode, data);
                break;
            // interface language selection request
            case SettingsMenu.REQUEST_CODE_SELECT_UI_LANGUAGE:
                if (resultCode == RESULT_OK)
                    handleUILanguageSelection();
                break;
        }
    }

    /**
     * Can run twice, from onBackPressed and then onDestroy. unbindService throws on a connection
     * that is no longer bound, so every Throwable is swallowed.
     */
    private void unbindFromService() {
        try {
            if (null != Settings.CallGeneratorServieAPI)
                Settings.CallGeneratorServieAPI.removeListener(mServiceListener);
            unbindService(mServiceConnection);
        }
        catch (Throwable e) {
        }
    }

    @Override
    protected void onDestroy() {
        if (null != mAdViewBanner) {
            mAdViewBanner.destroy();
            mAdViewBanner = null;
        }
        unbindFromService();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        unbindFromService();
        super.onBackPressed();
    }

    public View getTopView() {
        return mTopView;
    }

    public void setTopView(View mTopView) {
        this.mTopView = mTopView;
    }

    public View getMidView() {
        return mMidView;
    }

    public void setMidView(View mMidView) {
        this.mMidView = mMidView;
    }

    public View getBottomView() {
        return mBottomView;
    }

    public void setBottomView(View mBottomView) {
        this.mBottomView = mBottomView;
    }

    private void saveSettings() {
        // Skips saving when onPause arrives before any onResume.
        if (mFinishedLoading)
            Settings.SaveSettings();
    }

    private ServiceConnection   mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is wrapped in its AIDL proxy and kept in Settings, which
            // unbindFromService also reads to remove the listener.
            Settings.CallGeneratorServieAPI = CallGeneratorServiceAPI.Stub.asInterface(service);

            try {
                // Existing listeners are cleared first, so a re-created activity does not leave an
                // earlier registration beside the new one.
                Settings.CallGeneratorServieAPI.clearAllListners();
                Settings.CallGeneratorServieAPI.addListener(mServiceListener);
                // Uses mFirstRun because Settings.AppFirstLaunch has already been cleared in
                // onCreate by the time this callback is delivered.
                if (mFirstRun)
                    mCallsMenu.scheduleActiveTasks();
            }
            catch (RemoteException ex) {
            }
            catch (NullPointerException e) {

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };
    private CallGeneratorServiceListener.Stub mServiceListener = new CallGeneratorServiceListener.Stub() {
        @Override
        public void handleUpdate() throws RemoteException {
        }
        // A cancelled task and a generated call both change the schedule on screen, so each
        // refreshes the calls menu; handleUpdate and cancelAllTasks do nothing.
        @Override
        public void cancelTask(int taskId) throws RemoteException {
            mCallsMenu.refresh();
        }
        @Override
        public void generatedCall() throws RemoteException {
            mCallsMenu.refresh();
        }
        @Override
        public void cancelAllTasks() throws RemoteException {
        }
    };

}
