package com.garsano.exploragc;

import android.support.v4.app.FragmentActivity;

/**
 * Common base of the screens that host support fragments (Main, DetalleRuta, DetallePInteres).
 * It adds nothing to FragmentActivity; the subclasses override its callbacks as they need.
 */
public class MyActivity extends FragmentActivity {

}
