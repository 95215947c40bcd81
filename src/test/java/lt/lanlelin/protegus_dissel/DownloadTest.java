/*
 * Sends downloads to the DownloadListener of the portal's WebView, as the WebView would, and reads
 * the requests that Robolectric's DownloadManager shadow records. The set-up logs in, opens the
 * main screen and stores the two toast texts in AppPreferences, so the tests can check that they
 * are shown. The first two tests grant WRITE_EXTERNAL_STORAGE before downloading. The last test
 * leaves it out and checks that the permission is requested instead.
 */
package lt.lanlelin.protegus_dissel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Environment;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import app.network.ApiClient;
import app.shortcuts.AppPreferences;

import lt.lanlelin.protegus_dissel.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** A page's download goes to DownloadManager, or first asks for the storage permission. */
public class DownloadTest extends AppRun {

    private MainActivity main;
    private DownloadListener listener;
    private ShadowDownloadManager downloads;

    @Before
    public void openThePortal() throws Exception {
        login();
        main = openMain();
        WebView page = webView(main);
        listener = shadowOf(page).getDownloadListener();
        downloads = shadowOf(context.getSystemService(DownloadManager.class));
        // saveStringIfNotEmpty stores the start and finish toast texts that the assertions below
        // expect.
        AppPreferences.getInstance().saveStringIfNotEmpty("general.download.started", "Started");
        AppPreferences.getInstance().saveStringIfNotEmpty("general.download.finished", "Finished");
    }

    /**
     * Starts a download of url and returns the newest request. Each call adds one request, so
     * index count-1 is the one just made.
     */
    private ShadowDownloadManager.ShadowRequest download(String url) {
        listener.onDownloadStart(url, "agent/1", "attachment", "application/pdf", 100);
        return shadowOf(downloads.getRequest(downloads.getRequestCount() - 1));
    }

    @Test
    public void downloadIsNamedFromTheUrlAndCarriesTheSession() {
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        ShadowDownloadManager.ShadowRequest request = download(ApiClient.SERVER_URL + "invoices/pdf?date=123&n=0045");

        // The name joins date and n, with n's leading zeros dropped: date=123 and n=0045 give
        // 123_45.pdf.
        assertEquals("123_45.pdf", request.getTitle());
        assertTrue(request.getDestination().getPath().endsWith(Environment.DIRECTORY_DOWNLOADS + "/123_45.pdf"));
        // The WebView's session cookie and the page's user agent are sent with the download.
        assertTrue(request.getRequestHeaders().contains(Pair.create("Cookie", CookieManager.getInstance().getCookie(ApiClient.SERVER_URL))));
        assertTrue(request.getRequestHeaders().contains(Pair.create("User-Agent", "agent/1")));
        assertEquals("Started", ShadowToast.getTextOfLatestToast());

        // The completion broadcast shows the finish toast once the looper idles.
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        idle();
        assertEquals("Finished", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileNamePatterns() {
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // n alone gives 45.pdf; date alone gives 123_ with no extension; a path's last segment is
        // URL-decoded, so a%20b.pdf becomes a b.pdf.
        String[][] names = {{"report?n=0045", "45.pdf"}, {"report?date=123", "123_"}, {"files/a%20b.pdf", "a b.pdf"}};
        for (String[] name : names) {
            assertEquals(name[0], name[1], download(ApiClient.SERVER_URL + name[0]).getTitle());
        }
    }

    @Test
    public void withoutTheStoragePermissionItAsksForIt() {
        listener.onDownloadStart(ApiClient.SERVER_URL + "report?n=1", "agent/1", "attachment", "application/pdf", 100);

        // Nothing is enqueued and no toast shows while the permission is missing.
        assertEquals(0, downloads.getRequestCount());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(ShadowToast.getLatestToast());
    }
}
