// The e-mail side of the key service stand-in (GWP and GMS pages), written for this project from the
// client code that calls it (KSecure, GXK). Accounts, directory users, cloud settings, the template
// text and revoked document ids come from accounts.txt; what it makes and is sent it keeps in memory.
package keyservice;

import static keyservice.KeyServiceStub.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;

import org.w3c.dom.Document;

public class GwpPage {
    static final String SERVICE_KEY = "SERVICE_KEY_PLACEHOLDER";
    static final String AUTH_KEY = "AUTH_KEY_PLACEHOLDER";

    static class Account {
        String login, password;
        boolean mayInvite, needsPassword;
        int authMode;
        List<String> addresses = new ArrayList<>();
    }

    /** An address: an account's (Active or Inactive), "pending" (REGISTER_ME) or "invited". */
    static class Address {
        Account account;
        String status;
        KeyPair keys;
        String modified;
    }

    final KeyServiceStub stub;
    final Map<String, Account> accounts = new HashMap<>();
    final Map<String, Address> addresses = new HashMap<>();
    final Map<String, String[]> directory = new HashMap<>();
    final Map<String, String[]> clouds = new HashMap<>();
    final Set<String> revoked = new HashSet<>();
    final Set<String> uploaded = new HashSet<>();
    final Map<String, ByteArrayOutputStream> pieces = new HashMap<>();
    String template = "";
    /** Uploaded files by path, and every record kept (command, then what was sent). */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final List<String> kept = new CopyOnWriteArrayList<>();

    GwpPage(KeyServiceStub stub, String dataFolder) throws Exception {
        this.stub = stub;
        for (String line : Files.readAllLines(Paths.get(dataFolder, "accounts.txt"))) {
            String[] f = line.trim().split("\\s+");
            if (f[0].equals("account")) {
                Account a = new Account();
                a.login = f[1];
                a.password = f[2];
                a.mayInvite = f[3].equals("yes");
                a.needsPassword = f[4].equals("yes");
                a.authMode = Integer.parseInt(f[5]);
                accounts.put(lower(f[1]), a);
                for (String spec : Arrays.copyOfRange(f, 6, f.length)) {
                    String[] s = spec.split(":");
                    Address address = new Address();
                    address.account = a;
                    address.status = s.length > 1 ? s[1] : "Active";
                    addresses.put(lower(s[0]), address);
                    a.addresses.add(lower(s[0]));
                }
            } else if (f[0].equals("directory")) {
                directory.put("ios_" + f[1].toUpperCase(Locale.ROOT) + " " + f[2], new String[] {f[3], f[4]});
            } else if (f[0].equals("cloud")) {
                clouds.put(lower(f[1]), Arrays.copyOfRange(f, 2, 6));
            } else if (f[0].equals("template")) {
                template = line.trim().substring(8).trim();
            } else if (f[0].equals("revoked")) {
                revoked.add(f[1]);
            }
        }
    }

