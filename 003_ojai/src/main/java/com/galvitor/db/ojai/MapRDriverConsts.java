/*
 * Holds the driver's display name and the URL prefix for thin-driver connections.
 */
package com.galvitor.db.ojai;

public class MapRDriverConsts {
    public static final String DRIVER_NAME = "MapR OJAI Thin Driver";
    public static final String DRIVER_BASE_URL = "ojai:mapr:thin:@";
}
