package com.melvenia.developers.datausageminimiserlite;

import android.graphics.drawable.Drawable;

/**
 * Data Usage Minimiser
 * Holds the details of an installed app
 */

class AppInfo {
    /**
     * Text fields start empty rather than null; icon starts null until set.
     */
    String appname = "";
    String pname = "";
    String versionName = "";
    int versionCode = 0;
    Drawable icon;
}