    synchronized String handle(String object, String command, String params) throws Exception {
        Document doc = params.trim().startsWith("<") ? parse(params) : null;
        switch (command) {
            case "GET_SERVICE_POINT": {
                String id = text(doc, "loginid");
                boolean known = account(id) != null;
                return gwpReply(true, "ok", "<service_points><service_point><loginid>" + escape(id) + "</loginid><sp>"
                        + (known ? stub.url("/gwp") : "NOT_REGISTERED") + "</sp><gm_sp>" + (known ? stub.url("/gms") : "NOT_REGISTERED")
                        + "</gm_sp></service_point></service_points>");
            }
            case "REGISTER_ME": {
                String email = lower(text(parse(open(text(doc, "parameters"))), "identity_email"));
                if (!valid(email) || addresses.containsKey(email))
                    return gwpReply(false, email + (valid(email) ? " is already registered." : " is not a valid address."), "1");
                Address address = new Address();
                address.status = "pending";
                addresses.put(email, address);
                return gwpReply(true, "ok", "0");
            }
            case "GET_ENCRYPTION_KEYS":
            case "GET_NEW_ENCRYPTION_KEYS":
                return keys(command.equals("GET_NEW_ENCRYPTION_KEYS"), text(doc, "strEmailAddressDatePair"), text(doc, "strInviteEmail"));
            case "GET_ACCOUNT_DETAILS":
            case "AUTHENTICATE_AND_GET_DETAILS":
            case "DO_NOT_AUTHENTICATE_AND_GET_DETAILS": {
                String userid = text(doc, "userid").trim();
                Account account = account(userid);
                if (command.startsWith("DO_NOT")) {
                    if (account != null && account.needsPassword)
                        return gwpReply(false, "NEED_AUTHENTICATION", "");
                    return gwpReply(true, "ok", "<gwp><response>" + b64(aes(Cipher.ENCRYPT_MODE, details(userid, account).getBytes(StandardCharsets.UTF_8), SERVICE_KEY, false)) + "</response></gwp>");
                }
                if (account != null && !account.password.equals(open(text(doc, "password"))))
                    return gwpReply(false, "The password for " + userid + " is not correct.", "");
                return command.equals("GET_ACCOUNT_DETAILS") ? gwpReply(true, "ok", details(userid, account)) : secret(details(userid, account));
            }
            case "NOTIFICATION_CONFIRMATION": {
                String to = text(doc, "notification_to_email_identity");
                if (account(to) == null)
                    return gwpReply(false, to + " is not known here.", "");
                kept.add(command + " " + params);
                return gwpReply(true, "ok", "");
            }
            case "REVOKE_GET_STATUS": {
                String id = open(text(doc, "g")), owner = lower(open(text(doc, "e")));
                return gwpReply(true, "ok", revoked.contains(id) ? "2" : uploaded.contains(owner + "|" + id) ? "1" : "0");
            }
            case "UPLOAD_GSS_FILE": {
                String path = open(text(doc, "fn")), owner = lower(path.split("/")[1]);
                if (account(owner) == null)
                    return gwpReply(false, "Upload refused.", escape(owner + " is not a registered address."));
                byte[] piece = gunzip(unb64(text(doc, "d")));
                if (piece.length != Integer.parseInt(open(text(doc, "ds"))))
                    return gwpReply(false, "Upload refused.", "The piece's size does not match its data.");
                ByteArrayOutputStream joined = pieces.computeIfAbsent(path, k -> new ByteArrayOutputStream());
                joined.write(piece);
                if (text(doc, "lp").equalsIgnoreCase("true")) {
                    files.put(path, pieces.remove(path).toByteArray());
                    uploaded.add(owner + "|" + text(doc, "ref"));
                }
                return gwpReply(true, "ok", "");
            }
            case "GETT": {
                SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH-mm-ss", Locale.ROOT);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                return gwpReply(true, "ok", format.format(new Date()));
            }
            case "SEND_LOGS": {
                byte[] log = unb64(text(doc, "logdata"));
                kept.add(command + " " + text(doc, "sendersemail") + " " + new String(log, StandardCharsets.UTF_8));
                return gwpReply(true, "Received " + log.length + " bytes of log data.", "");
            }
            case "LOG":
            case "PAIR_DEVICE": {
                String record = open(doc == null ? params : text(doc, "parameters"));
                parse("<record>" + record + "</record>");
                kept.add(command + " " + record);
                return gwpReply(true, "ok", "");
            }
            case "GET_STANDARD_EMAIL_TEMPLATES":
                return gwpReply(true, "ok", escape(template));
            case "AUTH": {
                Document inner = parse(open(text(doc, "parameters")));
                String user = unlock(text(inner, "l"), AUTH_KEY);
                String[] entry = directory.get(object + " " + user);
                if (entry == null || !entry[0].equals(unlock(text(inner, "p"), AUTH_KEY)))
                    return gwpReply(false, "The directory sign-in of " + user + " failed.", "");
                Account account = accounts.get(lower(entry[1]));
                String email = account.addresses.get(0);
                return gwpReply(true, "ok", "<addata><gp>" + b64(aes(Cipher.ENCRYPT_MODE, account.password.getBytes(StandardCharsets.UTF_8), email + sha512(email), false))
                        + "</gp><email>" + escape(email) + "</email></addata>");
            }
            case "AUTHENTICATE_USER_ACCOUNT_AND_GET_AWS_DETAILS": {
                Account account = account(text(doc, "userid").trim());
                if (account == null || !account.password.equals(open(text(doc, "password"))))
                    return gwpReply(false, "The user id or password is not correct.", "");
                String shared = lower(open(text(doc, "email")));
                String[] c = clouds.get(shared);
                if (c == null)
                    return gwpReply(false, "No cloud settings are held for " + shared + ".", "");
                return secret("<cloud><bucket>" + escape(c[0]) + "</bucket><region>" + escape(c[1]) + "</region><awslid>" + escape(c[2])
                        + "</awslid><awsp>" + escape(c[3]) + "</awsp></cloud>");
            }
            default:
                return gwpReply(false, "Command not recognised.", "");
        }
    }

    synchronized String gms(String object, String command, String params) {
        try {
            parse(params);
        } catch (Exception e) {
            return "<gms><result>false</result><message>" + escape("The parameters are not well-formed XML: " + e.getMessage()) + "</message></gms>";
        }
        kept.add("GMS " + object + "/" + command + " " + params);
        return "<gms><result>true</result><message>ok</message></gms>";
    }

