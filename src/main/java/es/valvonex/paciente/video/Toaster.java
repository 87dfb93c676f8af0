/*
 * Shows a message as a short-duration toast over the given activity.
 */
package es.valvonex.paciente.video;

import android.app.Activity;
import android.widget.Toast;

public class Toaster {
    public static void shortToast(Activity activity, String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }
}
