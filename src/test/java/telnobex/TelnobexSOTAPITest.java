package telnobex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import keyservice.KeyServiceStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TelnobexSOTAPITest {
    static final String DEVICE = "356938035643809_310260000000000@";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    Application app;
    KeyServiceStub stub;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        LoggerTelnobex.fnInitialize(app);
        stub = new KeyServiceStub(0, "stubs/server");
        System.setProperty("telnobex.sotservicepoint", stub.url("/sot"));
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("356938035643809");
        shadowOf(tm).setSubscriberId("310260000000000");
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    TelnobexSOTAPI api(String dir) throws Exception {
        TelnobexSOTAPI api = new TelnobexSOTAPI(app);
        api.setAppDataPath(folder.newFolder(dir).getPath());
        return api;
    }

    List<byte[]> received(String token, String appId) {
        return stub.received.get((DEVICE + token + ".sot|" + appId).toLowerCase());
    }

    @Test
    public void securedFileIsRestoredWithTheSameBytes() throws Exception {
        TelnobexSOTAPI api = api("data");
        File source = folder.newFile("Test.txt");
        Files.write(source.toPath(), "secret text".getBytes());
        assertEquals(api.getError(), 0, api.SecureFile(source.getPath(), source.getPath() + ".gxk", "T1"));
        assertEquals("#GSS#", new String(Files.readAllBytes(new File(source.getPath() + ".gxk").toPath()), 0, 5));
        File restored = new File(folder.getRoot(), "RestoredTest.txt");
        assertEquals(api.getError(), 0, api.RestoreFile(source.getPath() + ".gxk", restored.getPath(), "T1"));
        assertArrayEquals("secret text".getBytes(), Files.readAllBytes(restored.toPath()));
    }

    @Test
    public void sentDataReachesTheServerInEachMode() throws Exception {
        TelnobexSOTAPI api = api("data");
        assertEquals(api.getError(), 0, api.SendData("stored and forwarded".getBytes(), "T1", "2"));
        assertArrayEquals("stored and forwarded".getBytes(), received("T1", "2").get(0));
        assertEquals(api.getError(), 0, api.SendData("straight to the app server".getBytes(), "T2", "2"));
        assertArrayEquals("straight to the app server".getBytes(), received("T2", "2").get(0));
    }

    @Test
    public void refusedKeyVersionIsRefreshedAndSentAgain() throws Exception {
        TelnobexSOTAPI first = api("first");
        assertEquals(0, first.SendData("one".getBytes(), "T1", "1"));
        // The same device provisioned again from another data directory gets the next key version.
        assertEquals(0, api("second").SendData("two".getBytes(), "T1", "1"));
        assertEquals(first.getError(), 0, first.SendData("three".getBytes(), "T1", "1"));
        assertArrayEquals("three".getBytes(), received("T1", "1").get(2));
    }

    @Test
    public void failuresAreReported() throws Exception {
        TelnobexSOTAPI api = api("data");
        File source = folder.newFile("Test.txt");
        assertEquals(-6, api.SecureFile(source.getPath(), source.getPath() + ".gxk", "UNKNOWN"));
        assertTrue(api.getError(), api.getError().contains("not a customer"));
        assertEquals(-13, api.SecureFile(source.getPath() + ".missing", source.getPath() + ".gxk", "T1"));
        assertEquals(-14, api.RestoreFile(source.getPath() + ".missing.gxk", source.getPath() + ".out", "T1"));
        assertTrue(api.getError(), api.getError().contains(".missing.gxk"));
        assertEquals(-16, api.SendData("x".getBytes(), "", "2"));
        assertTrue(api.getError(), api.getError().contains("token"));
        // A device key file that can't be opened fails the start instead of sending with empty keys.
        TelnobexSOTAPI unreadable = api("unreadable");
        File keys = new File(folder.getRoot(), "unreadable/Telnobex/Public/" + DEVICE + "T1.sot_handshake.dat");
        keys.getParentFile().mkdirs();
        Files.write(keys.toPath(), "not a key".getBytes());
        assertEquals(-3, unreadable.SendData("x".getBytes(), "T1", "2"));
    }
}
