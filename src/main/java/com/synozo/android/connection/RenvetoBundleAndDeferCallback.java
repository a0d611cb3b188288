package com.synozo.android.connection;

import org.jivesoftware.smack.tcp.BundleAndDefer;

public interface RenvetoBundleAndDeferCallback {

    /**
     * Asks for the delay to apply to the given bundle.
     *
     * @param bundleAndDefer The bundle holder on which this method call applies
     * @return The value of the delay in milliseconds to set to the bundle
     */
    int getBundleAndDeferMillis(BundleAndDefer bundleAndDefer);

}
