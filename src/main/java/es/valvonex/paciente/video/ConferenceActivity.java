/*
 * Shows a video conference screen started from the web app. onCreate first checks camera and
 * microphone access; if any is missing it hands the conference parameters to PermissionsActivity
 * and finishes, otherwise it URL-decodes and parses the JSON parameters, starts the static
 * ConferenceController, shows AVChatSessionFragment and passes the room, user and credential
 * values to the controller. Fragment transactions wait until the activity is resumed, tracked by
 * mIsAlive and mNeedShowFragment. finish removes the fragment and logs out, and onDestroy tells
 * the web page the conference ended.
 */
package es.valvonex.paciente.video;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import es.valvonex.paciente.NativeWebAppInterface;
import es.valvonex.paciente.R;
import es.valvonex.paciente.video.fragments.AVChatSessionFragment;
import es.valvonex.paciente.video.fragments.BaseFragment;

import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ConferenceActivity extends Activity {
    public static final String TAG = "quickblox";
    /**
     * Must match the extra name MainActivity uses when starting this activity; it holds the
     * URL-encoded JSON parameter string.
     */
    public static String CONFERENCE_INFO = "conferenceInfo";

    /**
     * Static, so one controller outlives activity instances, including those recreated on
     * rotation; onCreate reuses it and calls its onCreate with each new activity.
     */
    private static ConferenceController conferenceController;
    private static final String STATE_FRAGMENT = "current_fragment";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private PermissionsChecker checker;

    /**
     * Both are required before the conference starts; the same array is passed to
     * PermissionsActivity.
     */
    String[] PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
    };

    /**
     * Implemented by view tags that build their own context menu; see onCreateContextMenu.
     */
    public interface MenuList {
        void fill(View source, ContextMenu menu);
    }

    protected BaseFragment current_fragment = null;
    private MenuItem mSettingsMenuItem = null;
    protected MenuItem mInformationMenuItem = null;
    protected MenuItem mSignalStrengthMenuItem = null;
    protected MenuItem mSecureNetworkMenuItem = null;

    /**
     * True only between onResume and onPause; showFragment defers its transaction while false.
     */
    private boolean mIsAlive = false;
    /**
     * Set when a fragment was requested while paused; onResume shows current_fragment and clears
     * it.
     */
    private boolean mNeedShowFragment = false;
    private AlertDialog callDialogBuilder = null;
    private BroadcastReceiver mRegistrationBroadcastReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        checker = new PermissionsChecker(getApplicationContext());
        // With a permission missing, the activity ends here without parsing parameters or creating
        // the controller.
        if (!checkPermission()) {
            finish();
        } else {
            ApplicationSettings settings = new ApplicationSettings(this);
            settings.put("use_custom_render", Boolean.toString(false));
            settings.save();

            String roomId = "";
            String roomName = "";
            String userId = "";
            String userName = "";
            String authKey = "";
            String authSecret = "";
            String accountKey = "";
            String appId = "";

            Intent intent = getIntent();
            String conferenceInfoString = intent.getStringExtra(CONFERENCE_INFO);
            conferenceInfoString = URLDecoder.decode(conferenceInfoString);
            Log.i("ConferenceActivity", "getStringExtra received");
            // org.json getString throws for a missing key, so fields read before the failure keep
            // their values and the rest stay empty: without user_id, roomId and roomName are set
            // but the user and credential fields remain empty strings.
            try {
                JSONObject jsonObj = new JSONObject(conferenceInfoString);
                roomId = jsonObj.getString("room_id");
                roomName = jsonObj.getString("room_name");
                userId = jsonObj.getString("user_id");
                userName = jsonObj.getString("user_name");
                authKey = jsonObj.getString("auth_key");
                authSecret = jsonObj.getString("auth_secret");
                accountKey = jsonObj.getString("account_key");
                appId = jsonObj.getString("app_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Singleton.
            if (conferenceController == null) {
                conferenceController = new ConferenceController();
            }
            conferenceController.onCreate(this);

            setContentView(R.layout.vc_host_activity);

            // After recreation the saved fragment is restored and the controller is not asked to
            // join again; only a fresh start calls onMainActivityCreated.
            if (savedInstanceState != null) {
                current_fragment = (BaseFragment) getFragmentManager().getFragment(savedInstanceState, STATE_FRAGMENT);
                showFragment(current_fragment);
            } else {
                current_fragment = AVChatSessionFragment.newInstance(mSignalStrengthMenuItem, mSecureNetworkMenuItem, mInformationMenuItem);
                // mIsAlive is still false during onCreate, so this only marks the fragment as
                // pending and onResume commits the transaction.
                showFragment(current_fragment);
                try {
                    conferenceController.onMainActivityCreated(this, userId, userName, roomId, roomName, appId, authSecret, authKey, accountKey);
                } catch (Exception e) {

                    Log.e(TAG, "onCreate exception: ", e);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Stores a reference to the current fragment so onCreate can restore it; a fragment not
        // held by the manager makes putFragment throw, which is only logged.
        try {
            getFragmentManager().putFragment(bundle, STATE_FRAGMENT, current_fragment);
        } catch (Exception e) {
            Log.e(TAG, "onSaveInstanceState exception: ", e);
        }
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "*** ConferenceActivity.onDestroy() ***");
        try {
            // Notifies the web page through the shared bridge, only when the screen closes: a
            // rotation also destroys it while the call goes on. Failures are swallowed so
            // destruction always continues.
            if (isFinishing())
                NativeWebAppInterface.getInstance().executeNativeCallback("conferenceFinished", "");
        } catch (Exception e ) { }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Orientation follows the device sensor from each resume onwards.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        super.onResume();
        mIsAlive = true;

        if (mNeedShowFragment) {
            showFragment(current_fragment);
            mNeedShowFragment = false;
        }

    }

    @Override
    protected void onPause() {
        Log.e(TAG, "*** ConferenceActivity.onPause() ***");

        super.onPause();
        mIsAlive = false;

        Log.e(TAG, "*** ConferenceActivity.onPause() finished ***");
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Views opt in by setting a MenuList as their tag; any other tag or none leaves the menu
        // unchanged.
        Object object = v.getTag();
        if (object != null) {
            if (object instanceof MenuList) {
                ((MenuList) object).fill(v, menu);
            }
        }
    }

    /**
     * Overrides finish so each finish call detaches the fragment and logs out of the controller
     * first; errors are logged and super.finish still runs.
     */
    public void finish() {
        Log.e(TAG, "*** ConferenceActivity.finish() ***");
        try {
            if (current_fragment != null) {
                removeFragment(current_fragment);
                current_fragment = null;
            }
            conferenceController.logout();

        } catch (Exception e) {
            Log.e(TAG, "ConferenceActivity.finish:" + e.getMessage());
        }
        super.finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The information, signal and secure-network items start hidden; the signal item shows a
        // SignalBar as its action view.
        getMenuInflater().inflate(R.menu.vc_main_menu, menu);
        mSettingsMenuItem = menu.findItem(R.id.menu_settings);

        mInformationMenuItem = menu.findItem(R.id.menu_information);
        mInformationMenuItem.setVisible(false);

        mSignalStrengthMenuItem = menu.findItem(R.id.menu_signal_strenth);
        SignalBar v = new SignalBar(this);
        mSignalStrengthMenuItem.setActionView(v);
        mSignalStrengthMenuItem.setVisible(false);

        mSecureNetworkMenuItem = menu.findItem(R.id.menu_secure_network);
        mSecureNetworkMenuItem.setVisible(false);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Keeps the secure-network item disabled each time the menu is prepared.
        MenuItem item = menu.findItem(R.id.menu_secure_network);
        item.setEnabled(false);

        return true;
    }

    /**
     * Replaces whatever is in the host container and records the transaction on the back stack
     * under the fragment's simple class name, so Back can pop it. While paused it only marks the
     * request pending; a null fragment is ignored.
     */
    protected void showFragment(Fragment fragment) {
        if (!mIsAlive) {
            mNeedShowFragment = true;
        } else if (fragment != null) {
            try {
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.host_activity, fragment);
                fragmentTransaction.addToBackStack(fragment.getClass().getSimpleName());
                fragmentTransaction.commit();
            } catch (Exception err) {
                Log.e(TAG, "showFragment " + err);
            }
        }
    }

    private void addFragment(Fragment fragment) {
        if (fragment != null) {
            try {
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.host_activity, fragment);

                fragmentTransaction.show(fragment);
                fragmentTransaction.hide(current_fragment);

                fragmentTransaction.commit();
            } catch (Exception err) {
                Log.e(TAG, "addFragment " + err);
            }
        }
    }

    private void removeFragment(Fragment fragment) {
        Log.e(TAG, "*** ConferenceActivity.removeFragment(" + fragment.toString() + ") ***");
        if (fragment != null) {
            try {
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.remove(current_fragment);
                fragmentTransaction.show(fragment);
                fragmentTransaction.commit();
            } catch (Exception err) {
                Log.e(TAG, "removeFragment " + err);
            }
        }
    }

    /**
     * A fragment returning false from onBackPressed consumes the press. If it returns true and
     * offers a back fragment, that fragment is shown and becomes current; otherwise, or on an
     * exception, the default Back handling runs.
     */
    @Override
    public void onBackPressed() {
        try {
            if (current_fragment != null) {
                if (!current_fragment.onBackPressed()) {
                    return;
                }

                BaseFragment backFragment = current_fragment.getBackFragment();
                if (backFragment != null) {
                    showFragment(backFragment);
                    current_fragment = backFragment;

                    return;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "");
        }

        super.onBackPressed();
    }

    /**
     * Returns true only when every permission in PERMISSIONS is held; otherwise it starts
     * PermissionsActivity and returns false so onCreate finishes.
     */
    private boolean checkPermission() {
        boolean result = true;
        if (checker.lacksPermissions(PERMISSIONS)) {
            startPermissionsActivity();

            result = false;
        }

        return result;
    }

    /**
     * Forwards the conference extra still URL-encoded, together with the permission list.
     */
    private void startPermissionsActivity() {
        Intent intent = getIntent();
        String conferenceInfoString = intent.getStringExtra(CONFERENCE_INFO);
        PermissionsActivity.startActivityWithConferenceCallback(this, conferenceInfoString, PERMISSIONS);
    }

    private boolean checkPlayServices() {
        return true;
    }

    /**
     * Returns the shared static controller, which stays null until some onCreate gets past the
     * permission check.
     */
    public ConferenceController getConferenceController() {
        return conferenceController;
    }
}
