/*
 * Runs a one-shot permission request for the conference screen. The static starter packs the
 * conference info and the permission list into the intent, and onCreate requests them at once. The
 * result callback then either relaunches ConferenceActivity with that info or only closes.
 */
package es.valvonex.paciente.video;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

/**
 * Asks for the permissions the conference needs. When all are granted, ConferenceActivity starts
 * again with the same conference info; either way this screen then closes.
 */
public class PermissionsActivity extends Activity {
    private static final String EXTRA_PERMISSIONS = "permissions";
    /**
     * Any result arriving with another request code only closes the screen.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 0;

    public static void startActivityWithConferenceCallback(Activity activity, String conferenceInfo, String[] permissions) {
        Intent intent = new Intent(activity, PermissionsActivity.class);
        intent.putExtra(ConferenceActivity.CONFERENCE_INFO, conferenceInfo);
        intent.putExtra(EXTRA_PERMISSIONS, permissions);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asked on every onCreate, so a recreated screen asks again.
        ActivityCompat.requestPermissions(this, getIntent().getStringArrayExtra(EXTRA_PERMISSIONS), PERMISSIONS_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUEST_CODE && allGranted(grantResults)) {
            Intent intent = new Intent(this, ConferenceActivity.class);
            // Read back from this screen's own intent, so the conference info passes through
            // unchanged.
            intent.putExtra(ConferenceActivity.CONFERENCE_INFO, getIntent().getStringExtra(ConferenceActivity.CONFERENCE_INFO));
            startActivity(intent);
        }
        // Reached on both outcomes, so after a denial the user returns to the screen below without
        // a conference.
        finish();
    }

    /**
     * An empty result, a cancelled request, counts as not granted.
     */
    private static boolean allGranted(int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        // Reached only when no entry was denied; the length test turns an empty array into false.
        return grantResults.length > 0;
    }
}
