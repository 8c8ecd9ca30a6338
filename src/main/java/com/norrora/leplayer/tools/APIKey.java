/*
 * Returns one fixed key string for every context. The context argument is never read.
 */
package com.norrora.leplayer.tools;

import android.content.Context;

public class APIKey {
    public static String get( Context c ) {
        return "YOUR_API_KEY";
    }
}
