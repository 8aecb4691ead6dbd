/*
 * Stand-in for the process environment: under Robolectric Os.setenv keeps nothing, so this shadow
 * of libcore.io.Linux keeps setenv and getenv in a map.
 */
package com.dalmenix.pop.engine;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowLinuxEnv extends ShadowLinux {

    private static final Map<String, String> ENV = new HashMap<>();

    @Implementation
    protected void setenv(String name, String value, boolean overwrite) {
        if (overwrite || !ENV.containsKey(name)) ENV.put(name, value);
    }

    @Implementation
    protected String getenv(String name) {
        return ENV.get(name);
    }
}
