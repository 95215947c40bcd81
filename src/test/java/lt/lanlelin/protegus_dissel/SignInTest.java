/*
 * Covers Google sign-in started from the portal, its result, and the paths that sign out of
 * Google. MainActivity's WebView client turns a login/google link into an activity started for
 * result; signIn asserts that SignInHubActivity was started and feeds back a result through the
 * activity's shadow. On success, the page loads check/google with the account's token id and
 * server auth code. A cancelled result loads the start page with android_app=1. The last test
 * stores a signed-in account before each sign-out path and expects no account afterwards.
 */
package lt.lanlelin.protegus_dissel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.android.gms.common.api.Status;

import app.network.ApiClient;

import lt.lanlelin.protegus_dissel.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** Google sign-in from the portal, its result, and the sign-out paths. */
public class SignInTest extends AppRun {

    private MainActivity main;
    private WebView page;
    private WebViewClient client;

    @Before
    public void openThePortal() {
        main = openMain();
        page = webView(main);
        client = shadowOf(page).getWebViewClient();
    }

    /** An account as Google's sign-in screen returns it. */
    private static GoogleSignInAccount account() throws Exception {
        // tokenId and serverAuthCode are the values expected back as id_token and ac in the
        // check/google URL.
        return GoogleSignInAccount.zab("{\"id\": \"g-1\", \"tokenId\": \"id-token-1\", \"serverAuthCode\": \"auth-code-1\","
                + " \"expirationTime\": \"4102444800\", \"grantedScopes\": [], \"obfuscatedIdentifier\": \"g-1\"}");
    }

    /** Opens /login/google and hands back what Google's sign-in screen returns. */
    private void signIn(int resultCode, Intent data) {
        // The link must be overridden, so the WebView never loads login/google itself.
        assertTrue(client.shouldOverrideUrlLoading(page, ApiClient.SERVER_URL + "login/google"));
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SignInHubActivity.class.getName(), started.intent.getComponent().getClassName());
        // receiveResult delivers the result to the activity as if the sign-in screen had finished.
        shadowOf(main).receiveResult(started.intent, resultCode, data);
    }

    @Test
    public void signInResultChecksTheTokenWithThePortal() throws Exception {
        // The extras carry the account and a success status, the form a successful sign-in
        // returns.
        Intent data = new Intent().putExtra("googleSignInAccount", account()).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);

        signIn(Activity.RESULT_OK, data);

        String url = shadowOf(page).getLastLoadedUrl();
        assertEquals(ApiClient.SERVER_URL + "check/google?id_token=id-token-1&ac=auth-code-1", url);
    }

    @Test
    public void failedSignInGoesToTheStartPage() {
        // A cancelled result with an error status and no account.
        signIn(Activity.RESULT_CANCELED, new Intent().putExtra("googleSignInStatus", new Status(12501)));

        assertEquals(ApiClient.SERVER_URL + "?android_app=1", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void signOutPathsSignOutOfGoogle() throws Exception {
        // Each path is checked from a freshly signed-in state, so one sign-out cannot hide a
        // failure of the next.
        for (String path : new String[] {"logout", "user/delete/5", "profile/confirm-delete", "unlink/google/completed"}) {
            // What Google's sign-in screen keeps on the device.
            zbn.zbc(context).zbe(GoogleSignInOptions.DEFAULT_SIGN_IN, account());
            // With an account stored, profile/edit is reloaded with google_linked=1, which shows
            // the account is present before the sign-out.
            client.shouldOverrideUrlLoading(page, ApiClient.SERVER_URL + "profile/edit");
            assertEquals(ApiClient.SERVER_URL + "profile/edit?google_linked=1", shadowOf(page).getLastLoadedUrl());

            client.shouldOverrideUrlLoading(page, ApiClient.SERVER_URL + path);
            // idle() lets the sign-out finish before the check.
            idle();

            // The path is the assertion message, so a failure names the path that kept the
            // account.
            assertNull(path, GoogleSignIn.getLastSignedInAccount(context));
        }
    }
}
