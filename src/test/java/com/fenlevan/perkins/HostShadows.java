/*
 * Robolectric shadows that step aside so the real TabHost, TabSpec, TabActivity and ActivityGroup
 * code runs in place of the built-in shadows for those classes. The activity shadows form a chain,
 * so tab and group activities share the getParent behaviour given to plain activities. The sandbox
 * shadow lets a LocalActivityManager launch children.
 */
package com.fenlevan.perkins;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part: Robolectric's own shadows fake tabs and activity groups; these let the real
 * framework code run, as on a device (listed in robolectric.properties).
 */
public class HostShadows {
    @Implements(TabHost.class)
    public static class RealTabHostShadow extends ShadowViewGroup {
        @Implements(TabHost.TabSpec.class)
        public static class RealTabSpecShadow {
        }
    }

    @Implements(TabActivity.class)
    public static class RealTabActivityShadow extends RealActivityGroupShadow {
    }

    @Implements(ActivityGroup.class)
    public static class RealActivityGroupShadow extends RealParentActivityShadow {
    }

    @Implements(Activity.class)
    public static class RealParentActivityShadow extends ShadowActivity {
        @RealObject
        private Activity self;

        @Implementation
        @Override
        protected Activity getParent() {
            // When the shadow reports no parent, this falls back to the Activity's own mParent
            // field. That way, children started inside tab and group activities can reach their
            // host.
            Activity p = super.getParent();
            return p != null ? p : ReflectionHelpers.<Activity>getField(self, "mParent");
        }
    }

    /** LocalActivityManager's launch NPEs on a null system context without this. */
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class NoSdkSandboxActivityShadow {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context c, Intent i) {
            // Reporting no intent as a sandbox intent keeps launches on the ordinary path.
            return false;
        }
    }
}
