/*
 * Sets up every screen in a fixed order during onCreate. It applies the theme from the intent
 * extra before super.onCreate, lets the subclass set its layout, adopts a Toolbar with id toolbar
 * as the action bar, enables Up for detail or parent-reachable screens, and posts the theme colour
 * callbacks to run after creation. Subclasses steer this through the overridable is... and get...
 * hooks. Up either finishes a detail screen or returns to Activity000 with the screens above it
 * cleared.
 */
package com.mivorio.dev137436.app381591;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import java.util.Arrays;

/**
 * Base of every screen: theme from the ThemeResourceId extra, the no-argument setContentView() hook,
 * the toolbar as action bar, Up to the home screen, toolbar colours from the theme and page-view analytics.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A missing extra, or 0, keeps the manifest theme. setTheme must run before super.onCreate
        // and any inflation, or it has no effect.
        int themeId = getIntent() != null ? getIntent().getIntExtra("ThemeResourceId", 0) : 0;
        if (themeId != 0)
            setTheme(themeId);
        super.onCreate(savedInstanceState);
        // Subclasses inflate their layout here, so the toolbar lookup below finds their view.
        setContentView();
        if (isToolbarEnabled()) {
            View toolbar = findViewById(R.id.toolbar);
            // The instanceof check skips layouts that have no R.id.toolbar (null) or that hold a
            // view of another type under that id.
            if (toolbar instanceof Toolbar)
                setSupportActionBar((Toolbar) toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && (isDetailActivity() || isParentReachable()))
            actionBar.setDisplayHomeAsUpEnabled(true);
        // The subclass's onCreate goes on after this returns: the colours come once it has finished.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                // A screen that finishes during its own onCreate receives no colour callbacks.
                if (isFinishing())
                    return;
                int[] colors = getThemeColors();
                // Example: with colorPrimary set but no inverse text colour, the swatch call gets
                // (primary, -1) and the colours call gets (primary, primaryDark). Indexes 0, 1 and
                // 2 follow the attribute order in getThemeColors.
                onToolbarSwatchReady(colors[0], colors[2]);
                onToolbarColorsReady(colors[0], colors[1]);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reports a page view on every start, so returning to the screen counts again. The name is
        // the subclass's simple class name unless that method is overridden.
        FlurryTracker.trackPageView(getActivityTypeForAnalytics());
    }

    /** colorPrimary, colorPrimaryDark and the inverse primary text colour of the theme, -1 where absent. */
    private int[] getThemeColors() {
        // The attributes are read from the current theme in this order, which the indexes below
        // and all callers rely on.
        TypedArray array = obtainStyledAttributes(new int[] {
                android.support.v7.appcompat.R.attr.colorPrimary,
                android.support.v7.appcompat.R.attr.colorPrimaryDark,
                android.R.attr.textColorPrimaryInverse });
        int[] colors = new int[] { array.getColor(0, -1), array.getColor(1, -1), array.getColor(2, -1) };
        // recycle must come after every read, because the TypedArray must not be used once it is
        // recycled.
        array.recycle();
        return colors;
    }

    /** Sets the no-argument content of the screen. */
    protected abstract void setContentView();

    protected String getActivityTitleForAnalytics() {
        return getTitle() == null ? "" : getTitle().toString();
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public ItemBindingUtils getItemBindingUtils() {
        return null;
    }

    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    protected void onToolbarColorsReady(int colorPrimary, int colorPrimaryDark) {
    }

    public static boolean isAutomaticBackgroundColorEnabled(Context context) {
        return true;
    }

    protected boolean usingToolbarColorsFromTheme() {
        return true;
    }

    protected void onToolbarColorsFromTheme() {
        // Calls only onToolbarColorsReady, with the same theme colours as the posted callback in
        // onCreate, and without the swatch call.
        int[] colors = getThemeColors();
        onToolbarColorsReady(colors[0], colors[1]);
    }

    public void setToolbarTitle(int resId) {
        setToolbarTitle(getString(resId));
    }

    public void setToolbarTitle(String title) {
        // Sets both the activity title, which getActivityTitleForAnalytics reads, and the action
        // bar title when an action bar exists.
        setTitle(title);
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(title);
    }

    /** Called once the screen has inflated its menu; answers what the base class answers. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withPreferences) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up on a detail screen just finishes it and returns to whatever started it. Detail takes
        // precedence when both hooks return true.
        if (item.getItemId() == android.R.id.home) {
            if (isDetailActivity()) {
                finish();
                return true;
            }
            if (isParentReachable()) {
                Intent intent = new Intent(this, Activity000.class);
                // CLEAR_TOP together with SINGLE_TOP finishes the screens above an existing
                // Activity000 and delivers the intent to that instance's onNewIntent instead of
                // creating a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        // Other items, and Up when neither hook applies, get the default handling.
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether a screen is listed among its parent's screens, so that Up can return to it. */
    public static class ParentChecker {
        public ParentChecker() {
        }

        public boolean isReachable(Activity activity, String flavour) {
            // A screen not built on MivorioActivity has no parent list, so it is never reachable.
            if (!(activity instanceof MivorioActivity))
                return false;
            // The +1 drops the dot after the package name. Example: with package a.b, class
            // a.b.ui.Detail becomes "ui.Detail", so parent lists must name screens in that
            // package-relative form.
            String name = activity.getClass().getName().substring(activity.getPackageName().length() + 1);
            return Arrays.asList(((MivorioActivity) activity).getParentClassNamesArray()).contains(name);
        }
    }
}
