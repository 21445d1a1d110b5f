/*
 * Empty Activity subclass that adds nothing to Activity's default behaviour.
 */
package com.pelvorio.functions;

import android.app.Activity;

public class ResultActivity extends Activity {
}
