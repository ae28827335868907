/*
 * A shared activity base whose subclasses plug in through overridable hooks. onCreate calls the
 * layout hook, then shows the action bar's Up arrow as isParentReachable() decides, or hides the
 * bar when the toolbar is off. It also schedules onDelayedAdLoad one second later on a Handler
 * that onDestroy clears. onPostCreate reads the toolbar colours from the theme, and an Up tap
 * starts the parent activity found by parentClass() before finishing this one.
 */
package com.mivorio.dev722938.app833853;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the playlist screens. onCreate calls the {@link #setContentView()} hook and sets up the action bar with Up
 * to the parent class from {@link #getParentClassNamesArray()}; once the subclass has built its views, the toolbar
 * colours go to {@link #onToolbarSwatchReady(int, int)}; {@link #onDelayedAdLoad()} runs once shortly after onCreate.
 */
public class MivorioActivity extends AppCompatActivity {

    private static final long AD_LOAD_DELAY_MS = 1000L;

    /**
     * The Handler is bound to the looper of the constructing thread, which is the main thread for
     * an activity, so the delayed runnable runs there.
     */
    private final Handler handler = new Handler();

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether a screen can navigate Up to its parent.
     */
    public static class ParentChecker {

        /**
         * True when the style is "material" (the action bar's Up arrow) and a parent class of the screen is in the build.
         */
        public boolean isReachable(MivorioActivity activity, String style) {
            return "material".equals(style) && activity.parentClass() != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // A theme without an action bar gives null, and then neither the Up setting nor hiding is
        // applied.
        if (actionBar != null) {
            if (isToolbarEnabled())
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            else
                actionBar.hide();
        }
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    /**
     * The subclass's views exist now: the toolbar background (colorPrimary) and the text colour of the toolbar_theme
     * style are handed on, -1 for each one the theme does not give.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Both colours stay -1 when the toolbar is disabled. text also stays -1 when toolbar_theme
        // resolves to resource id 0.
        int background = -1;
        int text = -1;
        if (isToolbarEnabled()) {
            background = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                text = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        }
        onToolbarSwatchReady(background, text);
    }

    @Override
    protected void onDestroy() {
        // Cancels the one-second ad-load post if it has not fired yet, so onDelayedAdLoad never
        // reaches a destroyed screen.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only android.R.id.home with a reachable parent is handled here. Everything else,
        // including Home when no parent is reachable, goes to the base class.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // CLEAR_TOP with SINGLE_TOP reuses an existing parent instance in the task and closes
            // the activities above it, instead of stacking a new copy. finish() then closes this
            // screen even when the parent was not below it.
            startActivity(new Intent(this, parentClass()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Ends a screen's options menu. The flag asks for the base's own items, of which this app has none.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    public void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * The first class named by {@link #getParentClassNamesArray()} that is in the build, or null.
     */
    private Class<?> parentClass() {
        // Names are tried in array order and the first that loads wins, so the preferred parent
        // goes first. An empty array, the base default, gives null.
        for (String name : getParentClassNamesArray()) {
            try {
                // Class.forName also runs the class's static initialisers on first load.
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                // not in this build: try the next name
            }
        }
        return null;
    }

    /** Sets the screen's layout. */
    protected void setContentView() {
    }

    protected boolean isToolbarEnabled() {
        // The toolbar is on by default. Returning false hides the action bar and leaves both
        // swatch colours at -1.
        return true;
    }

    protected boolean isParentReachable() {
        // This is false by default, so the base shows no Up arrow and ignores Home taps until a
        // subclass overrides it.
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Names the screen for an analytics service, which this app does not have. */
    protected String getActivityTitleForAnalytics() {
        return null;
    }

    protected String getActivityTypeForAnalytics() {
        return null;
    }

    /** Class names of the screen's parent activities, the first one in the build is used. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** Called once, shortly after onCreate: the screens load their ad here. */
    public void onDelayedAdLoad() {
    }

    /** The toolbar's background and text colours, -1 for none. */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }
}
