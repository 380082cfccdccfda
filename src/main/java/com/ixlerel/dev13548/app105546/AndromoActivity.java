package com.ixlerel.dev13548.app105546;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every screen: it gives the screen its theme, layout and title, and its options menu
 * offers every entry of getActivityClasses(). An activity entry is started; any other entry (the
 * store link) is created and its runIntent(Context) called.
 */
public abstract class AndromoActivity extends Activity {

    /** Menu group of the navigation entries; an entry's item id is its index in getActivityClasses(). */
    private static final int NAVIGATION_GROUP = 1000;

    /**
     * Tells a screen whether it shows ads. Ads are not part of this build: the network "none"
     * shows none.
     */
    public static class ActivityHelper {
        public boolean check(Activity activity, String adNetwork) {
            // Any value other than "none" counts as showing ads, null included.
            return !"none".equals(adNetwork);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that the content view made next is inflated
        // with it.
        setTheme(R.style.AndromoTheme);
        super.onCreate(savedInstanceState);
        setContentLayout();
        setTitle(getActivityTitle());
    }

    /** The class names of the entries the navigation offers, in its order. */
    public abstract String[] getActivityClasses();

    protected abstract String getActivityTitle();

    /** Sets the screen's content view. */
    protected abstract void setContentLayout();

    /** The kind of screen, such as "Audio". */
    protected String getActivityType() {
        return "";
    }

    protected boolean isAdsEnabled() {
        return false;
    }

    /** Colours the screen's controls; -1 takes a colour from the theme. */
    protected void applyColors(int controlsColor, int toolbarColor) {
    }

    /** Loads the screen's ads again; a screen reloads its ad layout. */
    public void reloadAds() {
    }

    /** What the screen keeps across a configuration change. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /**
     * The platform hook is final here; screens override onRetainCustomNonConfigurationInstance
     * instead.
     */
    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** Adds the navigation entries to the options menu a screen has inflated. */
    protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        final String[] classes = getActivityClasses();
        for (int i = 0; i < classes.length; i++) {
            menu.add(NAVIGATION_GROUP, i, Menu.NONE, getEntryTitle(classes[i]));
        }
        return true;
    }

    /** A screen with no options menu of its own offers just the navigation entries. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return createOptionsMenu(getMenuInflater(), menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item id is an index into getActivityClasses(), so that array must keep the order it
        // had when the menu was built.
        if (item.getGroupId() == NAVIGATION_GROUP) {
            openEntry(getActivityClasses()[item.getItemId()]);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** An entry's title is its string <simple class name>_activity_title. */
    private String getEntryTitle(String className) {
        // For "a.b.AudioActivity" the name is "AudioActivity" and the title string is
        // "AudioActivity_activity_title"; with no dot, lastIndexOf gives -1 and the whole name is
        // kept.
        final String name = className.substring(className.lastIndexOf('.') + 1);
        final int titleId = getResources().getIdentifier(name + "_activity_title", "string", getPackageName());
        // getIdentifier gives 0 when no such string exists, and the bare class name is then the
        // title.
        return titleId != 0 ? getString(titleId) : name;
    }

    /** A screen of the app (an activity of the manifest) is started; any other entry runs its runIntent. */
    private void openEntry(String className) {
        final Intent intent = new Intent().setClassName(this, className);
        // Only a class the package manager resolves as an activity is started. Any other class
        // needs a public no-argument constructor and a runIntent(Context) method.
        if (getPackageManager().resolveActivity(intent, 0) != null) {
            startActivity(intent);
            return;
        }
        try {
            final Class<?> entry = Class.forName(className);
            entry.getMethod("runIntent", Context.class).invoke(entry.getDeclaredConstructor().newInstance(), this);
        } catch (ReflectiveOperationException e) {
            // Every reflection failure becomes an unchecked exception, so a bad entry ends the
            // screen rather than being ignored.
            throw new IllegalStateException("Cannot open " + className, e);
        }
    }
}
