/*
 * Does the app-start step that creates every content provider the merged manifest declares, each
 * under its authority. It first clears ML Kit's static context, so that ML Kit's provider can
 * start again in this test.
 */
package testsupport;

import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import com.google.mlkit.common.sdkinternal.MlKitContext;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Android's part at the app's start that Robolectric leaves out: the manifest's providers. */
public final class Providers {

    private Providers() {
    }

    /**
     * Creates each content provider that the manifest declares, as Android does before the first
     * screen. ML Kit's provider refuses a second start, and its context outlives a test.
     */
    public static void createAll() throws Exception {
        // This must run before the loop, or ML Kit's provider fails while it is being created.
        Singletons.forget(MlKitContext.class);
        Context app = RuntimeEnvironment.getApplication();
        // GET_PROVIDERS is needed, or the package info has no providers to go through.
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            // Class.forName throws ClassNotFoundException for a provider class that isn't on the
            // test classpath, and asSubclass throws ClassCastException for a class that isn't a
            // ContentProvider.
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
        }
    }
}
