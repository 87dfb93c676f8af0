package es.valvonex.paciente.video.fragments;

import android.app.Fragment;

import es.valvonex.paciente.video.ConferenceActivity;
import es.valvonex.paciente.video.ConferenceController;

/**
 * A fragment of ConferenceActivity, which asks it how to handle back.
 */
public class BaseFragment extends Fragment {

    /**
     * True lets the activity handle back; false means the fragment has.
     */
    public boolean onBackPressed() {
        return true;
    }

    /**
     * The fragment that back returns to, or null when there is none.
     */
    public BaseFragment getBackFragment() {
        return null;
    }

    public ConferenceController app() {
        return ((ConferenceActivity) getActivity()).getConferenceController();
    }
}
