/*
 * Shows a grid of eye lens entries and passes a tapped entry to the host activity. The list comes
 * from the fragment arguments set by newInstance, or, when there are none, from the names in the
 * "eyes" asset folder. onViewCreated loads the list, wraps it in an EyeAdapter and registers the
 * fragment as the grid's click listener. The host must implement OnEyeSelectedListener: onAttach
 * checks this and keeps the reference, and onDetach clears it.
 */
package com.calrorio.AutoSharinganUchihaEyeChanger;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import java.io.IOException;
import java.util.Arrays;

public class EyeListFragment extends Fragment implements AdapterView.OnItemClickListener {

    OnEyeSelectedListener listener;
    private String[] lenses;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab, container, false);
    }

    /**
     * Stores the path list under the "lense_list" key, the same key that onViewCreated reads and
     * onSaveInstanceState writes.
     */
    protected static EyeListFragment newInstance(String[] pathList, boolean hair) {
        EyeListFragment f = new EyeListFragment();

        Bundle args = new Bundle();

        args.putStringArray("lense_list", pathList);

        f.setArguments(args);

        return f;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        GridView grideye = (GridView) view.findViewById(R.id.eye_grid);
        Bundle args = getArguments();
        // Without arguments, for instance when the fragment is built by its no-argument
        // constructor rather than newInstance, the asset folder's file names are listed instead.
        if (args == null) {
            try {
                lenses = getActivity().getAssets().list("eyes");
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            lenses = args.getStringArray("lense_list");
        }
        grideye.setAdapter(new EyeAdapter(view.getContext(), Arrays.asList(lenses)));
        grideye.setOnItemClickListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArray("lense_list", lenses);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throwing here stops a host that cannot receive selections as soon as the fragment
        // attaches, before any tap can happen.
        if (!(activity instanceof OnEyeSelectedListener)) {
            throw new IllegalArgumentException(activity
                    + " Must have implemented interface "
                    + OnEyeSelectedListener.class.getSimpleName());
        }

        this.listener = (OnEyeSelectedListener) activity;
    }

    @Override
    public void onDetach() {
        this.listener = null;
        super.onDetach();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The listener is cleared in onDetach(), so taps after that are dropped.
        if (listener != null) {
            // An entry starting with "#" is reported with type 1 and any other entry with type 0,
            // always together with the entry text; for example "#abc" gives (1, "#abc").
            listener.onEyeSelected(((String) parent.getItemAtPosition(position)).startsWith("#") ? 1 : 0, (String) parent.getItemAtPosition(position));
        }
    }

    public interface OnEyeSelectedListener {
        void onEyeSelected(int type, String res);
    }
    
}
