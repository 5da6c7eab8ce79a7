package com.galdedex.splant.UILevel.gaiaa;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's screens.
 */
public class Gaiaa_Base_Activity extends FragmentActivity {
}
