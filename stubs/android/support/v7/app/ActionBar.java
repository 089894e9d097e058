// Stand-in for the support library's ActionBar (some setters obfuscated), over the framework android.app.ActionBar.
package android.support.v7.app;

/**
 * Unlike the support library's abstract ActionBar, this stub forwards every call to a wrapped
 * framework action bar.
 */
public class ActionBar {

    private final android.app.ActionBar actionBar;

    ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    /** setDisplayShowHomeEnabled(true). */
    public void a() {
        actionBar.setDisplayShowHomeEnabled(true);
    }

    /** setDisplayUseLogoEnabled. */
    public void c(boolean useLogo) {
        actionBar.setDisplayUseLogoEnabled(useLogo);
    }

    /** setDisplayShowTitleEnabled(true). */
    public void b() {
        actionBar.setDisplayShowTitleEnabled(true);
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** setHomeButtonEnabled. */
    public void b(boolean enabled) {
        actionBar.setHomeButtonEnabled(enabled);
    }

    public void setTitle(CharSequence title) {
        actionBar.setTitle(title);
    }

    public void setTitle(int resId) {
        actionBar.setTitle(resId);
    }
}
