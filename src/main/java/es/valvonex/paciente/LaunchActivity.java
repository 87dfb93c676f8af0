/*
 * Forwards each launch to MainActivity, copying the incoming intent's data URI so deep links reach
 * it, then finishes so Back does not return to this screen.
 */
package es.valvonex.paciente;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class LaunchActivity extends Activity {


	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("LaunchActivity", "onCreate");
        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.setData(getIntent().getData());
        LaunchActivity.this.startActivity(mainIntent);
        LaunchActivity.this.finish();
	}
}
