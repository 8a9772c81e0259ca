package common.app.util.helper;

import android.content.Context;

/**
 * Helper the splash builds at start-up; it keeps the application context.
 */
public class AppHelper {

    private final Context context;

    public AppHelper(Context context) {
        this.context = context;
    }
}
