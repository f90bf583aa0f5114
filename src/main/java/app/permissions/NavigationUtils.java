package app.permissions;

import android.app.Activity;
import android.content.Intent;

/*
@ Wraps some APIs for moving the user up from the current activity.
*/

public final class NavigationUtils {
    // Navigate the user back up to the parent activity defined by the supplied intent.
    public static void navigateUp(Activity activity, Intent upIntent)
    {
        // The boolean returned by navigateUpTo is discarded here.
        activity.navigateUpTo(upIntent);
    }
}
