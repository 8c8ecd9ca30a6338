/*
 * Declares an activity that adds nothing to the platform Activity it extends.
 */
package com.norrora.leplayer.activities;

import android.app.Activity;

public class Donation extends Activity {
}
