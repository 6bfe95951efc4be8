// Stand-in for the remote key service (SOT server, app server, GWP and GMS pages), written for this
// project from the client code that calls it. It listens on loopback only and keeps what it makes
// in memory while it runs. JDK only.
package keyservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class KeyServiceStub {
    static final String SALT = "SALT_PLACEHOLDER";
    static final String ENVELOPE = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>";

    /** A device identity made by PROVISION. */
    static class Device {
        String email;
        int version;
        String seed;
        KeyPair keys;
        boolean storeAndForward;
    }

    final HttpServer server;
    final KeyPair serverKeys = newKeyPair();
    final Map<String, String> customers = new HashMap<>();
    final Map<String, Device> devices = new HashMap<>();
    final Map<String, StringBuilder> pending = new HashMap<>();
    /** What SEND_DATA received, by lower-cased device e-mail and app id. */
    public final Map<String, List<byte[]>> received = new HashMap<>();
    final SecureRandom random = new SecureRandom();
    public GwpPage gwp;

    public KeyServiceStub(int port, String dataFolder) throws Exception {
        for (String line : Files.readAllLines(Paths.get(dataFolder, "customers.txt"))) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length == 2 && !line.startsWith("#"))
                customers.put(parts[0].toLowerCase(Locale.ROOT), parts[1]);
        }
        gwp = new GwpPage(this, dataFolder);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        System.out.println("[stub] listening on " + url(""));
    }

    public String url(String page) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + page;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        new KeyServiceStub(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? args[1] : "stubs/server");
    }

    void handle(HttpExchange exchange) throws java.io.IOException {
        String reply;
        int status = 200;
        String page = exchange.getRequestURI().getPath();
        try {
            Document request = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String object = text(request, "strObjectName");
            String command = text(request, "strCommand");
            String params = text(request, "strXMLParameters");
            if (page.equals("/sot") || page.equals("/app"))
                reply = sot(page, command, params);
            else if (page.equals("/gms"))
                reply = gwp.gms(object, command, params);
            else
                reply = gwp.handle(object, command, params);
            Document answer = parse(reply);
            System.out.println("[stub] " + page + " " + object + "/" + command + " -> " + text(answer, "result") + " " + text(answer, "message"));
            reply = ENVELOPE
                    + "<fnExecuteCommandResponse xmlns=\"https://service.example\"><fnExecuteCommandResult>" + escape(reply)
                    + "</fnExecuteCommandResult></fnExecuteCommandResponse></soap:Body></soap:Envelope>";
        } catch (Exception e) {
            System.out.println("[stub] " + page + " fault: " + e);
            status = 500;
            reply = ENVELOPE
                    + "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + escape(String.valueOf(e)) + "</faultstring></soap:Fault></soap:Body></soap:Envelope>";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    String sot(String page, String command, String params) throws Exception {
        Document doc = parse(params.isEmpty() ? "<parameters/>" : params);
        switch (command) {
            case "GET_PUBLIC_KEY":
                return gwpReply(true, "ok", cdata(keyXml(serverKeys, false)));
            case "GET_SERVICE_POINT":
            case "PROVISION":
            case "GET_KEYS": {
                String email = rsaDecrypt(serverKeys.getPrivate(), text(doc, "lid")).toLowerCase(Locale.ROOT);
                PublicKey devicePublic = publicKey(rsaDecrypt(serverKeys.getPrivate(), text(doc, "cpk")));
                String token = email.substring(email.lastIndexOf('@') + 1, email.lastIndexOf('.'));
                if (!customers.containsKey(token))
                    return gwpReply(false, "API token " + token + " is not a customer of this server.", "");
                if (command.equals("GET_SERVICE_POINT"))
                    return gwpReply(true, "ok", rsaEncrypt(devicePublic, url("/sot")));
                Device device = devices.get(email);
                if (command.equals("GET_KEYS") && device == null)
                    return gwpReply(false, "Device " + email + " is not provisioned.", "");
                if (command.equals("PROVISION")) {
                    Device next = new Device();
                    next.email = email;
                    next.version = device == null ? 1 : device.version + 1;
                    next.seed = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
                    next.keys = newKeyPair();
                    next.storeAndForward = customers.get(token).equals("store-and-forward");
                    devices.put(email, device = next);
                }
                String identity = "<identity><v>" + device.version + "</v><s>" + device.seed + "</s><saf>" + device.storeAndForward
                        + "</saf><to>60</to><au>" + url("/app") + "</au><encryption>" + escape(keyXml(device.keys, false))
                        + "</encryption><decryptionkeybysymmiossensi>"
                        + b64(aes(Cipher.ENCRYPT_MODE, keyXml(device.keys, true).getBytes(StandardCharsets.UTF_8), sotPassword(email, device.seed), true))
                        + "</decryptionkeybysymmiossensi><status>Active</status></identity>";
                return gwpReply(true, "ok", rsaEncrypt(devicePublic, identity));
            }
            case "SEND_DATA":
                return sendData(page, doc);
            default:
                return gwpReply(false, "Command not recognised.", "");
        }
    }

    String sendData(String page, Document doc) throws Exception {
        Document info;
        try {
            info = parse(rsaDecrypt(serverKeys.getPrivate(), text(doc, "sp")));
        } catch (Exception e) {
            return gwpReply(false, "The packet can't be opened with the server's key: " + e, "2");
        }
        String email = text(info, "lid").toLowerCase(Locale.ROOT);
        Device device = devices.get(email);
        if (device == null)
            return gwpReply(false, "Device " + email + " is not provisioned.", "6");
        if (Integer.parseInt(text(doc, "iv").trim()) != device.version)
            return gwpReply(false, "Key version " + text(doc, "iv") + " is not current.", "3");
        String fn = text(info, "fn");
        StringBuilder joined = pending.computeIfAbsent(fn, k -> new StringBuilder()).append(text(doc, "d"));
        if (!text(info, "lp").equalsIgnoreCase("true"))
            return gwpReply(true, "ok", "0");
        pending.remove(fn);
        try {
            Document packet = parse(new String(unb64(joined.toString()), StandardCharsets.UTF_8));
            Document header = parse(rsaDecrypt(serverKeys.getPrivate(), text(packet, "sh")));
            byte[] data = gunzip(openGxk(unb64(text(packet, "datapacket")), email, device.keys.getPrivate()));
            String key = email + "|" + text(header, "appid");
            received.computeIfAbsent(key, k -> new ArrayList<>()).add(data);
            System.out.println("[stub] " + page + " received " + data.length + " bytes from " + key + " sha-256 "
                    + new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(data)).toString(16));
            return gwpReply(true, "ok", "0");
        } catch (Exception e) {
            return gwpReply(false, "The packet can't be opened with the device's key: " + e, "2");
        }
    }

    /** Opens a GXK secured for one recipient and gives the first document's plain bytes. */
    static byte[] openGxk(byte[] gxk, String recipient, PrivateKey privateKey) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(gxk));
        if (!new String(in.readNBytes(5), StandardCharsets.US_ASCII).equals("#GSS#"))
            throw new IllegalArgumentException("not a GXK");
        in.readNBytes(Integer.reverseBytes(in.readInt()));
        Document security = parse(new String(in.readNBytes(Integer.reverseBytes(in.readInt())), StandardCharsets.UTF_8));
        String password = null;
        NodeList emails = security.getElementsByTagName("email");
        for (int i = 0; i < emails.getLength(); i++) {
            Element email = (Element) emails.item(i);
            if (text(email, "id").equalsIgnoreCase(recipient))
                password = text(parse(rsaDecrypt(privateKey, text(email, "data"))), "key");
        }
        if (password == null)
            throw new IllegalArgumentException("not secured for " + recipient);
        Document document = parse(new String(in.readNBytes(Integer.reverseBytes(in.readInt())), StandardCharsets.UTF_8));
        return aes(Cipher.DECRYPT_MODE, in.readNBytes(Integer.parseInt(text(document, "size"))), password, false);
    }

    /** The password of a SOT identity's private key, computed as the device computes it. */
    static String sotPassword(String email, String seed) throws Exception {
        String name = email.substring(0, email.lastIndexOf('@'));
        String serverPart = email.substring(email.lastIndexOf('@') + 1);
        String tokenHash = sha512(serverPart.substring(0, serverPart.indexOf('.')));
        String encryptedImei = b64(aes(Cipher.ENCRYPT_MODE, name.substring(0, name.indexOf('_')).getBytes(), tokenHash, false));
        String encryptedImsi = b64(aes(Cipher.ENCRYPT_MODE, name.substring(name.indexOf('_') + 1).getBytes(), tokenHash, false));
        return sha512(seed + encryptedImei + encryptedImsi);
    }

    static String gwpReply(boolean result, String message, String data) {
        return "<gwp><result>" + result + "</result><message>" + escape(message) + "</message><data>" + data + "</data></gwp>";
    }

    // ---- XML ----

    static Document parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /** The text of the first element with this local name, or "" where there is none. */
    static String text(Object node, String name) {
        NodeList list = node instanceof Document ? ((Document) node).getElementsByTagNameNS("*", name) : ((Element) node).getElementsByTagNameNS("*", name);
        return list.getLength() == 0 ? "" : list.item(0).getTextContent();
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String cdata(String s) {
        return "<![CDATA[" + s + "]]>";
    }

    // ---- crypto, as the client does it ----

    static String b64(byte[] data) {
        return Base64.getMimeEncoder(76, new byte[] {'\n'}).encodeToString(data);
    }

    static byte[] unb64(String s) {
        return Base64.getMimeDecoder().decode(s);
    }

    static String sha512(String s) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-512");
        md.update(s.getBytes());
        md.update(SALT.getBytes());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(md.digest());
        out.write(SALT.getBytes());
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /** AES/CBC with key and IV from sha512 of the password: upper- and lower-cased, or as it is ("sensi"). */
    static byte[] aes(int mode, byte[] data, String password, boolean sensi) throws Exception {
        String key = sha512(sensi ? password : password.toUpperCase(Locale.getDefault())).substring(0, 32);
        String iv = sha512(sensi ? password : password.toLowerCase(Locale.getDefault())).substring(0, 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key.getBytes(), "AES"), new IvParameterSpec(iv.getBytes()));
        return cipher.doFinal(data);
    }

    static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String keyXml(KeyPair keys, boolean withPrivate) {
        RSAPublicKey pub = (RSAPublicKey) keys.getPublic();
        String xml = "<RSAKeyValue>" + number("Modulus", pub.getModulus()) + number("Exponent", pub.getPublicExponent());
        if (withPrivate) {
            RSAPrivateCrtKey p = (RSAPrivateCrtKey) keys.getPrivate();
            xml += number("P", p.getPrimeP()) + number("Q", p.getPrimeQ()) + number("DP", p.getPrimeExponentP())
                    + number("DQ", p.getPrimeExponentQ()) + number("InverseQ", p.getCrtCoefficient()) + number("D", p.getPrivateExponent());
        }
        return xml + "</RSAKeyValue>";
    }

    static String number(String name, BigInteger value) {
        byte[] bytes = value.toByteArray();
        if (bytes.length > 1 && bytes[0] == 0)
            bytes = java.util.Arrays.copyOfRange(bytes, 1, bytes.length);
        return "<" + name + ">" + Base64.getEncoder().encodeToString(bytes) + "</" + name + ">";
    }

    static PublicKey publicKey(String xml) throws Exception {
        Document doc = parse(xml);
        return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                new BigInteger(1, unb64(text(doc, "Modulus"))), new BigInteger(1, unb64(text(doc, "Exponent")))));
    }

    static String rsaEncrypt(PublicKey key, String data) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] input = data.getBytes();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset < input.length || offset == 0; offset += 245)
            out.write(cipher.doFinal(input, offset, Math.min(245, input.length - offset)));
        return b64(out.toByteArray());
    }

    static String rsaDecrypt(PrivateKey key, String data) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] input = unb64(data.trim());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset + 256 <= input.length; offset += 256)
            out.write(cipher.doFinal(input, offset, 256));
        return out.toString();
    }

    static byte[] gunzip(byte[] data) throws Exception {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return in.readAllBytes();
        }
    }
}
