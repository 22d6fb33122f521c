// Stands in for the host reading the signers of a downloaded package, which Robolectric lacks
// (aapt-made packages are unsigned): an archive asked for with GET_SIGNATURES is parsed without them
// and gets the signatures that the test or the start registered in signers for its package.
// Registered in robolectric.properties.
package ru.ixnora.meter.stubs;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ArchiveStub extends ShadowApplicationPackageManager {
    /** Package name to the signatures its release archives are signed with. */
    public static final Map<String, Signature[]> signers = new ConcurrentHashMap<>();

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(path, flags);
        if (info == null && (flags & PackageManager.GET_SIGNATURES) != 0
                && (info = super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNATURES)) != null)
            info.signatures = signers.get(info.packageName);
        return info;
    }
}
