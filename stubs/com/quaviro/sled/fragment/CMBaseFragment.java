// Stand-in for the host chat app's fragment base with a resume hook.
package com.quaviro.sled.fragment;

public abstract class CMBaseFragment extends BaseFragment {

    @Override
    public void onResume() {
        super.onResume();
        onFragmentResume();
    }

    public void onFragmentResume() {
    }
}
