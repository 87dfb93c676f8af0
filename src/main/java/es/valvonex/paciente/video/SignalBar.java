package es.valvonex.paciente.video;

import android.content.Context;
import android.view.View;

/**
 * The signal strength menu item's action view.
 */
public class SignalBar extends View {
    public SignalBar(Context context) {
        super(context);
    }
}
