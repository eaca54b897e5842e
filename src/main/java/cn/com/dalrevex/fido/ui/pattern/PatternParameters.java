package cn.com.dalrevex.fido.ui.pattern;

import android.app.Activity;

/**
 * Where the pattern module shows its fragment: the host activity and the id of the container.
 */
public class PatternParameters {
    /**
     * Holds a strong reference to the host activity for as long as this object lives.
     */
    private final Activity activity;
    private final int patterLayout;

    public PatternParameters(Activity activity, int patterLayout) {
        this.activity = activity;
        this.patterLayout = patterLayout;
    }

    public Activity getActivity() {
        return activity;
    }

    public int getPatterLayout() {
        return patterLayout;
    }
}
