package com.mivorio.dev341420.app387170;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the subclass's content, sets up its toolbar and takes Up
 * back to the parent screen named by {@link #getParentClassNamesArray()}.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Lays out the screen (called right after super.onCreate). */
    protected abstract void setContentView();

    /** Screen category for analytics; the app has no analytics, so nothing reads it. */
    protected abstract String getActivityTypeForAnalytics();

    /** Class names of the screens Up may return to. */
    public abstract String[] getParentClassNamesArray();

    /** Whether Up is offered. */
    protected abstract boolean isParentReachable();

    protected boolean isToolbarEnabled() {
        return false;
    }

    /** When true, the status bar takes the toolbar's colour. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** When true, Up just finishes the screen. */
    protected boolean isDetailActivity() {
        return false;
    }

    /** Called after onCreate with the toolbar's colour and text colour, -1 for none. */
    protected void onToolbarSwatchReady(int rgb, int textColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content must be in place before the toolbar lookup below, or findViewById finds
        // nothing.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                // The support action bar is non-null here because it was set on the line above.
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // -1 stands for "no colour". An opaque white background, 0xFFFFFFFF, is also -1 and so
        // counts as none.
        int rgb = -1;
        Toolbar toolbar = isToolbarEnabled() ? (Toolbar) findViewById(R.id.toolbar) : null;
        Drawable background = (toolbar != null) ? toolbar.getBackground() : null;
        if (background instanceof ColorDrawable) {
            rgb = ((ColorDrawable) background).getColor();
        }
        // setStatusBarColor exists only from Lollipop.
        if (rgb != -1 && getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(rgb);
        }
        onToolbarSwatchReady(rgb, -1);
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            // Without a support action bar, the window title is used instead.
            setTitle(resId);
        }
    }

    /**
     * Called by a screen once it has inflated its own menu. The flag asks for the base's shared
     * items; this base has none, so nothing is added.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addSharedItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = ParentChecker.findParent(this);
            // Detail screens, and screens whose parent names all fail, just finish and return to
            // whatever started them.
            if (!isDetailActivity() && parent != null) {
                startActivity(new Intent(this, parent)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
            // The screen finishes in every case, so it never stays beneath the parent it started.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class ParentChecker {

        /** True when one of the activity's parent class names is another activity of the app. */
        public boolean isReachable(MivorioActivity activity, String navStyle) {
            // navStyle is not read.
            return findParent(activity) != null;
        }

        static Class<?> findParent(MivorioActivity activity) {
            // Names are tried in array order. The first that loads, is an Activity and is not this
            // screen's own class wins.
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    Class<?> parent = Class.forName(name);
                    // Skipping the screen's own class keeps Up from reopening the same screen.
                    if (Activity.class.isAssignableFrom(parent) && parent != activity.getClass()) {
                        return parent;
                    }
                } catch (ClassNotFoundException e) {
                    // Not in this build: try the next name.
                }
            }
            return null;
        }
    }
}
