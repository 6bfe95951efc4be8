/*
 * Runs a device-side flow that identifies the phone by device ID, subscriber ID and an API token,
 * and uses that identity to secure data and files and send data to a service point. init builds
 * the identity name, creates or loads the device RSA key pair from an encrypted file, and fetches
 * the default server's public key through HandShake, which also caches each server key in a
 * per-host file. Provision and Refresh ask KSecure for the identity's end point, switch to a
 * second server's key when that end point is not the default one, and then create or renew the
 * identity. SendData, SecureFile and RestoreFile each set the token and call init, load the stored
 * identities, and provision or refresh as needed before doing their own work. setAppDataPath
 * should be called first, because every key and identity file path is built on appDataPath.
 * Failures are returned as negative codes from the public methods, and the message is kept for
 * getError.
 */
package telnobex;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.net.URI;
import java.nio.charset.Charset;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.zip.GZIPOutputStream;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.json.JSONException;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class TelnobexSOTAPI
{
    Context                     context     ;
    /**
     * Replaced in SendData, SecureFile and RestoreFile by the instance that
     * TelnobexSOTUtility.loadIdentitiesFromFile returns; its identities list is searched by
     * identity name after each provision or refresh.
     */
    KSecure                     ksec        ;
    String                      IMEI        ;
    String                      IMSI        ;
    /**
     * Set by each public operation before init runs, and embedded in every identity name and key
     * file name, so one device gets a separate identity and key file per token.
     */
    String                      APIToken    ;
    
    /**
     * Empty until setAppDataPath is called, in which case every path below is relative, starting
     * at "Telnobex/Public/".
     */
    private String              appDataPath = "";

    String                      AppServerURL;
    String                      SOTServerURL;
    String                      SOTHybridServerURL;
    private String              strError;
    SharedPreferences           sharedPreferences;
    /**
     * The default service point, compared case-insensitively with identity end points to decide
     * whether the default server key or the second server key applies.
     */
    String                      strJTSOTUrl;
    /**
     * Both device key fields hold XML key text, filled either by GeneratePublicandPrivateKey or by
     * GetDevicePublicKey when the encrypted key file already exists.
     */
    String                      strDevicePublicKey;
    String                      strDevicePrivateKey;
    String                      strCurrentIDEmail;
    /**
     * Codes set in this class: -1 no device ID, -2 no subscriber ID, -3 key file unreadable, -4
     * key generation failed, -5 default server handshake failed, -6 provisioning failed, -7 app
     * server handshake failed, -8 refresh failed, -9 identity inactive, -10 send failed, -11
     * securing failed, -12 exception, -13 SecureFile failed, -14 restore failed, -15 delete
     * failed, -16 empty token.
     */
    int                         nErrorCode;
    /**
     * The three server keys are cached for the life of this object; they are fetched again only
     * when empty, or when a send result forces a new handshake.
     */
    public String               PublicKeyAppServer;
    String                      PublicKeySOTServer;
    String                      PublicKeySOTHybridServer;


    
    public TelnobexSOTAPI(Context context)
    {
        ksec = new KSecure(context);
        strError = "";
        // The service point can be overridden by a system property; the literal is used only when
        // the property is unset.
        strJTSOTUrl = System.getProperty("telnobex.sotservicepoint", "https://sot1.example/gwpservice.asmx");
        strDevicePublicKey =  "";
        strDevicePrivateKey = "";
        strCurrentIDEmail = "";
        nErrorCode = 0;
        this.context = context;
    }
    
    public void setAppDataPath(String appPath)
    {
        // Adds a trailing slash so the later concatenations form valid paths, e.g. "/data/app"
        // becomes "/data/app/", which makes the key folder "/data/app/Telnobex/Public/".
        if (appPath.endsWith("/")==false)
            appPath += "/";
        appDataPath = appPath;
    }
    
    /**
     * Creates a 2048-bit RSA pair, stores both halves as XML text in the device key fields, then
     * writes the encrypted private key file; returns false if the write fails or any step throws,
     * with the reason left in strError.
     */
    boolean GeneratePublicandPrivateKey()
    {
        boolean bResult = true;

        try
        {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair keypair = kpg.generateKeyPair();
        strDevicePublicKey = TelnobexSOTUtility.getPublicKeyAsXml(keypair.getPublic());
        strDevicePrivateKey =  TelnobexSOTUtility.getPrivateKeyAsXml(keypair.getPrivate());
        // saveKeystoFile returns 0 on success and -1 on failure; the key fields stay filled either
        // way, but nothing is on disk for the next run.
        if (saveKeystoFile(strDevicePrivateKey, strDevicePublicKey) != 0)
            bResult = false;
        }
        catch(Exception e)
        {
            strError = e.getLocalizedMessage();
            bResult = false;
        }
        return bResult;
    }

    /**
     * Prepares per-device state in a fixed order: device ID, subscriber ID, identity name, device
     * keys, then the default server key, stopping at the first failure and setting nErrorCode to
     * that step's code.
     */
    private boolean init() throws JSONException
    {
        try
        {
            boolean bResult = true;
            // KSecure is given the data path before anything else runs, so the calls made later
            // through ksec resolve files under the same folder.
            ksec.setAppDataPath(appDataPath);
            IMEI = getDeviceIMEI(); //Getting Device ID
            if (IMEI == null || IMEI.length() <= 0)
            {
                nErrorCode = -1;
                bResult = false; 
            }
            else
            {
                IMSI = getImsi(); //Getting International Mobile Subscriber Identity
                if (IMSI == null || IMSI.length()<=0)
                {
                       bResult = false;
                       nErrorCode = -2;
                }
                else
                {
                    strCurrentIDEmail=IMEI+"_"+IMSI+"@"+APIToken+".sot";
                    String fileName = IMEI+"_"+IMSI+"@"+APIToken+".sot_handshake.dat"; //Device key file
                    String filePath=appDataPath+"Telnobex/Public/"+fileName;
                    File checkFile=new File(filePath);
                    // The handshake file holds the encrypted private key, so its absence means
                    // first use on this device and token, and a fresh key pair is made.
                    if(checkFile.exists()==false) //if no file exist
                    {
                        bResult=GeneratePublicandPrivateKey();
                        if(bResult==false)
                            nErrorCode = -4;
                    }
                    else
                    {
                        // Loading the existing file also fills strDevicePublicKey and
                        // strDevicePrivateKey as a side effect; an empty result means the file
                        // could not be read or decrypted.
                        String strKey = GetDevicePublicKey();
                        if (strKey == null || strKey.length() == 0)
                        {
                            bResult = false;
                            nErrorCode = -3;
                        }
                    }
                    if (bResult)
                    {
                        // The default server key is fetched only once per object, since later
                        // calls find the field already set.
                        if (PublicKeySOTServer == null || PublicKeySOTServer.length() == 0)
                        {
                            PublicKeySOTServer = HandShake(strJTSOTUrl);
                            if (PublicKeySOTServer == null || PublicKeySOTServer.length() == 0)
                            {
                                bResult = false;
                                nErrorCode = -5;
                            }
                        }
                    }
                }
            }
            return bResult;
        }
        catch(Exception e)
        {
            strError = e.getLocalizedMessage();
            return false;
        }
    }

    /**
     * Asks the server at Url for its public key, and falls back to the host's cached key file when
     * the server returns nothing; returns "" when both fail or the URL cannot be parsed.
     */
    String HandShake(String Url)
    {
        String strpublicKey = "";
        try
        {
           URI serverUrI = new URI(Url);
           String strHost = serverUrI.getHost();
           // A successful fetch also rewrites the host's cache file inside GetServerPublicKey, so
           // the fallback below always reads the last key that was received.
           strpublicKey = GetServerPublicKey(Url);
           String strFilePath = appDataPath + "Telnobex/Public/" + strHost + ".dat";
           File datFile = new File(strFilePath);
           // fall back to the cached key when the server does not return one
           if ((strpublicKey == null || strpublicKey.length() == 0) && datFile.exists())
           {
                strpublicKey = LoadServerPublicKey(strHost);
           }
        }
        catch(Exception e)
        {
            strError = e.getLocalizedMessage();
        }
        return strpublicKey;
    }

    /**
     * Sends the GET_PUBLIC_KEY command with an empty payload and reads an XML reply with result,
     * data and message elements; returns the data text when result is "true" in any letter case,
     * otherwise "" with the message stored in strError.
     */
    private String  GetServerPublicKey(String Url)
    {
        String strKey ="";
        try
        {   
            String strFinalXML = "";
            String strCommand="GET_PUBLIC_KEY";
            String strObjectName="SOT_CLIENT";
            
            AndroidCommunication aComm = new AndroidCommunication(context);
            aComm.mStrUrl = Url;
            String strResult = aComm.executeCommand(strObjectName, strCommand, strFinalXML);
            // An empty reply leaves the key empty and strError untouched.
            if (strResult.length()>0)
            {
                XPath xpath = XPathFactory.newInstance().newXPath();
                StringReader stringReader = new StringReader(strResult);
                InputSource inputSource = new InputSource(stringReader);
                // Parsing once to the document node lets the later queries run against the same
                // tree, since the InputSource wraps a reader that can be consumed only once.
                Node root = (Node) xpath.evaluate("/", inputSource, XPathConstants.NODE);
                Node nodeResult = (Node) xpath.evaluate("//result", root, XPathConstants.NODE);
                String res = nodeResult.getTextContent();
                if (res.toLowerCase().equals("true")) //if we get true in result
                {
                    Node nodeData = (Node) xpath.evaluate("//data", root, XPathConstants.NODE);
                    strKey = nodeData.getTextContent();
                    String strHost = new URI(Url).getHost(); //get OSS or Hybrid server name
                    // Keyed by host alone, so two URLs on the same host share one cache file.
                    SaveServerKeyToFile(strHost, strKey); //calling function to save key to file
                }
                else
                {
                    Node nodeMessage = (Node) xpath.evaluate("//message", root, XPathConstants.NODE);
                    String message = nodeMessage.getTextContent();
                    strError = message;
                }
            }
           
        }
        catch(Exception e)
        {
            strError = e.getLocalizedMessage();
        }
        return strKey;
    }

    /**
     * Reads the encrypted key file written by saveKeystoFile: base64 text, decoded, AES-decrypted
     * with the fixed file password into the private key XML, from which the public key is
     * extracted; returns "" when the file is missing or any step throws.
     */
    private String GetDevicePublicKey()
    {
        String publicKeyOfDevice = "";
        try
        {
            String fileName = IMEI+"_"+IMSI+"@"+APIToken+".sot_handshake.dat";
            String  filePath=appDataPath+"Telnobex/Public/"+fileName;
            File f = new File(filePath);
            if(f.exists())
            {
                FileInputStream inp=new FileInputStream(f);
                byte[] bytepubkey = Base64.decode(TelnobexSOTUtility.readStream(inp),Base64.DEFAULT);
                inp.close();
                String strPass = "<DEVICE_KEY_FILE_PASSWORD>";
                byte[] decryptedpvtkey = ksec.AESDecrypt(bytepubkey,strPass);
                String pvtKey = new String(decryptedpvtkey);
                publicKeyOfDevice = TelnobexSOTUtility.ExtractPublicKey(pvtKey);
                // Both device key fields are overwritten from the file, so the key pair used later
                // always matches what is on disk.
                strDevicePublicKey=publicKeyOfDevice ;
                strDevicePrivateKey=pvtKey;
            }
        }
        catch(Exception e)
        {
            strError = e.getLocalizedMessage();
        }
        return publicKeyOfDevice;
    }

    /**
     * Registers the device public key with a server: the identity name is RSA-encrypted with the
     * app server key, wrapped with the device public key in a parameters element, AES-encrypted
     * with a fixed key and sent base64-encoded as SET_DEVICE_PUBLIC_KEY; returns the result text
     * when it is "true", otherwise "".
     */
    private String SendDevicePublicKeyToServer(String Url)
    {   
       String strReturn = "";
       String sendingDetails = "";
       try
       {
           sendingDetails += "<parameters><emailid>";
           String emailid = IMEI+"_"+IMSI+"@"+APIToken+".SOT";
           // PublicKeyAppServer must already be set, for example by a handshake in SendData,
           // before this encryption can work.
           String emailIdE = ksec.RSAEncrypt(PublicKeyAppServer, emailid);//encrypt the email id with the app server public key
           sendingDetails += emailIdE+"</emailid>";
           String publicKeyOfDevice = GetDevicePublicKey();
           sendingDetails += "<devicepublickey>"+publicKeyOfDevice+"</devicepublickey></parameters>";
           // The parameter XML is encoded as UTF-8 bytes before encryption, so the server must
           // decode it the same way.
           byte[] btEncryptedParameter = ksec.AESEncrypt(sendingDetails.getBytes(Charset.forName("UTF-8")), "<PARAMETER_AES_KEY>"); //encrypt the parameter
           String strEncryptedParameter = Base64.encodeToString(btEncryptedParameter,Base64.DEFAULT);
            
           String strFinalXML = strEncryptedParameter;
           String strCommand="SET_DEVICE_PUBLIC_KEY";
           String strObjectName="Communication";
            
            AndroidCommunication aComm = new AndroidCommunication(context);
            aComm.mStrUrl = Url;
            String strResult = aComm.executeCommand(strObjectName, strCommand, strFinalXML);
            if (strResult.length()>0)
            {
               
                XPath xpath = XPathFactory.newInstance().newXPath();
                StringReader stringReader = new StringReader(strResult);
                InputSource inputSource = new InputSource(stringReader);
                Node root = (Node) xpath.evaluate("/", inputSource, XPathConstants.NODE);
                Node nodeResult = (Node) xpath.evaluate("//result", root, XPathConstants.NODE);
                String res = nodeResult.getTextContent();
                if (res.equalsIgnoreCase("true")) //if we get true in result
                {
                    strReturn = res;
                }
            }
       }
       catch(Exception e)
       {
           strError = e.getLocalizedMessage();
           
       }
       return strReturn;
    }

    /**
     * Creates the identity on the server; ksec first returns the end point for this identity, and
     * when it differs from the default service point, that server's key is fetched and used
     * instead of the default server key.
     */
    boolean Provision()
    {
        boolean bResult = true;
        try
        {
            String strSP = "";
            String strPublicKeyTobeUsed;
            strPublicKeyTobeUsed = PublicKeySOTServer;
            strSP = ksec.fnLoadEndPointsSOT(strCurrentIDEmail, PublicKeySOTServer, strDevicePublicKey, strJTSOTUrl, strDevicePrivateKey);
            // A null or empty end point means the lookup failed, and the reason KSecure recorded
            // is appended to strError.
            if (strSP != null && strSP.length() > 0)
            {
                if(strJTSOTUrl.equalsIgnoreCase(strSP)== false)
                {
                    String strPublicKey;
                    strPublicKey = HandShake(strSP);
                    // If the second server's handshake fails, the default server key is used for
                    // provisioning.
                    if (strPublicKey != null && strPublicKey.length() > 0)
                    {
                        PublicKeySOTHybridServer = strPublicKey;
                        strPublicKeyTobeUsed = PublicKeySOTHybridServer;
                    }
                }
                
                // fnProvisionDevice returns an empty string on success and error text otherwise,
                // so any text means failure.
                String strOutput = ksec.fnProvisionDevice(strCurrentIDEmail, strPublicKeyTobeUsed, strDevicePublicKey, strDevicePrivateKey, strSP );
                if (strOutput.length() > 0)
                {
                    bResult = false;
                    strError = strOutput;
                }
                
            }
            else
            {
                bResult = false;
                strError = "Could not get end point, error :" + ksec.error;
            }
        }
        catch(Exception e)
        {
            strError = e.getLocalizedMessage();
            bResult = false;
        }
        return bResult;
    }
    
    /**
     * Asks ksec to load the end points for this device's identity, built with the ".SOT" suffix;
     * any exception is kept in strError and nothing is returned.
     */
    void GetEndPoint()
    {
        String email = IMEI+"_"+IMSI+"@"+APIToken+".SOT";
        try
        {
            ksec.fnLoadEndPoints(email);
        }
        catch(Exception e)
        {
            strError = e.getLocalizedMessage();
        }
    }
    
    /**
     * Follows the same end point and key selection as Provision, but renews the identity's keys
     * through fnRefreshKeys; callers look the identity up again afterwards because its entry can
     * change.
     */
    boolean Refresh()
    {
        boolean bResult = true;
        try
        {
            String strSP = "";
            String strPublicKeyTobeUsed; 
            strPublicKeyTobeUsed = PublicKeySOTServer;
            strSP = ksec.fnLoadEndPointsSOT(strCurrentIDEmail, PublicKeySOTServer, strDevicePublicKey, strJTSOTUrl, strDevicePrivateKey);
            if (strSP != null && strSP.length() > 0)
            {
                if(strJTSOTUrl.equalsIgnoreCase(strSP)== false)
                {
                    String strPublicKey;
                    strPublicKey = HandShake(strSP);
                    if (strPublicKey != null && strPublicKey.length() > 0)
                    {
                        PublicKeySOTHybridServer = strPublicKey;
                        strPublicKeyTobeUsed = PublicKeySOTHybridServer;
                    }
                }
                String strOutput = ksec.fnRefreshKeys(strCurrentIDEmail, strPublicKeyTobeUsed, strDevicePublicKey, strDevicePrivateKey, strSP );
                if (strOutput.length() > 0)
                {
                    bResult = false;
                    strError = strOutput;
                }
                
            }
            else
            {
                bResult = false;
                strError = "Could not get end point, error :" + ksec.error;
            }
        }
        catch(Exception e)
        {
            strError = e.getLocalizedMessage();
            bResult = false;
        }
        return bResult;
    }

    /**
     * Main send path: check the token, init, find or provision the identity, refresh it if
     * inactive, pick the recipient server key, gzip and secure the data, and send it once; certain
     * server results trigger one refresh and a resend. Returns 0 on success or a negative code,
     * with the message available from getError.
     */
    public int SendData (byte[] data, String strAPIToken, String strAppID)
    {
        // Both error holders are cleared so a failure from an earlier call is not reported for
        // this one.
        strError = "";
        nErrorCode = 0;
        if (strAPIToken != null && strAPIToken.length() > 0 )
        {
            try
            {
                APIToken = strAPIToken;
                LoggerTelnobex.fnLogProgress("Initializing.");
                boolean bResult = init();
                KIdentity identity = null;
                if (bResult)
                {
                    LoggerTelnobex.fnLogProgress("Checking availability of identity.");
                    String email = IMEI+"_"+IMSI+"@"+APIToken+".SOT";
                    // Identities are reloaded from disk on every call, so ones provisioned by an
                    // earlier call or another instance are found.
                    ksec = TelnobexSOTUtility.loadIdentitiesFromFile(ksec, appDataPath);// Loaded Old Identities

                    boolean isIdentityExists=false;
                    // Matching ignores case because the name here ends in ".SOT" while init built
                    // strCurrentIDEmail with ".sot".
                    for (KIdentity ident : ksec.identities)
                    {
                        if(ident.emailId.equalsIgnoreCase(email))
                        {
                            isIdentityExists=true;
                            identity = ident;
                            break;
                        }
                    }
                    if(isIdentityExists==false)
                    {
                        LoggerTelnobex.fnLogProgress("Identity does not exist on device. Provisioning it now.");
                        // Provision is expected to add the new identity to ksec.identities, so the
                        // list is searched again; identity stays null if no entry matches.
                        bResult = Provision();
                        if (bResult)
                        {
                            for (KIdentity ident : ksec.identities)
                            {
                                if(ident.emailId.equalsIgnoreCase(email))
                                {
                                    identity = ident;
                                    break;
                                }
                            }
                        }
                        else
                        {
                            nErrorCode = -6;
                            LoggerTelnobex.fnLogProgress("Provisioning failed, error : " + strError);
                        }
                    }
                    else // If Identity exists check for basic parameters
                    {
                        // For a known identity on a non-default end point, a fresh key for that
                        // server is fetched; if it fails, the previous PublicKeySOTHybridServer
                        // value is kept.
                        if(strJTSOTUrl.equalsIgnoreCase(identity.servicePoint)== false)
                        {
                            String strPublicKey;
                            strPublicKey = HandShake(identity.servicePoint);
                            if (strPublicKey != null && strPublicKey.length() > 0)
                            {
                                PublicKeySOTHybridServer = strPublicKey;
                            }
                        }
                    }
                    if (bResult)
                    {
                        // Only identities whose status is "Active" in any case are used directly;
                        // others are refreshed first and then looked up again.
                        if(identity.status.equalsIgnoreCase("Active") == false)
                        {
                            LoggerTelnobex.fnLogProgress("Currently loaded identity is not active, checking if it is now on server.");
                            bResult = Refresh();
                            if (bResult)
                            {
                                for (KIdentity ident : ksec.identities)
                                {
                                    if(ident.emailId.equalsIgnoreCase(email))
                                    {
                                        identity = ident;
                                        break;
                                    }
                                }
                            }
                            else
                            {
                               nErrorCode = -8;
                               LoggerTelnobex.fnLogProgress("Failed to refresh the identity. Error : " + strError); 
                            }
                        }
                    }
                    if (bResult)
                    {
                        // In direct mode the data is addressed to the app server, so its key must
                        // be known before anything is secured.
                        if(!identity.storeAndForward) //if mode is direct app server data transmission
                        {
                            LoggerTelnobex.fnLogProgress("Mode of the transport is direct App server.");
                            if (PublicKeyAppServer == null || PublicKeyAppServer.length() == 0)
                            {
                                PublicKeyAppServer = HandShake(identity.strAppserverURL);
                                if (PublicKeyAppServer == null || PublicKeyAppServer.length() == 0)
                                {
                                    bResult = false; 
                                    LoggerTelnobex.fnLogProgress("Failed to hand shake with App server");
                                    nErrorCode=-7;
                                }
                            }
                        }
                        else
                        {
                            LoggerTelnobex.fnLogProgress("Mode of the transport is Store and Forward.");
                        }
                        
                        if (bResult)
                        {
                            LoggerTelnobex.fnLogProgress("Compressing data.");
                            // gzip compresses the raw bytes; the stream has to be closed before
                            // toByteArray so the deflate output and gzip trailer are flushed into
                            // baos.
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            GZIPOutputStream gzipStream  = new  GZIPOutputStream(baos);
                            gzipStream.write(data,0,data.length);
                            gzipStream.close();
                            LoggerTelnobex.fnLogProgress("Compressing done.");
                            byte[] compressedData = baos.toByteArray();

                            // The device identity is added as the only user and owner of the
                            // secured container, using the identity's public key.
                            GXK gxkFile = new GXK(context);
                            LoggerTelnobex.fnLogProgress("Securing data");
                            TelnobexUser gUser = new TelnobexUser();
                            gUser.emailId = email;
                            gUser.owner = true;
                            gUser.forceConfirm = false;
                            gUser.bRevocable = false;
                            gUser.publicKey = identity.publicKey;
                            gxkFile.fnAddUser(gUser);
                            // The compressed bytes are kept in compressedData so a retry can
                            // secure them again without recompressing.
                            gxkFile.inputData = compressedData;
                            
                            SecuredDocument secDoc = new SecuredDocument();
                            secDoc.documentName = "SOTData";
                            secDoc.documentNameAsSubject = "SOTDataFromDevice";
                            gxkFile.fnAddDocumen(secDoc);
                            // SecureDocumentFromBuffer returns 0 on success, leaving the result in
                            // outputData.
                            if (gxkFile.SecureDocumentFromBuffer(identity.m_strDecryptionKeyBySymmIosSensi, false) == 0)
                            {
                                LoggerTelnobex.fnLogProgress("Securing done");
                                byte[] securedData = gxkFile.outputData;
                                // Chooses the key the send is addressed to: store-and-forward on
                                // the default end point uses PublicKeySOTServer, store-and-forward
                                // elsewhere uses PublicKeySOTHybridServer, and direct mode uses
                                // PublicKeyAppServer.
                                String strFinalPublicKey = PublicKeySOTServer;
                                if(identity.storeAndForward)
                                {
                                    String strEndPoint = identity.servicePoint;
                                    if(strJTSOTUrl.equalsIgnoreCase(strEndPoint)== false)
                                    {
                                        strFinalPublicKey = PublicKeySOTHybridServer;
                                    } 
                                    else
                                    {
                                        strFinalPublicKey = PublicKeySOTServer;
                                    }
                                }
                                else
                                {
                                    // In direct mode the key was already fetched above, so
                                    // normally the last branch runs; if it is still empty another
                                    // handshake is tried and an empty result stops the send.
                                    if (PublicKeyAppServer == null || PublicKeyAppServer.length() == 0)
                                    {
                                        PublicKeyAppServer = HandShake(identity.strAppserverURL);
                                        if (PublicKeyAppServer == null || PublicKeyAppServer.length() == 0)
                                        {
                                            bResult = false;
                                        }
                                        else
                                        {
                                            strFinalPublicKey = PublicKeyAppServer;
                                        }
                                    }
                                    else
                                    {
                                        strFinalPublicKey = PublicKeyAppServer;
                                    }
                                }
                                if (bResult)
                                {
                                    LoggerTelnobex.fnLogProgress("Sending data");
                                    // The send result is a status number: 0 is success, the five
                                    // values tested next cause a refresh and one resend, and
                                    // anything else is reported as -10 with KSecure's error text.
                                    int nResult = ksec.sendSOTDataToServer(identity, securedData, strFinalPublicKey, strDevicePrivateKey, strAppID);
                                    // these server responses require the keys to be refreshed
                                    if (nResult == 6
                                            || nResult == 5
                                            || nResult == 3
                                            || nResult == -1
                                            || nResult == 2
                                            )
                                    {
                                        LoggerTelnobex.fnLogProgress("Got response " + nResult + " from server, refreshing keys.");
                                        // The refresh result is checked only after the recipient
                                        // key has been chosen again for the refreshed identity.
                                        bResult = Refresh();
                                        KIdentity identityNew = null;
                                        for (KIdentity ident : ksec.identities)
                                        {
                                            if(ident.emailId.equalsIgnoreCase(email))
                                            {
                                                identityNew = ident;
                                                break;
                                            }
                                        }
                                        // Recomputes the recipient key as before, but for the
                                        // refreshed identity, whose mode or end point may have
                                        // changed.
                                        if(identityNew.storeAndForward)
                                        {
                                            String strEndPoint = identityNew.servicePoint;
                                            if(strJTSOTUrl.equalsIgnoreCase(strEndPoint)== false)
                                            {
                                                if(PublicKeySOTHybridServer == null || PublicKeySOTHybridServer.length() == 0)
                                                {
                                                   PublicKeySOTHybridServer = HandShake(strEndPoint);
                                                }                                                
                                                strFinalPublicKey = PublicKeySOTHybridServer;
                                            } 
                                            else
                                            {
                                                strFinalPublicKey = PublicKeySOTServer;
                                            }
                                        }
                                        else
                                        {
                                          // Result 2 forces a new app server handshake even when a
                                          // key is cached, so the resend uses the server's current
                                          // key.
                                          if (nResult == 2 || PublicKeyAppServer == null || PublicKeyAppServer.length() == 0)
                                          {
                                              LoggerTelnobex.fnLogProgress("Doing re-handshake with app server.");
                                              PublicKeyAppServer = HandShake(identity.strAppserverURL);
                                          }
                                          strFinalPublicKey = PublicKeyAppServer;
                                       }
                                        if (bResult)
                                        {
                                            // The resend only goes ahead if the refreshed identity
                                            // is active; otherwise the call ends with -9.
                                            if(identityNew.status.equalsIgnoreCase("Active"))
                                            {
                                                LoggerTelnobex.fnLogProgress("Re-securing packet with new key after refresh.");
                                                // The data is secured again because the refresh can
                                                // change the identity's public key and symmetric
                                                // key, making the first container unusable.
                                                GXK gxkRetry = new GXK(context);
                                                TelnobexUser gUserRetry = new TelnobexUser();
                                                gUserRetry.emailId = email;
                                                gUserRetry.owner = true;
                                                gUserRetry.forceConfirm = false;
                                                gUserRetry.bRevocable = false;
                                                gUserRetry.publicKey = identityNew.publicKey;
                                                gxkRetry.fnAddUser(gUserRetry);
                                                gxkRetry.inputData = compressedData;

                                                SecuredDocument secDocRetry = new SecuredDocument();
                                                secDocRetry.documentName = "SOTData";
                                                secDocRetry.documentNameAsSubject = "SOTDataFromDevice";
                                                gxkRetry.fnAddDocumen(secDocRetry);
                                                boolean bResecured = gxkRetry.SecureDocumentFromBuffer(identityNew.m_strDecryptionKeyBySymmIosSensi, false) == 0;
                                                if (bResecured)
                                                   securedData = gxkRetry.outputData;
                                                
                                                LoggerTelnobex.fnLogProgress("Sending data again.");
                                                // The send is skipped if resecuring failed, and the
                                                // code then tells the two cases apart: -11 with
                                                // GXK's message if resecuring failed, -10 with
                                                // KSecure's message if the send failed.
                                                if (!bResecured || ksec.sendSOTDataToServer(identityNew, securedData, strFinalPublicKey, strDevicePrivateKey, strAppID) != 0)
                                                {
                                                    strError = bResecured ? ksec.error : gxkRetry.getErrorMessage();
                                                    nErrorCode = bResecured ? -10 : -11;
                                                    LoggerTelnobex.fnLogProgress("Failed to send data, error :" + strError);
                                                }
                                                else
                                                {
                                                    // Clears the error left by the first attempt so a
                                                    // successful resend returns 0.
                                                    strError = "";
                                                    nErrorCode= 0;
                                                    LoggerTelnobex.fnLogProgress("Sending data successful.");
                                                }
                                            }
                                            else
                                            {
                                                strError = "Identity for device :" + identity.emailId + " is not active.";
                                                LoggerTelnobex.fnLogProgress(strError);
                                                nErrorCode = -9;
                                            }
                                        }
                                        else
                                        {
                                            nErrorCode = -8;
                                            LoggerTelnobex.fnLogProgress("Refreshing identity Failed, error :" + strError);
                                        }
                                    }
                                    else if (nResult == 0)
                                    {
                                        LoggerTelnobex.fnLogProgress("Data successfully sent.");
                                    }
                                    else
                                    {
                                        strError = ksec.error;
                                        nErrorCode = -10;
                                        LoggerTelnobex.fnLogProgress("Failed to send data, error : " + strError);
                                    }
                               }
                               else
                                    LoggerTelnobex.fnLogProgress("Handshake with server failed, error :" + strError);
                            }
                            else
                            {
                                // Securing failed before any send, so the GXK message becomes the
                                // error and the code is -11.
                                strError = gxkFile.getErrorMessage();
                                nErrorCode = -11;
                                LoggerTelnobex.fnLogProgress("Failed to secure data, error :" + strError);
                            }
                        }
                    }
                }
                else
                    LoggerTelnobex.fnLogProgress("Failed to initialize library, error :" + strError);
                
            }
            catch(Exception e)
            {
                // Any exception in the flow, including one from file I/O or compression, ends with
                // -12 and its message.
                strError = e.getLocalizedMessage();
                LoggerTelnobex.fnLogProgress("Exception in send data, error :" + strError);
                nErrorCode = -12;
            }
            
        }
        else
        {
            // A null or empty token is rejected before init, so no key files or server calls are
            // touched.
            strError = "API token is empty.";
            nErrorCode = -16;
        }
        return nErrorCode;
    }
    
    /**
     * Returns the telephony device ID, or the Android ID when that is null or empty; returns null
     * if both lookups fail or an exception is thrown, which init reports as -1.
     */
    private String getDeviceIMEI()
    {
        String deviceUniqueIdentifier = null;
        try
        {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (null != tm)
            {
                // A TelephonyManager call that throws skips the Android ID fallback, because the
                // catch below is reached first.
                deviceUniqueIdentifier = tm.getDeviceId();
            }
            if (null == deviceUniqueIdentifier || 0 == deviceUniqueIdentifier.length())
            {
                deviceUniqueIdentifier = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        }
        catch (Exception ex)
        {
            strError = ex.getLocalizedMessage();
        }
        return deviceUniqueIdentifier;
    }
    
    /**
     * Returns the subscriber ID from TelephonyManager, which can be null when no SIM is available,
     * or "" if the call throws; init treats both as -2.
     */
    private String getImsi()
    {
        String imsi = "";
        try
        {
            TelephonyManager mTelephonyMgr;
            mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imsi = mTelephonyMgr.getSubscriberId();
        }
        catch (Exception e)
        {
            strError = e.getLocalizedMessage();
        }
        return imsi;
    }

    /**
     * Writes the encrypted private key file that GetDevicePublicKey reads back: the private key
     * XML is AES-encrypted with the fixed file password and stored as base64 text. Returns 0 on
     * success or -1 with strError set.
     */
    private int saveKeystoFile(String strXMLData, String strPublicKey) 
    {
        int nReturn = 0;
        FileOutputStream fopStream = null;
        DataOutputStream doStream = null;
        String strPass = "";
        String filePath = "";
        String fileDir = "";
        String publicData = "";
        byte[] byteData;
        byte[] securedData;
        String finalData = "";
        try
        {
            strPass = "<DEVICE_KEY_FILE_PASSWORD>";

            String fileName = IMEI+"_"+IMSI+"@"+APIToken+".sot_handshake.dat"; //encrypted private key file
            publicData = IMEI+"_"+IMSI+"@"+APIToken+".sot_handshake.pub";
            filePath = appDataPath+"Telnobex/Public/" + fileName;
            fileDir = appDataPath+"Telnobex/Public/";
           
            File file = new File(fileDir);
            // Creates the key folder on first use, since FileOutputStream cannot create missing
            // parent directories.
            if (!file.exists())
                file.mkdirs();

            File datFile = new File(filePath);
            datFile.createNewFile(); //creating the file
            fopStream = new FileOutputStream(datFile);
            doStream = new DataOutputStream(fopStream);
            // Encoded with the platform default charset, the same one new String uses when
            // GetDevicePublicKey decodes the decrypted bytes.
            byteData= strXMLData.getBytes();
                
            // A local KSecure shadows the field here, so the encryption does not depend on the
            // field's current instance.
            KSecure ksec = new KSecure(context);
            securedData = ksec.AESEncrypt(byteData, strPass);
            finalData = Base64.encodeToString(securedData,Base64.DEFAULT);
            doStream.write(finalData.getBytes());
            doStream.close();
            fopStream.close();
            // The streams are set to null after a clean close, so the finally block only closes
            // them when an exception interrupted the write.
            fopStream = null;
            doStream = null;
        }
        catch (Exception e)
        {
            strError = e.getLocalizedMessage();
            nReturn = -1;
        }
        finally
        {
            try
            {
                if (doStream != null) doStream.close();
                if (fopStream != null) fopStream.close();
            } catch (Exception ignore) { }
        }
        return nReturn;
    }

    //Saving the Server Public Key
    void SaveServerKeyToFile(String strHost, String data)
    {
        FileOutputStream fopStream = null;
        DataOutputStream doStream = null;
        String filePath = "";
        String fileDir = "";
        byte[] byteData;
        String finalData = "";
        try
        {
            // Each server's key is stored as plain text named after its host, e.g. host
            // "srv.example" gives appDataPath + "Telnobex/Public/srv.example.dat", and it is
            // overwritten on every successful fetch.
            filePath = appDataPath + "Telnobex/Public/" + strHost + ".dat" ;
            fileDir = appDataPath+"Telnobex/Public/";
            File file = new File(fileDir);
            if (!file.exists())
                file.mkdirs();

            File datFile = new File(filePath);
            datFile.createNewFile(); //creating the file
            fopStream = new FileOutputStream(datFile);
            doStream = new DataOutputStream(fopStream);

            finalData = data;
            byteData = finalData.getBytes();
            doStream.write(byteData);
            // Unlike saveKeystoFile, a failure here only records strError, and the caller still
            // returns the key it received.
            doStream.close();
            fopStream.close();
        }
        catch (Exception e)
        {
            strError = e.getLocalizedMessage();
        }
    
    }
    //Loading the server Public Key
    private String LoadServerPublicKey(String strServer)
    {
        String finalData="";
        try
        {
            // Reads the file written by SaveServerKeyToFile for the same host; returns "" when the
            // file is missing or reading throws.
            String fileName = strServer+".dat";
            String  filePath=appDataPath+"Telnobex/Public/"+fileName;
            File f = new File(filePath);
            if(f.exists())
            {
                FileInputStream inp=new FileInputStream(f);
                finalData=TelnobexSOTUtility.readStream(inp);
                inp.close();
            }
        }
        catch(Exception e)
        {
            strError= e.getLocalizedMessage();
        }
        return finalData;
    }

    public String getError()
    {
        // Holds the message of the last failure; it can be "" after success, or null when an
        // exception carried no message.
        return strError;
    }
    
    /**
     * Secures the file at strSourcePath into strDestinationPath for this device's identity, with
     * the same init, provision and refresh steps as SendData but no server handshake beyond those;
     * returns 0 or a negative code such as -13 for a securing failure.
     */
    public  int SecureFile(String strSourcePath, String strDestinationPath, String strAPIToken)
    {
        nErrorCode = 0;
        try
        {
            APIToken = strAPIToken;
            boolean bResult = init();
            KIdentity identity = null;
            if (bResult)
            {
                String email = IMEI+"_"+IMSI+"@"+APIToken+".SOT";
                ksec = TelnobexSOTUtility.loadIdentitiesFromFile(ksec, appDataPath);// Loaded Old Identities
                boolean isIdentityExists=false;
                for (KIdentity ident : ksec.identities)
                {
                    if(ident.emailId.equalsIgnoreCase(email))
                    {
                        isIdentityExists=true;
                        identity = ident;
                        break;
                    }
                }
                if(isIdentityExists==false)
                {
                    bResult = Provision();
                    if (bResult)
                    {
                        for (KIdentity ident : ksec.identities)
                        {
                            if(ident.emailId.equalsIgnoreCase(email))
                            {
                                identity = ident;
                                break;
                            }
                        }
                    }
                    else
                    {
                        nErrorCode = -6;
                    }
                }
                if(bResult)
                {
                    if(identity.status.equalsIgnoreCase("Active") == false)
                    {
                        bResult = Refresh();
                        if (bResult)
                        {
                            for (KIdentity ident : ksec.identities)
                            {
                                if(ident.emailId.equalsIgnoreCase(email))
                                {
                                    identity = ident;
                                    break;
                                }
                            }
                        }
                        else
                            nErrorCode = -8;
                    }
                }
                if (bResult)
                {
                    GXK gxkFile = new GXK(context);
                    TelnobexUser gUser = new TelnobexUser();
                    gUser.emailId = email;
                    gUser.owner = true;
                    gUser.forceConfirm = false;
                    gUser.bRevocable = false;
                    gUser.publicKey = identity.publicKey;
                    gxkFile.fnAddUser(gUser);
                    String strFilename = "";
                    // The document name is the part after the last slash, e.g.
                    // "/sdcard/docs/a.txt" gives "a.txt"; a path without a slash, or one whose
                    // only slash is the first character, leaves the name "".
                    int nIndex = strSourcePath.lastIndexOf("/");
                    if (nIndex > 0)
                    {
                        strFilename = strSourcePath.substring(nIndex+1);
                    }
                    SecuredDocument secDoc = new SecuredDocument();
                    secDoc.documentName = strFilename;
                    secDoc.documentNameAsSubject = strFilename;
                    secDoc.sourcePath = strSourcePath;
                    gxkFile.fnAddDocumen(secDoc);
                    // The identity public key is passed along with its symmetric key so the output
                    // container is readable by this identity.
                    int nRes = gxkFile.SecureDocument(strDestinationPath, identity.m_strDecryptionKeyBySymmIosSensi, false, identity.publicKey);
                    if (nRes == 0)
                        nErrorCode = 0;
                    else
                    {
                        nErrorCode = -13; 
                        strError = gxkFile.getErrorMessage();
                    }
                }
            }
        }
        catch(Exception ex)
        {
            strError = ex.getLocalizedMessage();
            nErrorCode = -12;
        }
        return nErrorCode;
    }
    
    /**
     * Restores a container at strSourcePath to strDestFile for this device's identity after the
     * same init, provision and refresh steps; returns 0, -14 for a load or restore failure, or -12
     * if no password could be derived.
     */
    public int RestoreFile(String strSourcePath, String strDestFile, String strAPIToken)
    {
        nErrorCode = 0;
        try
        {
            APIToken = strAPIToken;
            boolean bResult = init();
            KIdentity identity = null;
            if (bResult)
            {
                String email = IMEI+"_"+IMSI+"@"+APIToken+".SOT";
                ksec = TelnobexSOTUtility.loadIdentitiesFromFile(ksec, appDataPath);// Loaded Old Identities
                boolean isIdentityExists=false;
                for (KIdentity ident : ksec.identities)
                {
                    if(ident.emailId.equalsIgnoreCase(email))
                    {
                        isIdentityExists=true;
                        identity = ident;
                        break;
                    }
                }
                if(isIdentityExists==false)
                {
                    bResult = Provision();
                    if (bResult)
                    {
                        for (KIdentity ident : ksec.identities)
                        {
                            if(ident.emailId.equalsIgnoreCase(email))
                            {
                                identity = ident;
                                break;
                            }
                        }
                    }
                    else
                    {
                        nErrorCode = -6;
                    }
                }
                if(bResult)
                {
                    if(identity.status.equalsIgnoreCase("Active") == false)
                    {
                        bResult = Refresh();
                        if (bResult)
                        {
                            for (KIdentity ident : ksec.identities)
                            {
                                if(ident.emailId.equalsIgnoreCase(email))
                                {
                                    identity = ident;
                                    break;
                                }
                            }
                        }
                        else
                            nErrorCode = -8;
                    }
                }
                if (bResult)
                {
                    GXK myGxk=new GXK(context);
                    myGxk.setAppDataPath(appDataPath);
                    int nLoad = myGxk.loadGXK(strSourcePath);
                    // The password is derived from the identity's name and seed, so it is
                    // recomputed every time and never stored.
                    String strPassword = fnGetIdentityPasswordForSOT(identity.emailId, identity.getSeed());
                    if (nLoad != 0)
                    {
                        strError = myGxk.getErrorMessage();
                        nErrorCode = -14;
                    }
                    else if (strPassword.length()>0)
                    {
                        // restoreFile reports failure only through its error message, so a
                        // non-empty message is treated as failure.
                        myGxk.restoreFile(identity, strPassword, strDestFile, appDataPath, true, null, true);
                        if(!myGxk.getErrorMessage().isEmpty())
                        {
                            strError = myGxk.getErrorMessage();
                            nErrorCode = -14;
                        }
                        else
                            nErrorCode = 0;
                    }
                    else
                        nErrorCode = -12;
                }
            }
        }
        catch(Exception ex)
        {
            strError = ex.getLocalizedMessage();
            nErrorCode = -12;
        }
        return nErrorCode;
    }
    private String fnGetIdentityPasswordForSOT(String strIdentity, String seed)
    {
        String strPassword = "";
        strError = "";
        try
        {
            String strName;
            String strIMEI;
            String strIMSI;
            String strToken;
            String strServerPart;

            // Lowercasing first makes the result the same for the ".sot" and ".SOT" forms of a
            // name, and also lowercases the token and IDs before they are hashed.
            strIdentity = strIdentity.toLowerCase();
            strName = strIdentity.substring(0, strIdentity.lastIndexOf('@'));
            strIMEI = strName.substring(0, strName.indexOf('_'));
            strIMSI = strName.substring(strName.indexOf('_') + 1);

            strServerPart = strIdentity.substring(strIdentity.lastIndexOf('@') + 1);
            // The token is everything after the last '@' up to the first dot, so "tok.sot" gives
            // "tok".
            strToken = strServerPart.substring(0, strServerPart.indexOf('.'));

            if (strIMEI != null && strIMSI != null && strToken != null)
            {
                String strTokenHash = ksec.sha512(strToken);
                String strEncryptedIMEI = Base64.encodeToString(ksec.AESEncrypt(strIMEI.getBytes(), strTokenHash), Base64.DEFAULT);
                // Base64.DEFAULT ends its output with a newline, which is removed so the hashed
                // text has no trailing line break.
                if (strEncryptedIMEI.endsWith("\n"))
                    strEncryptedIMEI = strEncryptedIMEI.substring(0, strEncryptedIMEI.lastIndexOf("\n"));
                
                String strEncryptedIMSI = Base64.encodeToString(ksec.AESEncrypt(strIMSI.getBytes(), strTokenHash), Base64.DEFAULT);
                if (strEncryptedIMSI.endsWith("\n"))
                    strEncryptedIMSI = strEncryptedIMSI.substring(0, strEncryptedIMSI.lastIndexOf("\n"));
                
                // Order matters: seed, then encrypted device ID, then encrypted subscriber ID;
                // changing it changes the password and existing containers could no longer be
                // restored.
                String strSeededParts = seed + strEncryptedIMEI + strEncryptedIMSI;
                strPassword = ksec.sha512(strSeededParts);
            }
            else
            {
                strError = "Identity is not in proper format, identity : " + strIdentity;
            }

        }

        catch (Exception ex)
        {
            strError = "Exception in getPasword, exception : " + ex.getLocalizedMessage();
            strPassword = "";

        }
        return strPassword;
    }
    
    /**
     * Deletes a single file and returns 0, or -15 when the file is missing, unreadable or not
     * removed, or -12 if the file checks throw; strError carries the reason.
     */
    public int DeleteFile(String strFilePath)
    {
        nErrorCode = 0;
        try
        {
            File theFile = new File(strFilePath);
            if ( theFile.isFile() || !theFile.exists() )
            {
                // The negated exists checks let a missing path pass both tests so it reaches the
                // "does not exist" branch rather than the "can not be read" one.
                if ( theFile.canRead() || !theFile.exists() )
                {
                    if ( theFile.exists() )
                    {
                        if ( !theFile.delete() )
                        {
                            strError = "File " + strFilePath + " could not be deleted.";
                            nErrorCode = -15;
                        }
                    }
                    else
                    {
                        strError = "File " + strFilePath + " does not exist.";
                        nErrorCode = -15;
                    }                    
                }
                else
                {
                    strError = "File " + strFilePath + " can not be read.";
                    nErrorCode = -15;
                }                
            }                                              
        }
        catch (Exception ex)
        {
            strError = "Exception in DeleteFile, exception : " + ex.getLocalizedMessage();
            nErrorCode = -12;
        }
        return nErrorCode;
    }
}
