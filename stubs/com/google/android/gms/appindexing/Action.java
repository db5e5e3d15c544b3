// Stand-in for Google Play services' app indexing, which no registry here serves: an action is
// made and handed to AppIndex, and nothing is sent anywhere.
package com.google.android.gms.appindexing;

import android.net.Uri;

public final class Action {
    public static final String TYPE_VIEW = "ViewAction";

    private Action() {
    }

    public static Action newAction(String type, String name, Uri webUrl, Uri appUri) {
        // Arguments are dropped; the real one keeps them.
        return new Action();
    }
}
