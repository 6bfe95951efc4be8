package telnobex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import com.example.galaxkeyandroidlib.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import keyservice.KeyServiceStub;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The e-mail side: GXK and KSecure against the key service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EmailSideTest {
    static final byte[] PLAIN = "quarterly figures".getBytes();
    static KeyServiceStub stub;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    Application app;

    @BeforeClass
    public static void startStub() throws Exception {
        stub = new KeyServiceStub(0, "stubs/server");
        System.setProperty("telnobex.servicepoint", stub.url("/gwp"));
        System.setProperty("telnobex.gmsservicepoint", stub.url("/gms"));
    }

    @AfterClass
    public static void stopStub() {
        stub.stop();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        LoggerTelnobex.fnInitialize(app);
    }

    // ---- registration ----

    @Test
    public void registersNewUserOnce() throws Exception {
        GXK gxk = gxk();
        assertEquals(app.getString(R.string.success), gxk.fnRegisterNewUser("carol@c.test", app));
        assertEquals("carol@c.test is already registered.", gxk.fnRegisterNewUser("carol@c.test", app));
    }

    // ---- sign-in and identities ----

    @Test
    public void signsInAndLoadsIdentities() throws Exception {
        GXK alice = signIn("alice", "alice-pw");
        assertEquals(Arrays.asList("alice@a.test"), emails(alice.getIdentities()));
        assertEquals(Arrays.asList("alice.old@a.test"), emails(alice.getInactiveIdentities()));
        assertEquals(0, alice.fnAuthenticateLocallyForUsername("alice", "alice-pw"));

        GXK secured = gxk();
        assertEquals("", secured.loadSecuredIdentities("alice", "alice-pw", stub.url("/gwp")));
        assertEquals("", secured.loadSecuredIdentities("bob", "bob-pw", stub.url("/gwp")));
        assertEquals(Arrays.asList("alice@a.test", "bob@b.test"), emails(secured.getIdentities()));
        assertEquals(2, kSecure().authenticateIDIndividually("bob@b.test", "bob-pw"));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        GXK gxk = gxk();
        assertEquals("The password for alice is not correct.", gxk.loadIdentity("alice", "wrong"));
        assertEquals("The password for alice is not correct.", gxk.loadSecuredIdentities("alice", "wrong", stub.url("/gwp")));
        assertEquals(-2, kSecure().authenticateIDIndividually("alice@a.test", "wrong"));
        assertTrue(gxk.getIdentities().isEmpty());
        assertEquals("", gxk.loadIdentity("alice", "alice-pw"));
        assertEquals(-1, kSecure().loadIdentity("alice", null));
        assertEquals(-1, kSecure().loadSecuredIdentities("alice", null));

        GXK alice = signIn("alice", "alice-pw");
        byte[] privateKey = Base64.decode(alice.getIdentities().get(0).getDecrptionKeyBySymmIosSensi(), Base64.DEFAULT);
        String wrong = "wrong";
        for (int i = 0; alice.kSecure.AESDecryptForSensi(privateKey, wrong) == null; i++)
            wrong = "wrong" + i; // a wrong password whose padding happens to check out
        assertEquals(-1, alice.fnAuthenticateLocallyForUsername("alice", wrong));
    }

    @Test
    public void unregisteredAddressStandsWithItsReason() throws Exception {
        GXK gxk = gxk();
        gxk.fnRegisterNewUser("dave@d.test", app);
        List<String> texts = new ArrayList<>();
        for (String id : new String[] {"dave@d.test", "erin@e.test", "not-an-address"}) {
            assertEquals("", gxk.loadIdentity(id, "any"));
            KIdentity unregistered = gxk.getUnregisteredIdentities().get(texts.size());
            texts.add(gxk.fnGetNotRegisteredText(unregistered.unregReason, unregistered.getEmailId()));
        }
        assertEquals(Arrays.asList(app.getString(R.string.error_identity_not_activated_by_corporate, "dave@d.test"),
                app.getString(R.string.error_id_not_registered, "erin@e.test"), app.getString(R.string.error_invalid_id, "not-an-address")), texts);
    }

    // ---- recipients and invitations ----

    @Test
    public void looksUpRecipientsAndInvitesUnregisteredOnes() throws Exception {
        GXK alice = signIn("alice", "alice-pw");
        assertEquals(0, alice.fnGetEmailStatusFor("bob@b.test;frank@f.test"));
        assertEquals("bob@b.test true false, frank@f.test false true", statuses(alice));
        assertEquals(0, alice.inviteUsers("alice@a.test"));
        assertEquals(0, alice.fnGetEmailStatusFor("frank@f.test"));
        assertEquals("frank@f.test true false", statuses(alice));
        String bobKey = alice.fnGetPublicKeyForEmail("bob@b.test");
        assertTrue(bobKey.startsWith("<RSAKeyValue><Modulus>"));
        assertEquals(0, alice.getAllPublicIdentities());
        assertEquals(bobKey, alice.kSecure.getPubliKeyForEmail("bob@b.test"));
    }

    @Test
    public void invitationsNotAllowedAreRefused() throws Exception {
        GXK bob = signIn("bob", "bob-pw");
        assertEquals(0, bob.fnGetEmailStatusFor("gina@g.test"));
        assertEquals(-1, bob.inviteUsers("bob@b.test"));
        assertEquals(app.getString(R.string.error_cannot_send_invite_corporate, "gina@g.test"), bob.getErrorMessage());
    }

    // ---- securing and opening documents ----

    @Test
    public void securedFileOpensForRecipientWithSignatureAndAcknowledgement() throws Exception {
        File plain = folder.newFile("report.txt");
        Files.write(plain.toPath(), PLAIN);
        GXK alice = signIn("alice", "alice-pw");
        String aliceKey = new String(alice.kSecure.AESDecrypt(Base64.decode(alice.getIdentities().get(0).privateKey, Base64.DEFAULT), "alice-pw"));
        alice.fnAddUser(user("alice@a.test", true, false));
        alice.fnAddUser(user("bob@b.test", false, true));
        alice.fnAddDocumen(document(plain.getPath()));
        File secured = new File(folder.getRoot(), "report.gxk");
        assertEquals(0, alice.SecureDocument(secured.getPath(), aliceKey, true, ""));

        GXK bob = signIn("bob", "bob-pw");
        assertEquals(0, bob.loadGXK(secured.getPath()));
        File restored = new File(folder.getRoot(), "restored.txt");
        bob.restoreFile(bob.getCurrentIdentity(), "bob-pw", restored.getPath(), folder.getRoot().getPath(), true, null, false);
        assertEquals("", bob.getErrorMessage());
        assertArrayEquals(PLAIN, Files.readAllBytes(restored.toPath()));
        assertTrue(bob.kSecure.fnVerifySign(restored.getPath(), bob.getSignature(), bob.fnGetPublicKeyForEmail("alice@a.test")));
        assertTrue(kept("NOTIFICATION_CONFIRMATION").contains("<event>ACKNOWLEDGED</event>"));
    }

    @Test
    public void securedBufferOpensForRecipient() throws Exception {
        GXK alice = signIn("alice", "alice-pw");
        TelnobexUser bobUser = user("bob@b.test", false, false);
        bobUser.setPublicKey(alice.fnGetPublicKeyForEmail("bob@b.test"));
        alice.fnAddUser(bobUser);
        alice.fnAddDocumen(document(""));
        alice.setInputData(PLAIN);
        assertEquals(0, alice.SecureDocumentFromBuffer("", false));

        GXK bob = signIn("bob", "bob-pw");
        bob.setInputData(alice.getOutputData());
        assertEquals(0, bob.loadGXKFromBuffer());
        bob.restoreFileFromBuffer(bob.getCurrentIdentity(), "bob-pw", false, null, false);
        assertEquals("", bob.getErrorMessage());
        assertArrayEquals(PLAIN, bob.getOutputData());

        alice.setInputData(alice.getOutputData());
        assertEquals(0, alice.loadGXKFromBuffer());
        alice.restoreFileFromBuffer(alice.getCurrentIdentity(), "alice-pw", false, null, false);
        assertEquals(app.getString(R.string.error_cannot_find_identity), alice.getErrorMessage());
    }

    @Test
    public void revocableDocumentOpensOnlyWithinItsValidity() throws Exception {
        GXK bob = signIn("bob", "bob-pw");
        Date now = format().parse(bob.getServerTime());
        String from = "<rev>true</rev><valid_from>" + format().format(new Date(now.getTime() - 3600_000)) + "</valid_from>";
        File restored = new File(folder.getRoot(), "memo.txt");
        assertEquals(0, bob.loadGXK(handWritten(bob, "DOC-11", from + "<valid_till>" + format().format(new Date(now.getTime() + 3600_000)) + "</valid_till>")));
        bob.restoreFile(bob.getCurrentIdentity(), "bob-pw", restored.getPath(), folder.getRoot().getPath(), false, now, false);
        assertEquals("", bob.getErrorMessage());
        assertArrayEquals(PLAIN, Files.readAllBytes(restored.toPath()));

        assertEquals(0, bob.loadGXK(handWritten(bob, "DOC-11", from + "<valid_till>" + format().format(new Date(now.getTime() - 60_000)) + "</valid_till>")));
        bob.restoreFile(bob.getCurrentIdentity(), "bob-pw", restored.getPath(), folder.getRoot().getPath(), false, now, false);
        assertEquals(app.getString(R.string.error_gxk_timed_out), bob.getErrorMessage());
    }

    @Test
    public void revokedDocumentIsRefused() throws Exception {
        GXK bob = signIn("bob", "bob-pw");
        File restored = new File(folder.getRoot(), "memo.txt");
        assertEquals(0, bob.loadGXK(handWritten(bob, "DOC-REVOKED", "<rev>true</rev>")));
        bob.restoreFile(bob.getCurrentIdentity(), "bob-pw", restored.getPath(), folder.getRoot().getPath(), false, null, false);
        assertEquals(app.getString(R.string.error_revoke_mail), bob.getErrorMessage());
        assertFalse(restored.exists());
    }

    @Test
    public void newerVersionIsNotLoaded() throws Exception {
        GXK gxk = gxk();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("#GSS#".getBytes());
        out.write(gxk.toBytes(3));
        out.write("3.0".getBytes());
        File file = folder.newFile();
        Files.write(file.toPath(), out.toByteArray());
        assertEquals(-1, gxk.loadGXK(file.getPath()));
        assertEquals(app.getString(R.string.error_old_version), gxk.getErrorMessage());
        gxk.setInputData(out.toByteArray());
        assertEquals(-1, gxk.loadGXKFromBuffer());
    }

    // ---- rejection ----

    @Test
    public void recipientRejectsDocument() throws Exception {
        GXK bob = signIn("bob", "bob-pw");
        assertEquals(0, bob.loadGXK(handWritten(bob, "DOC-12", "")));
        assertEquals(0, bob.notifyRejectionToSender("bob@b.test", "bob-pw"));
        assertTrue(kept("NOTIFICATION_CONFIRMATION").contains("<notification_to_email_identity>alice@a.test</notification_to_email_identity>"
                + "<notification_from_email_identity>bob@b.test</notification_from_email_identity><refid>memo</refid>"));
        assertTrue(kept("NOTIFICATION_CONFIRMATION").contains("<event>REJECTED</event>"));
        assertEquals(-1, bob.notifyRejectionToSender("bob@b.test", "wrong"));
    }

    // ---- service points ----

    @Test
    public void loadsServicePoints() throws Exception {
        GXK gxk = gxk();
        gxk.setServicePoint("http://127.0.0.1:9/none");
        gxk.setServicePointGms("http://127.0.0.1:9/none");
        assertEquals(0, gxk.fnLoadEndPoints("alice"));
        assertEquals(stub.url("/gwp"), gxk.getServicePoint());
        assertEquals(stub.url("/gms"), gxk.getServicePointGms());

        KSecure kSecure = kSecure();
        kSecure.servicePoint = "http://127.0.0.1:9/none";
        assertEquals(stub.url("/gwp"), kSecure.getServicePoint("bob@b.test"));
        kSecure.servicePoint = "http://127.0.0.1:9/none";
        assertEquals("http://127.0.0.1:9/none", kSecure.getServicePoint("nobody@n.test"));
    }

    // ---- directory sign-in ----

    @Test
    public void directorySignInGivesTheAccountPassword() throws Exception {
        KSecure kSecure = kSecure();
        assertEquals("alice-pw", kSecure.fnADAuthentication("alice@a.test", "alice.ad", "alice-ad-pw"));
        assertEquals("bob-pw", kSecure.fnOKTAAuthentication("bob@b.test", "bob.okta", "bob-okta-pw"));
        assertEquals("", kSecure.fnOKTAAuthentication("bob@b.test", "bob.okta", "wrong"));
        assertEquals("The directory sign-in of bob.okta failed.", kSecure.getError());
    }

    // ---- upload to storage ----

    @Test
    public void uploadsSecuredFileInPieces() throws Exception {
        byte[] content = new byte[700_000];
        new Random(15).nextBytes(content);
        File file = folder.newFile("big.gxk");
        Files.write(file.toPath(), content);
        assertEquals("success", kSecure().fnUploadGXKToLocalStorage(file.getPath(), "alice@a.test", app, "DOC-15"));
        assertArrayEquals(content, stub.gwp.files.get("/alice@a.test/big.gxk"));
    }

    @Test
    public void failedUploadKeepsLocalCopy() throws Exception {
        File file = folder.newFile("kept.gxk");
        Files.write(file.toPath(), PLAIN);
        assertEquals("zed@z.test is not a registered address.", kSecure().fnUploadGXKToLocalStorage(file.getPath(), "zed@z.test", app, "DOC-16"));
        File copy = new File(app.getDir("Appliance", 0), "zed@z.test/kept.gxk");
        assertArrayEquals(PLAIN, Files.readAllBytes(copy.toPath()));
        assertEquals(Arrays.asList("DOC-16"), Files.readAllLines(new File(copy.getParentFile(), "Gss_Ref.txt").toPath()));
    }

    // ---- cloud settings ----

    @Test
    public void getsCloudSettingsOfSharedIdentity() throws Exception {
        KSecure kSecure = kSecure();
        assertArrayEquals(new String[] {"alice-bucket", "alice-key", "alice-secret", "eu-west-2", "", ""},
                kSecure.fnGetAwsSettingsOfIdentity("alice", "alice-pw", "alice@a.test"));
        assertEquals("The user id or password is not correct.", kSecure.fnGetAwsSettingsOfIdentity("alice", "wrong", "alice@a.test")[5]);
    }

    // ---- reports ----

    @Test
    public void sendsLogsAuditAndPairing() throws Exception {
        String log = Base64.encodeToString("line one\nline two\n".getBytes(), Base64.DEFAULT);
        assertEquals("Received 18 bytes of log data.", gxk().sendLogs("crash", log, "alice@a.test"));
        KSecure kSecure = kSecure();
        assertTrue(kSecure.fnSendAuditInfo("alice@a.test", "alice@a.test", "SECURED", "memo.gxk", "bob@b.test", "two recipients"));
        assertTrue(kept("LOG").contains("<ACTION>SECURED</ACTION><RECIPIENTS>bob@b.test</RECIPIENTS>"));
        kSecure.fnSendTwoFactorInfo("totp", "alice@a.test", "S3CRET", "device-17", "Pixel");
        assertTrue(kept("PAIR_DEVICE").contains("<lid>alice@a.test</lid><secret>S3CRET</secret><devicename>Pixel</devicename><deviceid>device-17</deviceid>"));
    }

    // ---- e-mail template and server time ----

    @Test
    public void getsEmailTemplateAndServerTime() throws Exception {
        assertEquals("This message is secured. Open the attached file to read it.", kSecure().fnGetCustomEncryptionEmail());
        Date serverTime = format().parse(gxk().getServerTime());
        assertTrue(Math.abs(serverTime.getTime() - System.currentTimeMillis()) < 60_000);
    }

    // ---- GMS command ----

    @Test
    public void callsGmsCommand() throws Exception {
        GXK gxk = gxk();
        assertEquals(0, gxk.fnCallWebServiceOnGMS("<parameters><id>19</id></parameters>", 5000, "UPDATE", "ACCOUNT"));
        assertTrue(kept("GMS").contains("ACCOUNT/UPDATE <parameters><id>19</id></parameters>"));
        assertEquals(-1, gxk.fnCallWebServiceOnGMS("<parameters>", 5000, "UPDATE", "ACCOUNT"));
        assertTrue(gxk.getErrorMessage().startsWith("The parameters are not well-formed XML"));
    }

    // ---- web-service listener ----

    @Test
    public void listenerLoadsIdentitiesFromCommandResult() throws Exception {
        KSecure kSecure = kSecure();
        KSecure.FetchIDentityCallback callback = kSecure.new FetchIDentityCallback();
        callback.setStrEmailAddress("bob");
        callback.setStrPassword("bob-pw");
        AndroidCommunication comm = new AndroidCommunication(app);
        comm.setWSListener(callback);
        String password = Base64.encodeToString(kSecure.AESEncrypt("bob-pw".getBytes(), "SERVICE_KEY_PLACEHOLDER"), Base64.NO_WRAP);
        comm.executeCommand("CONFIG", "GET_ACCOUNT_DETAILS", "<parameters><userid>bob</userid><password>" + password + "</password></parameters>");
        assertEquals(Arrays.asList("bob@b.test"), emails(kSecure.getIdentities()));
    }

    // ---- helpers ----

    GXK gxk() throws Exception {
        GXK gxk = new GXK(app);
        gxk.setAppDataPath(folder.newFolder().getPath());
        return gxk;
    }

    GXK signIn(String login, String password) throws Exception {
        GXK gxk = gxk();
        assertEquals("", gxk.loadIdentity(login, password));
        return gxk;
    }

    KSecure kSecure() throws Exception {
        KSecure kSecure = new KSecure(app);
        kSecure.setAppDataPath(folder.newFolder().getPath());
        return kSecure;
    }

    static TelnobexUser user(String email, boolean owner, boolean forceConfirm) {
        TelnobexUser user = new TelnobexUser();
        user.setEmailId(email);
        user.setOwner(owner);
        user.setForceConfirm(forceConfirm);
        return user;
    }

    static SecuredDocument document(String path) {
        SecuredDocument document = new SecuredDocument();
        document.setSourcePath(path);
        document.setDocumentNameAsSubject("report für Q3");
        return document;
    }

    /** A GXK from alice for bob in the library's file format, with recipient attributes SecureDocument doesn't write. */
    String handWritten(GXK gxk, String documentId, String attributes) throws Exception {
        String data = gxk.kSecure.RSAEncrypt(gxk.fnGetPublicKeyForEmail("bob@b.test"),
                "<attributes><emailid>bob@b.test</emailid><key>doc-password</key>" + attributes + "</attributes>");
        byte[] secured = gxk.kSecure.AESEncrypt(PLAIN, "doc-password");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("#GSS#".getBytes());
        for (String part : new String[] {"2.0", "<security><email><id>bob@b.test</id><data>" + data + "</data></email><securedby>alice@a.test</securedby></security>",
                "<document><name>memo</name><type>3</type><size>" + secured.length + "</size><gxkid>" + documentId + "</gxkid></document>"}) {
            out.write(gxk.toBytes(part.length()));
            out.write(part.getBytes());
        }
        out.write(secured);
        File file = folder.newFile();
        Files.write(file.toPath(), out.toByteArray());
        return file.getPath();
    }

    static SimpleDateFormat format() {
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH-mm-ss", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    static List<String> emails(List<KIdentity> identities) {
        List<String> emails = new ArrayList<>();
        identities.forEach(identity -> emails.add(identity.getEmailId()));
        return emails;
    }

    static String statuses(GXK gxk) {
        List<String> statuses = new ArrayList<>();
        gxk.listEmailStatus.forEach(s -> statuses.add(s.getEmailId() + " " + s.getIsRegistered() + " " + s.getShouldInvite()));
        return String.join(", ", statuses);
    }

    static String kept(String command) {
        StringBuilder records = new StringBuilder();
        stub.gwp.kept.stream().filter(r -> r.startsWith(command + " ")).forEach(r -> records.append(r).append('\n'));
        return records.toString();
    }
}