    /** A key for each address asked for; invitations first make key pairs for addresses without one. */
    String keys(boolean invite, String pairs, String inviter) throws Exception {
        List<String[]> asked = new ArrayList<>();
        for (String pair : pairs.split(";"))
            if (pair.contains(","))
                asked.add(new String[] {pair.substring(0, pair.lastIndexOf(',')).trim(), pair.substring(pair.lastIndexOf(',') + 1).trim()});
        if (invite && (account(inviter) == null || !account(inviter).mayInvite)) {
            List<String> emails = new ArrayList<>();
            asked.forEach(p -> emails.add(p[0]));
            return gwpReply(true, "ok", "<keys><invitationsnotallowed>" + escape(String.join(", ", emails)) + "</invitationsnotallowed></keys>");
        }
        StringBuilder keys = new StringBuilder("<keys>");
        for (String[] p : asked) {
            Address address = addresses.get(lower(p[0]));
            if (invite && address == null && valid(lower(p[0]))) {
                address = new Address();
                address.status = "invited";
                addresses.put(lower(p[0]), address);
            }
            if (address != null && (address.account != null || address.status.equals("invited")))
                keyPair(address);
            String status = address == null || address.keys == null ? "nokey" : p[1].equals("null") ? "new" : p[1].equals(address.modified) ? "nochange" : "changed";
            keys.append("<key><email>").append(escape(p[0])).append("</email><status>").append(status).append("</status>");
            if (address != null && address.keys != null)
                keys.append("<modifieddate>").append(address.modified).append("</modifieddate><type>email</type><keydata>").append(keyXml(address.keys, false)).append("</keydata>");
            keys.append("</key>");
        }
        return gwpReply(true, "ok", keys.append("</keys>").toString());
    }

    /** The account's identities as parseIdentity reads them; an id it holds no account for stands with its reason. */
    String details(String userid, Account account) throws Exception {
        StringBuilder x = new StringBuilder("<account><login><id>").append(account == null ? "" : escape(account.login)).append("</id><password>")
                .append(account == null ? "" : sha512(account.password)).append("</password></login><emaillist>");
        for (String email : account == null ? new ArrayList<String>() : account.addresses) {
            Address address = keyPair(addresses.get(email));
            byte[] privateKey = keyXml(address.keys, true).getBytes(StandardCharsets.UTF_8);
            x.append("<email><id>").append(email).append("</id><key><decryptionkeybysymmios>").append(b64(aes(Cipher.ENCRYPT_MODE, privateKey, account.password, false)))
                    .append("</decryptionkeybysymmios><decryptionkeybysymmiossensi>").append(b64(aes(Cipher.ENCRYPT_MODE, privateKey, account.password, true)))
                    .append("</decryptionkeybysymmiossensi><status>").append(address.status).append("</status><modified>").append(address.modified)
                    .append("</modified></key><telnobex_config><auth_mode>").append(account.authMode).append("</auth_mode></telnobex_config></email>");
        }
        x.append("</emaillist><unregisteredlist>");
        if (account == null) {
            Address address = addresses.get(lower(userid));
            String reason = !valid(lower(userid)) ? "0" : address != null && address.status.equals("pending") ? "2" : "3";
            x.append("<email reason=\"").append(reason).append("\">").append(escape(userid)).append("</email>");
        }
        return x.append("</unregisteredlist></account>").toString();
    }

    /** The name/token/response form: the response under a random token, the token under a random name. */
    String secret(String xml) throws Exception {
        String name = Long.toString(stub.random.nextLong() & Long.MAX_VALUE, 36), token = Long.toString(stub.random.nextLong() & Long.MAX_VALUE, 36);
        return gwpReply(true, "", "<name>" + name + "</name><token>" + b64(aes(Cipher.ENCRYPT_MODE, token.getBytes(StandardCharsets.UTF_8), name, false))
                + "</token><response>" + b64(aes(Cipher.ENCRYPT_MODE, xml.getBytes(StandardCharsets.UTF_8), token, false)) + "</response>");
    }

    Account account(String id) {
        Account account = accounts.get(lower(id));
        Address address = addresses.get(lower(id));
        return account != null || address == null ? account : address.account;
    }

    Address keyPair(Address address) {
        if (address.keys == null) {
            address.keys = newKeyPair();
            address.modified = Long.toString(System.currentTimeMillis());
        }
        return address;
    }

    static String open(String base64) throws Exception {
        return unlock(base64, SERVICE_KEY);
    }

    static String unlock(String base64, String password) throws Exception {
        return new String(aes(Cipher.DECRYPT_MODE, unb64(base64.trim()), password, false), StandardCharsets.UTF_8);
    }

    static boolean valid(String email) {
        return email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    static String lower(String s) {
        return s.trim().toLowerCase(Locale.ROOT);
    }
}
