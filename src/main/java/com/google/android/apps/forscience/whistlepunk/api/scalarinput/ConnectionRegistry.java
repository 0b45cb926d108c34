/*
 * Provides one eagerly built ConnectionRegistry through getInstance(); the private constructor
 * stops other code from creating more, and a static linked map sits beside it.
 */
package com.google.android.apps.forscience.whistlepunk.api.scalarinput;

import java.util.LinkedHashMap;

public class ConnectionRegistry {
    private static ConnectionRegistry instance = new ConnectionRegistry();

    private static LinkedHashMap connections = new LinkedHashMap<>();

    private ConnectionRegistry() {
    }

    public static ConnectionRegistry getInstance() {
        return instance;
    }


}
