package app.feed.dialog;

/** What MainActivity hands on to its current fragment: back presses and a reselected entry. */
public interface NavigationCallbacks {
    boolean onBackPressed();

    void onReselect();
}
