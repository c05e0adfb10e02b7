// Stand-in for the host chat app's fragment base.
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.quaviro.sled.BaseApplication;

/**
 * onCreateView builds the view with onCreateView2, keeps it and the inflater, then runs initViews
 * and initListeners, so findViewById works inside them.
 */
public abstract class BaseFragment extends Fragment {
    protected LayoutInflater inflater;
    protected View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.inflater = inflater;
        rootView = onCreateView2(inflater, container, savedInstanceState);
        initViews();
        initListeners();
        return rootView;
    }

    protected abstract View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState);

    protected void initViews() {
    }

    protected void initListeners() {
    }

    public <T extends View> T findViewById(int id) {
        return rootView.findViewById(id);
    }

    public Activity getActivity2() {
        return getActivity();
    }

    public Intent getIntent() {
        return getActivity().getIntent();
    }

    /**
     * Finishes the activity on the main thread; callable from any thread.
     */
    protected void finish() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        });
    }

    public void onBackPressed() {
        getActivity().onBackPressed();
    }

    /**
     * @return true when the fragment handled back itself
     */
    public boolean onBackPressedIntercept() {
        return false;
    }

    public void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            BaseApplication.uiHandler.post(runnable);
        }
    }
}
