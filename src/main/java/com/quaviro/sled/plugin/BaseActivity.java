/*
 * Plugin-side activity base that reports every resume and pause to a shared active-activity
 * counter and to the host app's lifecycle callbacks, and sends the back key through an
 * interception chain. A back press is first offered to the fragments in the support fragment
 * manager, then pops the fragment back stack if it has entries; only when neither applies does
 * default back handling run.
 */
package com.quaviro.sled.plugin;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import caht.rtc.MainApp;

import com.quaviro.sled.fragment.BaseFragment;
import com.quaviro.sled.util.Method;
import com.qihoo360.replugin.loader.a.PluginFragmentActivity;

import java.util.List;

public class BaseActivity extends PluginFragmentActivity {

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume adds one and each pause removes one, so subclasses must call super in both
        // to keep the counter balanced.
        com.quaviro.sled.activity.BaseActivity.increaseActiveActivityNumber();
        MainApp.Instance.activityLifecycleCallbacks.onActivityResumed(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        com.quaviro.sled.activity.BaseActivity.reduceActiveActivityNumber();
        MainApp.Instance.activityLifecycleCallbacks.onActivityPaused(this);
    }

    @Override
    public void onBackPressed() {
        if (onBackPressedIntercept())
            return;
        super.onBackPressed();
    }

    /**
     * 拦截onBackPressed事件
     *
     * @return true:拦截，false：未拦截
     */
    protected boolean onBackPressedIntercept() {
        if(doFragmentIntercept(new Method.Func1<Fragment, Boolean>() {
            @Override
            public Boolean invoke(Fragment fragment) {
                // Only BaseFragment instances can claim the event, and doFragmentIntercept stops
                // at the first one that returns true.
                if (fragment instanceof BaseFragment) {
                    BaseFragment baseFragment = (BaseFragment) fragment;
                    return baseFragment.onBackPressedIntercept();
                }
                return false;
            }
        })){
            return true;
        }

        // Here super.onBackPressed pops one back stack entry; returning true keeps onBackPressed
        // from calling it a second time.
        if(getSupportFragmentManager().getBackStackEntryCount() > 0){
            super.onBackPressed();
            return true;
        }

        return false;
    }

    protected boolean doFragmentIntercept(Method.Func1<Fragment, Boolean> action) {
        FragmentManager fm = getSupportFragmentManager();
        List<Fragment> activeFragments = fm.getFragments();

        if (activeFragments != null) {
            for (Fragment activeFragment : activeFragments) {
                if (activeFragment == null) {
                    continue;
                }

                if (action.invoke(activeFragment)) {
                    return  true;
                }
            }
        }

        return false;
    }
}
