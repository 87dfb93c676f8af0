/*
 * Hosts the Cordova web app and links it to native features: after loading the start page it
 * exposes the shared NativeWebAppInterface to page script and registers itself as its listener, so
 * page calls arrive in onCordovaRequest. A startConference request opens ConferenceActivity, and
 * initBeaconSupport asks for fine location access and then prepares a Nearby Messages BLE scan
 * whose distance updates go back to the page through nativeBridge.callback. Once set up, the scan
 * is subscribed in onResume and unsubscribed in onPause. Intent URLs are passed to the page's
 * handleOpenURL two seconds after each resume.
 */
package es.valvonex.paciente;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.webkit.WebView;

import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.messages.Distance;
import com.google.android.gms.nearby.messages.IBeaconId;
import com.google.android.gms.nearby.messages.Message;
import com.google.android.gms.nearby.messages.MessageFilter;
import com.google.android.gms.nearby.messages.MessageListener;
import com.google.android.gms.nearby.messages.MessagesOptions;
import com.google.android.gms.nearby.messages.NearbyPermissions;
import com.google.android.gms.nearby.messages.StatusCallback;
import com.google.android.gms.nearby.messages.Strategy;
import com.google.android.gms.nearby.messages.SubscribeCallback;
import com.google.android.gms.nearby.messages.SubscribeOptions;

import es.valvonex.paciente.video.ConferenceActivity;

