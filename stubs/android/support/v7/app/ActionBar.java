// Stand-in for appcompat's ActionBar (not served): show and hide only keep whether it is showing.
package android.support.v7.app;

public class ActionBar {
    private boolean showing = true;

    public void show() {
        showing = true;
    }

    public void hide() {
        showing = false;
    }
}
