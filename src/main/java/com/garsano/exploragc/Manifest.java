/*
 * Holds the app's custom MAPS_RECEIVE permission name as a constant.
 */
package com.garsano.exploragc;

public final class Manifest {

    public static final class permission {
        public static final String MAPS_RECEIVE = "com.garsano.exploragc.permission.MAPS_RECEIVE";
    }
}
