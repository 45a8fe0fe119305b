package com.pelsatro.goddess.fragment;

import android.app.Fragment;

/**
 * An empty fragment that holds the activity's place.
 */
public class PlaceholderFragment extends Fragment {
}
