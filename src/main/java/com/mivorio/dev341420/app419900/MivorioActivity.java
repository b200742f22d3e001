/*
 * Sets the order in which every screen is built. onCreate calls the subclass's setContentView()
 * hook, then wires the toolbar, then the Up button and the status bar colour. Each step is
 * switched by an overridable boolean hook; only the toolbar hook defaults to on. onPostResume
 * posts the ad load to the window once per instance. The shared menu and Up handling then apply to
 * every screen. ParentChecker reads the manifest parent to decide whether Up can lead anywhere.
 */
package com.mivorio.dev341420.app419900;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen. It sets the screen's layout through the no-argument setContentView()
 * hook before a subclass looks up its views, makes the layout's toolbar (R.id.toolbar) the action
 * bar, shows Up for detail screens whose parent can be reached, and posts onDelayedAdLoad() once
 * the screen is first shown.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /**
     * Null when the toolbar is disabled or the layout has no R.id.toolbar; setToolbarTitle checks
     * for that.
     */
    private Toolbar toolbar;
    /**
     * An instance field that is not saved, so later resumes of this instance skip the post, but a
     * recreated screen posts again.
     */
    private boolean delayedAdLoadPosted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to run before findViewById below, which finds nothing until a layout is set.
        this.setContentView();
        if(this.isToolbarEnabled()) {
            this.toolbar = this.findViewById(R.id.toolbar);
            if(this.toolbar != null) {
                this.setSupportActionBar(this.toolbar);
            }
        }

        // Can be null when there is no toolbar and the theme provides no action bar, hence the
        // check.
        ActionBar actionBar = this.getSupportActionBar();
        if(actionBar != null) {
            // Up shows only when both hooks agree. Both default to false, so a subclass that wants
            // Up must override both.
            actionBar.setDisplayHomeAsUpEnabled(this.isDetailActivity() && this.isParentReachable());
        }

        // A screen that handles a custom window colour gets the status bar in the theme's dark
        // primary colour; the others keep the window as the theme draws it.
        if(this.getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setStatusBarColor exists only from API 21, hence the version test above.
            this.getWindow().setStatusBarColor(ThemeUtils.getColorAttr(this, R.attr.colorPrimaryDark));
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Ads load after the screen's own content is laid out, once per screen instance.
        if(!this.delayedAdLoadPosted) {
            // Set before posting, so a resume that arrives before the post has run does not queue
            // a second load.
            this.delayedAdLoadPosted = true;
            // Posting to the decor view moves the call to a later turn of the main thread, after
            // the work already queued for showing the screen.
            this.getWindow().getDecorView().post(new Runnable() {
                public void run() {
                    // The screen may have started finishing between the post and the run; in that
                    // case no ads are loaded.
                    if(!MivorioActivity.this.isFinishing()) {
                        MivorioActivity.this.onDelayedAdLoad();
                    }
                }
            });
        }
    }

    /** Sets the screen's layout; called from onCreate before the subclass looks up its views. */
    protected abstract void setContentView();

    /** Whether the layout's R.id.toolbar becomes the action bar. */
    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Whether the window's status bar takes the theme's dark primary colour. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** A detail screen shows Up in the toolbar when its parent can be reached. */
    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /** The class names of the app's top-level screens, the parents Up may lead to. */
    public String[] getParentClassNamesArray() {
        // Empty by default, which makes ParentChecker.isReachable false for every manifest parent.
        return new String[0];
    }

    protected String getActivityTitleForAnalytics() {
        CharSequence title = this.getTitle();
        // The screen title as text, or an empty string when getTitle() returns null.
        return title != null ? title.toString() : "";
    }

    protected String getActivityTypeForAnalytics() {
        // The class name without its package, so every subclass reports its own type.
        return this.getClass().getSimpleName();
    }

    /**
     * Called with the toolbar's colours when a colour palette for it is ready; -1 means no colour.
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /** Called once after the screen is first shown: the time to load its ads. */
    public void onDelayedAdLoad() {
    }

    public void setToolbarTitle(int titleId) {
        // The activity title is set too, so getTitle() and the analytics title stay in step with
        // the toolbar.
        this.setTitle(titleId);
        if(this.toolbar != null) {
            this.toolbar.setTitle(titleId);
        }
    }

    /**
     * Ends a subclass's onCreateOptionsMenu. With showPreferences the menu gets the Preferences
     * entry (R.id.preferences) unless the subclass's menu already has one.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showPreferences) {
        if(showPreferences && menu.findItem(R.id.preferences) == null) {
            // CATEGORY_SECONDARY places the entry after the subclass's ordinary items.
            menu.add(Menu.NONE, R.id.preferences, Menu.CATEGORY_SECONDARY, R.string.options_menu_preferences);
        }

        // Returns the framework's answer, so the menu is shown whenever the base class would show
        // it.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the Up arrow turned on in onCreate.
        if(item.getItemId() == android.R.id.home) {
            // With a manifest parent, navigateUpFromSameTask goes to that parent; without one, Up
            // simply closes this screen the way Back does.
            if(NavUtils.getParentActivityName(this) != null) {
                NavUtils.navigateUpFromSameTask(this);
            } else {
                this.finish();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Decides whether Up can lead to a parent screen. In the "material" style (Up as the toolbar's
     * arrow) the parent named in the manifest must be one of the screen's parent classes.
     */
    public static class ParentChecker {
        public ParentChecker() {
        }

        public boolean isReachable(Activity activity, String style) {
            // Any style other than "material", or an activity outside this hierarchy, has no
            // reachable parent.
            if(!"material".equals(style) || !(activity instanceof MivorioActivity)) {
                return false;
            }

            String parent = NavUtils.getParentActivityName(activity);
            if(parent == null) {
                return false;
            }

            // A manifest name such as ".Parent" is relative to the package, so the package is
            // prefixed to get the full class name compared below.
            if(parent.startsWith(".")) {
                parent = activity.getPackageName() + parent;
            }

            // An exact string match, so each entry of the array must be a full class name.
            for(String name : ((MivorioActivity)activity).getParentClassNamesArray()) {
                if(parent.equals(name)) {
                    return true;
                }
            }

            return false;
        }
    }
}
