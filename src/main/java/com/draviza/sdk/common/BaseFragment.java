package com.draviza.sdk.common;

import androidx.fragment.app.Fragment;

/**
 * Base of the SDK's fragments (androidx). It adds nothing of its own.
 */
public class BaseFragment extends Fragment {
}
