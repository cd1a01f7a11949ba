// Stand-in for the native library adapi_license_jni, the license verifier, given to AdapiLicense's
// native methods as a Robolectric shadow. It can verify no license, so it opens none: every
// license check stays refused.
package jni;

import com.norrelio.adapi.android.AdapiLicense;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AdapiLicense.class)
public class ShadowAdapiLicense {
    /**
     * Indexed by the ADAPI_FEATURE_ status values, DISABLED (0) to ENABLED (5).
     */
    private static final String[] STATUS_NAMES = {"DISABLED", "UNTRUSTY", "EXPIRED", "INACTIVE", "FREE", "ENABLED"};

    @Implementation
    protected static long openFile(String pathname, long when) {
        return 0;
    }

    @Implementation
    protected static String featureStatusToString(int status) {
        return status >= 0 && status < STATUS_NAMES.length ? STATUS_NAMES[status] : null;
    }
}
