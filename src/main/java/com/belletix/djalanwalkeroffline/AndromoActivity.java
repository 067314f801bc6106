/*
 * Base activity for the app's screens. onCreate first has the subclass set its layout, then
 * installs the layout's toolbar as the action bar, with Up shown only when the subclass says the
 * parent is reachable. onPostCreate then reports the toolbar's colours to the subclass. The
 * toolbar field links these two create steps: when it is null, no action bar is set and no colours
 * are reported. Subclasses answer the abstract questions (layout, toolbar, parent, analytics
 * texts), and Up goes through onOptionsItemSelected to the first name in getParentClassNamesArray.
 */
package com.belletix.djalanwalkeroffline;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate lets the screen set its layout through setContentView(),
 * makes the layout's toolbar the action bar, with an Up arrow back to the parent screen when that
 * is reachable; onPostCreate passes the toolbar's colours to onToolbarSwatchReady.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen can go up to its parent, the first activity R.array.activity_000_classes
     * names.
     */
    public static class NavigationHelper {
        /**
         * Only the "material" navigation style goes up through the toolbar's arrow, and only to an
         * activity this app declares.
         */
        public boolean isParentReachable(Context context, String navigationStyle) {
            // resolveActivity returns null when no installed activity matches classes[0], and a
            // null result hides Up.
            String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
            return "material".equals(navigationStyle)
                    && context.getPackageManager().resolveActivity(new Intent().setClassName(context, classes[0]), 0) != null;
        }
    }

    /**
     * Null when the toolbar is disabled or the layout has no R.id.toolbar view; onPostCreate
     * checks it before reporting colours.
     */
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before findViewById, which finds nothing until a layout is set.
        setContentView();

        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                // setSupportActionBar has just installed an action bar, so getSupportActionBar is
                // not null here.
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    /**
     * The colours go out once the screen's own onCreate has built the views they tint. The
     * toolbar's own theme (android:theme) holds its text colour.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            // A background that is not a plain ColorDrawable, such as a gradient or an image, is
            // reported as -1.
            onToolbarSwatchReady(background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1,
                    ThemeHelper.resolveColor(toolbar.getContext(), android.R.attr.textColorPrimary));
        }
    }

    /** Sets the screen's layout; called from onCreate before the toolbar is looked up. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    /** Class names of the screens this one goes up to, the first being its parent. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** The toolbar's background and text colours, each -1 when unknown. */
    protected void onToolbarSwatchReady(int background, int textColor) {
    }

    /** Called once ads may load after the screen was created; screens load their banner again. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Finishes a screen's onCreateOptionsMenu once it has inflated its items. The base adds no
     * items of its own, so withBaseItems changes nothing here; the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Back to the parent already below this screen, or a new one when the screen was opened
            // from elsewhere (a notification).
            startActivity(new Intent().setClassName(this, getParentClassNamesArray()[0])
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            // finish removes this screen, so Back does not return to it after Up.
            finish();
            return true;
        }
        // Every item other than Up goes to the superclass.
        return super.onOptionsItemSelected(item);
    }
}
