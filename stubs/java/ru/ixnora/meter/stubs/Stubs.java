// The stand-ins in one call for the tests and the start: the outside servers (Servers), the
// AndroidKeyStore (KeyStoreStub), the picked folder (FolderStub) and the host's package signatures.
package ru.ixnora.meter.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;

public final class Stubs {
    private static Uri tree;

    private Stubs() {
    }

    /**
     * Inside the sandbox, before the activity starts: starts the server (once per JVM), installs the
     * keystore and a new empty folder, and signs the installed app and its release archives alike
     * with the stand-in certificate (target/stubs/server.crt).
     */
    public static void install() throws Exception {
        Servers.start();
        KeyStoreStub.install();
        tree = FolderStub.install();
        Context app = RuntimeEnvironment.getApplication();
        Signature[] signers = {new Signature(Files.readAllBytes(Paths.get("target/stubs/server.crt")))};
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        installed.signatures = signers;
        installed.signingInfo = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(installed.signingInfo)).setSignatures(signers);
        ArchiveStub.signers.put(app.getPackageName(), signers);
    }

    /** The tree URI that the folder picker returns. */
    public static Uri folder() {
        return tree;
    }

    /** A new document in the folder, as the picker of ACTION_CREATE_DOCUMENT returns it. */
    public static Uri newDocument(String name) throws Exception {
        return DocumentsContract.createDocument(RuntimeEnvironment.getApplication().getContentResolver(),
                DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree)),
                "application/octet-stream", name);
    }
}
