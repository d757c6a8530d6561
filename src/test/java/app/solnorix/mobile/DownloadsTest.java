package app.solnorix.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.provider.MediaStore;
import android.util.Pair;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

public class DownloadsTest extends OnThePhone {

    @Test
    public void saveFileWritesTheBytesToDownloadsUnderTheCleanedName() throws Exception {
        String name = resolved(call("saveFile",
                "{\"base64\":\"SGVsbG8sIGZsZWV0IQ==\",\"name\":\"../trips/rou\\u0007te.txt\",\"mime\":\"Text/Plain\"}"))
                .getString("name");

        assertEquals("route.txt", name);
        assertArrayEquals("Hello, fleet!".getBytes(StandardCharsets.UTF_8), phone.savedFile(1));
        ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(0);
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals("text/plain", insert.getContentValues().getAsString(MediaStore.Downloads.MIME_TYPE));
        assertEquals(0, (int) resolver.getUpdateStatements().get(0).getContentValues()
                .getAsInteger(MediaStore.Downloads.IS_PENDING));
    }

    @Test
    public void saveFileRejectsNoDataAndMalformedData() throws Exception {
        assertEquals("TOO_LARGE", rejected(call("saveFile", "{\"base64\":\"\",\"name\":\"a.txt\"}")));
        assertEquals("TOO_LARGE", rejected(call("saveFile", "{\"name\":\"a.txt\"}")));
        assertEquals("BAD_DATA", rejected(call("saveFile", "{\"base64\":\"QUJD=A\",\"name\":\"a.txt\"}")));
    }

    @Test
    public void pageDownloadGoesToDownloadManagerWithTheSiteSession() throws Exception {
        device("{\"cookie\":\"tt_session=abc\"}");
        phone.download("https://fleet.example/files/7", "application/pdf",
                "attachment; filename=\"week report.pdf\"");

        ShadowDownloadManager manager = shadowOf((DownloadManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, manager.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(0));
        assertEquals("https://fleet.example/files/7", request.getUri().toString());
        assertEquals("week report.pdf", request.getTitle().toString());
        assertEquals("application/pdf", request.getMimeType().toString());
        assertTrue(request.getRequestHeaders().contains(Pair.create("Cookie", "tt_session=abc")));
        assertEquals("Download started.", ShadowToast.getTextOfLatestToast());

        phone.download("blob:https://fleet.example/1", "application/pdf", null);
        assertEquals(1, manager.getRequestCount());
    }
}
