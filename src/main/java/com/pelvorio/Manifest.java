/*
 * Declares a single permission-name string constant inside a nested permission class.
 */
package com.pelvorio;

	public final class Manifest {
	    public static final class permission {
	        public static final String MAPS_RECEIVE="com.example.mapdemo.permission.MAPS_RECEIVE";
	    }
	}
