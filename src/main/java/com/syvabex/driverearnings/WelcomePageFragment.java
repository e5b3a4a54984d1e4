/*
 * Supplies the first welcome page by inflating its fixed layout, leaving attachment to the
 * container to the fragment framework.
 */
package com.syvabex.driverearnings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class WelcomePageFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_welcome_page1, container, false);
    }
}
