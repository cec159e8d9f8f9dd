package com.mivorio.dev842139.app1074727;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.Toolbar;

/** Base of the player screens: sets up each screen's layout and toolbar and declares the hooks the screens fill in. */
public abstract class MivorioActivity extends Activity
{
    protected abstract String getActivityTitleForAnalytics();
    protected abstract String getActivityTypeForAnalytics();
    protected abstract boolean getHandleCustomWindowColor();
    protected abstract boolean isParentReachable();
    protected abstract boolean isDetailActivity();
    protected abstract boolean isToolbarEnabled();
    public abstract String[] getParentClassNamesArray();

    /** Sets the screen's layout; called from onCreate before the screen looks up its views. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled())
        {
            setActionBar((Toolbar) findViewById(R.id.toolbar));
        }
    }

    protected void setToolbarTitle(int titleRes)
    {
        setTitle(titleRes);
        if (getActionBar() != null) getActionBar().setTitle(titleRes);
    }

    /** Called by the screens once they have inflated their own menu; the base adds no items of its own. */
    boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems)
    {
        return super.onCreateOptionsMenu(menu);
    }

    /** Called when the ad space may be filled; the screens attach their ad there. */
    public void onDelayedAdLoad()
    {
    }

    /** Called with the colours taken from the toolbar's picture; Color.WHITE stands for "no colour". */
    protected void onToolbarSwatchReady(int swatchColor, int pictureColor)
    {
    }

    /** What a screen hands on to its next instance across a configuration change. */
    public Object onRetainCustomNonConfigurationInstance()
    {
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        return onRetainCustomNonConfigurationInstance();
    }

    /** Tells whether a screen's parent screen can be started. */
    public static class ParentChecker
    {
        public ParentChecker()
        {
        }

        /** True when one of the classes the screen names as its parents is an activity of this app. */
        boolean isReachable(Activity activity, String flavor)
        {
            for (String className : ((MivorioActivity) activity).getParentClassNamesArray())
            {
                final Intent intent = new Intent().setClassName(activity, className);
                if (activity.getPackageManager().resolveActivity(intent, 0) != null) return true;
            }
            return false;
        }
    }
}
