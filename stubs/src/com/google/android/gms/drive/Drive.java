// Stand-in for Google Play services' legacy Drive API (not served): reads the Drive v3 appDataFolder store that BackupService writes.
package com.google.android.gms.drive;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.jackson2.JacksonFactory;

import java.util.Arrays;

public final class Drive {
    public static final Api API = new Api(true);
    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");
    public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appdata");
    public static final DriveApi DriveApi = new DriveApi();

    /** The Drive v3 service of the client's signed-in account. */
    static com.google.api.services.drive.Drive v3(GoogleApiClient client) {
        // The legacy API reached Drive through Play services. This stub calls the Drive v3 REST
        // API directly, as the account signedInAccount picks.
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(client.getContext(),
                Arrays.asList(SCOPE_FILE.getScopeUri(), SCOPE_APPFOLDER.getScopeUri()));
        credential.setSelectedAccount(GoogleAuthUtil.signedInAccount(client.getContext()));
        return new com.google.api.services.drive.Drive.Builder(AndroidHttp.newCompatibleTransport(),
                JacksonFactory.getDefaultInstance(), credential).build();
    }
}
