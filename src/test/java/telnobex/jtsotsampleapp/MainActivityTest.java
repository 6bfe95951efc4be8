package telnobex.jtsotsampleapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static telnobex.jtsotsampleapp.MainActivityHost.DEVICE;
import static telnobex.jtsotsampleapp.MainActivityHost.logs;
import static telnobex.jtsotsampleapp.MainActivityHost.press;
import static telnobex.jtsotsampleapp.MainActivityHost.type;

import android.Manifest;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.List;

import keyservice.KeyServiceStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    KeyServiceStub stub;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        stub = MainActivityHost.startDevice();
        activity = MainActivityHost.startApp();
        type(activity, R.id.editAPIToken, "T1");
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /**
     * Reads only the newest dialog's message, so each check must come right after the press that
     * raised it.
     */
    String dialog() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * A key joins DEVICE, "t1.sot|" and the app id. The tests read positions under "1" and photos
     * under "2", and expect null where nothing arrived.
     */
    List<byte[]> received(String appId) {
        return stub.received.get((DEVICE + "t1.sot|" + appId));
    }

    /**
     * Writes Test.txt into the log folder before pressing Secure. The tests then expect
     * Test.txt.gxk there and, after Restore, RestoredTest.txt.
     */
    void secure(String text) throws Exception {
        logs("").mkdirs();
        Files.write(logs("Test.txt").toPath(), text.getBytes());
        press(activity, "Secure");
    }

    @Test
    public void startShowsTheFormAndAsksForThePermissions() {
        assertNotNull(activity.findViewById(R.id.editJTSOTURL));
        assertNotNull(activity.findViewById(R.id.editLatLongCaptureFrequecy));
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The order of the five permissions is checked as well as which ones they are.
        assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.INTERNET, Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(logs("").isDirectory());
        assertNotNull(activity.telnobexSOTAPI);
    }

    @Test
    public void secureWritesTheSecuredFile() throws Exception {
        secure("hello");
        assertEquals("File secured successfully.", dialog());
        assertTrue(logs("Test.txt.gxk").exists());
    }

    @Test
    public void restoreWritesTheSameBytes() throws Exception {
        secure("hello");
        press(activity, "Restore");
        assertEquals("File restored successfully.", dialog());
        assertArrayEquals("hello".getBytes(), Files.readAllBytes(logs("RestoredTest.txt").toPath()));
    }

    @Test
    public void deleteRemovesTheRestoredFile() throws Exception {
        logs("").mkdirs();
        Files.write(logs("RestoredTest.txt").toPath(), "x".getBytes());
        press(activity, "Delete");
        assertEquals("File deleted successfully.", dialog());
        assertFalse(logs("RestoredTest.txt").exists());
    }

    @Test
    public void photoReachesTheServerIntact() {
        Bitmap bitmap = MainActivityHost.photo(activity, 64, 48);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG ignores the quality argument, so the expected bytes depend only on the pixels and
        // size.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        assertArrayEquals(png.toByteArray(), received("2").get(0));
    }

    @Test
    public void positionIsSentEveryInterval() {
        type(activity, R.id.editLatLongCaptureFrequecy, "2");
        press(activity, "Location");
        MainActivityHost.locate(51.5, -0.12);
        // With a 2-second interval and 5 seconds of looper time, exactly two sends are expected,
        // and the second carries the position as "51.5,-0.12".
        MainActivityHost.waitFor(5);
        assertEquals(2, received("1").size());
        assertArrayEquals("51.5,-0.12".getBytes(), received("1").get(1));
    }

    @Test
    public void mistakesAreReported() {
        press(activity, "Restore");
        // The dialog text serves as the assertion message, so a failure shows what the app said.
        assertTrue(dialog(), dialog().startsWith("Failed to restore file, error : "));
        press(activity, "Location");
        MainActivityHost.locate(51.5, -0.12);
        MainActivityHost.waitFor(5);
        // This test typed no interval. With the field empty, the Location press must lead to no
        // position being received at all.
        assertNull(received("1"));
    }
}