import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity implements NativeWebAppInterface.NativeWebAppInterfaceListener {
	
	// Nearby Beacon support
	private boolean beaconSupportStarted = false;

	/**
	 * Kept so beaconSubscribe can attach it to each new subscription; it is created once in
	 * doInitBeaconSupport and is null until then.
	 */
	private SubscribeCallback beaconSubscribeCallback;
	/**
	 * The same listener instance is passed to subscribe and unsubscribe, which is how the Messages
	 * client identifies the subscription to cancel.
	 */
	private MessageListener beaconMessageListener;
	
    private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();

    //Nearby Beacon Requestcode (unique to application)
    private boolean permissionChecked = false;
    /**
     * Request code for the location prompt; onRequestPermissionsResult only acts on results
     * carrying it.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        loadUrl(launchUrl);
        // The page calls NativeWebAppInterface.invoke() through this name.
        ((WebView) appView.getView()).addJavascriptInterface(NativeWebAppInterface.getInstance(), "NativeWebAppInterface");

        // The singleton bridge keeps only the latest listener, so a recreated activity replaces
        // the previous one here.
        NativeWebAppInterface.getInstance().setListener(this);

        Log.i("handleurl", "onCreate");
    }

    //************************************************************************************************************************************************************
    // for Beacon support
    private void initBeaconSupport() {
        // permissionChecked is set after the first request whatever the outcome, so later
        // initBeaconSupport calls from the page do nothing; when permission is missing, setup
        // continues in onRequestPermissionsResult instead of here.
        if (!permissionChecked) {
            if (checkLocationPermission()) {
                doInitBeaconSupport();
            }
            permissionChecked = true;
        }
    }

    //************************************************************************************************************************************************************
    // for Beacon support
    private void doInitBeaconSupport() {
        // The guard makes repeated calls harmless and marks setup as done, which is what lets
        // onResume and onPause start and stop the subscription; this method itself does not
        // subscribe.
        if (!beaconSupportStarted) {
            beaconSupportStarted = true;
            beaconSubscribeCallback = new SubscribeCallback() {
                @Override
                public void onExpired() {
                    super.onExpired();
                    Log.i(TAG, "Nearby onExpired");
                }
            };

            beaconMessageListener = new MessageListener() {
                @Override
                public void onFound(Message message) {
                    Log.d(TAG, "Found message: " + new String(message.getContent()));
                }

                @Override
                public void onLost(Message message) {
                    Log.d(TAG, "Lost sight of message: " + new String(message.getContent()));
                }

                @Override
                public void onDistanceChanged(Message message, Distance distance) {
                    Log.d(TAG, "Distance changed, message: " + message + ", new distance: " + distance);
                    // Precise readings beyond 40 m are dropped. Otherwise precise distances are
                    // divided by 4 and other accuracies pass through unchanged: a precise 20 m
                    // becomes 5.0, a precise 50 m is ignored, and a low-accuracy 60 m is reported
                    // as 60.0.
                    if ((distance.getMeters() > 40) && (distance.getAccuracy() == Distance.Accuracy.PRECISE)) {
                    } else {
                        double meters = distance.getMeters();
                        if (distance.getAccuracy() == Distance.Accuracy.PRECISE) {
                            meters /= 4;
                        }

                        // Only iBeacon messages are reported; the page receives two string
                        // arguments, for example 'BEACON_DETECTED','<uuid>:<major>:<minor>:5.0'.
                        if ("__i_beacon_id".equals(message.getType())) {
                            IBeaconId i = IBeaconId.from(message);
                            String distanceStr = String.valueOf(meters).replace(",", ".");
                            String paramsObject = String.format("'BEACON_DETECTED','%s:%s:%s:%s'", i.getProximityUuid(), i.getMajor(), i.getMinor(), distanceStr);
                            executeJavascript("nativeBridge.callback", paramsObject);
                        }
                    }
                }
            };

            // The client is built with BLE permissions to match the subscription options; the
            // registered status callback only logs permission changes.
            MessagesOptions options = new MessagesOptions.Builder()
                    .setPermissions(NearbyPermissions.BLE)
                    .build();
            Nearby.getMessagesClient(this, options).registerStatusCallback(new StatusCallback() {
                @Override
                public void onPermissionChanged(boolean permissionGranted) {
                    super.onPermissionChanged(permissionGranted);
                    Log.i(TAG, "Nearby onPermissionChanged");
                }
            });
        }
    }

    //************************************************************************************************************************************************************
    // for Beacon support
    private void beaconSubscribe() {
        Log.i(TAG, "Subscribing.");
        // The filter accepts beacons with this proximity UUID only; the null major and minor leave
        // those fields unconstrained.
        final UUID beacon = UUID.fromString("12345678-0000-0000-0000-000000000000");
        final MessageFilter filter = new MessageFilter.Builder()
                .includeIBeaconIds(beacon, null, null)
                .build();
        // BLE_ONLY restricts discovery to Bluetooth Low Energy, and the stored callback logs when
        // the subscription expires.
        SubscribeOptions options = new SubscribeOptions.Builder()
                .setStrategy(Strategy.BLE_ONLY)
                .setCallback(beaconSubscribeCallback)
                .setFilter(filter)
                .build();
        MessagesOptions msgoptions = new MessagesOptions.Builder()
                .setPermissions(NearbyPermissions.BLE)
                .build();
        Nearby.getMessagesClient(this, msgoptions).subscribe(beaconMessageListener, options);
    }

    //************************************************************************************************************************************************************
    // for Beacon support
    private void beaconUnsubscribe() {
        Log.i(TAG, "Unsubscribing.");
        MessagesOptions msgoptions = new MessagesOptions.Builder()
                .setPermissions(NearbyPermissions.BLE)
                .build();
        Nearby.getMessagesClient(this, msgoptions).unsubscribe(beaconMessageListener);
    }

    //************************************************************************************************************************************************************
    public void executeJavascript(String method, String params) {
        try {
            Log.d("cordova", "execute javascript " + method + "(" + params + ")");
            appView.loadUrl("javascript:" + method + "(" + params + ");");
            Log.d("cordova", "execute javascript DONE");
        } catch (Exception e) {
            Log.e("cordova", "executeJavascript ERROR", e);
        }
    }

    //************************************************************************************************************************************************************
    @Override
    public void onPause() {
        super.onPause();
        // Unsubscribing on pause and resubscribing on resume keeps the BLE scan active only while
        // the activity is in the foreground.
        if (beaconSupportStarted) {
            beaconUnsubscribe();
        }
    }

    //************************************************************************************************************************************************************
    @Override
    public void onResume() {
        Log.i("handleurl", "handleurl onResume:" + getIntent().getDataString());
        // Runs on every resume with the current intent, so an unchanged intent delivers the same
        // URL to handleOpenURL again after each resume.
        doHandleUrl(getIntent());

        super.onResume();
        if (beaconSupportStarted) {
            beaconSubscribe();
        }
    }

    //************************************************************************************************************************************************************
    // Passes the intent's URL to the web app's handleOpenURL after a short delay
    private void doHandleUrl(final Intent intent) {
        // The handler posts to the main thread, where appView is used; the runnable fires 2000 ms
        // later and does nothing when the intent has no data string.
        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                Log.i("handleurl", "handleurl run:" + intent.getDataString());
                if (intent.getDataString() != null && intent.getDataString().length() > 0) {
                    String url = intent.getDataString();
                    Log.i("handleurl", "handleurl start javascript:handleOpenURL('" + url + "')");
                    // escape so the URL stays inside the JavaScript string literal
                    String escapedUrl = url.replace("\\", "\\\\").replace("'", "\\'");
                    // For example, a URL containing it's reaches the page as the literal 'it\'s',
                    // keeping the call syntactically intact.
                    appView.loadUrl("javascript:handleOpenURL('" + escapedUrl + "');");
                    Log.i("handleurl", " handleurl DONE");
                }
            }
        };
        mainHandler.postDelayed(myRunnable, 2000);
    }

    //************************************************************************************************************************************************************
    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        Log.i("handleurl", "handleurl onNewIntent:" + newIntent.getDataString());
        // Replacing the activity's intent lets the following onResume pass the new URL to
        // doHandleUrl; otherwise getIntent would keep returning the launch intent.
        setIntent(newIntent);
    }


    //************************************************************************************************************************************************************
    @Override
    public void onCordovaRequest(String functionName, String paramsObject) {
        Log.i("nativebridge", "onCordovaRequest:" + functionName);

        // Names are matched exactly, each branch is checked independently, and unknown names are
        // ignored. The parameter string travels unchanged as the conferenceInfo extra, which
        // ConferenceActivity URL-decodes and parses as JSON.
        if (functionName.compareTo("startConference") == 0) {
            Intent intent = new Intent(getBaseContext(), ConferenceActivity.class);
            intent.putExtra("conferenceInfo", paramsObject);
            startActivity(intent);
        }

        if (functionName.compareTo("initBeaconSupport") == 0) {
            initBeaconSupport();
        }
    }

    //************************************************************************************************************************************************************
    //
    public boolean checkLocationPermission() {
        // Returns true only when fine location is already granted. Otherwise it starts an
        // asynchronous request, either directly or from the rationale dialog's OK button, and
        // returns false; the answer arrives later in onRequestPermissionsResult under
        // MY_PERMISSIONS_REQUEST_LOCATION.
        boolean result = false;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.ACCESS_FINE_LOCATION)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.title_location_permission)
                        .setMessage(R.string.text_location_permission)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                //Prompt the user once explanation has been shown
                                ActivityCompat.requestPermissions(MainActivity.this,
                                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                                        MY_PERMISSIONS_REQUEST_LOCATION);
                            }
                        })
                        .create()
                        .show();
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);
            }
        } else {
            result = true;
        }
        return result;
    }

    //************************************************************************************************************************************************************
    //
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Results for any other request code are ignored.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // A fresh permission check confirms the grant before the Nearby scan is set
                    // up.
                    if (ContextCompat.checkSelfPermission(this,
                            android.Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                        doInitBeaconSupport();
                    }

                } else {
                    doInitBeaconSupport();
                }
                return;
            }
        }

    }
}
