/*
 * Builds and reads an encrypted container that wraps documents encrypted under one random
 * password, plus an XML security block holding one entry per recipient encrypted with that
 * recipient's public key. Key handling, web calls and the crypto primitives are delegated to a
 * KSecure instance created in the constructor. SecureDocument and SecureDocumentFromBuffer write
 * the container to a file or to outputData. On the reading side, loadGXK or loadGXKFromBuffer must
 * run first to fill userList, documentList, gxkOwner and signature; restoreFile or
 * restoreFileFromBuffer then decrypts the caller's entry, applies the confirmation, revocation and
 * validity-date rules, and writes the plaintext. Most methods reset errorMessage on entry and
 * report failure through it together with a -1 or empty result; appDataPath is pushed into KSecure
 * at the start of most operations, so it should be set before them.
 */
package telnobex;

import android.content.Context;

import com.example.galaxkeyandroidlib.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.kobjects.base64.Base64;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class GXK {

	/**
	 * Root folder handed to KSecure.setAppDataPath at the start of most operations; stays empty
	 * until setAppDataPath is called.
	 */
	private String appDataPath = "";
	private String gxkVersion;
	private String gxkPath;
	/**
	 * Last failure text; most public methods reset it to "" on entry and fill it from KSecure or
	 * from an exception, so callers read it right after the call that failed.
	 */
	private String errorMessage;
	private Boolean gxkLoaded;
	/**
	 * On loading, the text of the securedby element; on writing, the owner is instead the last
	 * user whose getOwner() is true.
	 */
	private String gxkOwner;
	/**
	 * Text of the signature element read by loadUserData; keeps its earlier value when a loaded
	 * container has no signature element.
	 */
	private String signature;
	private Boolean forceDownload;
	/**
	 * Buffers for the in-memory variants: inputData holds the plaintext for
	 * SecureDocumentFromBuffer or the container for loadGXKFromBuffer and restoreFileFromBuffer,
	 * and outputData receives the built container or the decrypted plaintext.
	 */
	byte[] outputData;
	byte[] inputData;
	/**
	 * Recipients, filled by fnAddUser before securing or rebuilt from the email elements by
	 * loadUserData; after a load each entry has its id and its still-encrypted data node.
	 */
	private ArrayList<TelnobexUser> userList = new ArrayList<TelnobexUser>();
	/**
	 * Documents to write or, after a load, one entry per payload carrying its securedSize and byte
	 * offset; the restore methods only use element 0.
	 */
	private ArrayList<SecuredDocument> documentList = new ArrayList<SecuredDocument>();
	/**
	 * Replaced by fnGetEmailStatusFor with one entry per public identity KSecure returned.
	 */
	public ArrayList<GXKEmailStatus> listEmailStatus = new ArrayList<GXKEmailStatus>();
	/**
	 * Holds identities, currentIdentity, public keys, error text and service points that the
	 * delegating methods below rely on.
	 */
	KSecure kSecure;
	public Boolean bAuthenticatedLocally;
	Context mContext;
	/**
	 * Filled by loadUserData from a Base64 spp element decoded as UTF-8; keeps its earlier value
	 * when the element is absent.
	 */
	public String SPP;

	public void setAppDataPath(String appPath) {
		this.appDataPath = appPath;
	}
	
	public String getAppDataPath() {
		return this.appDataPath;
	}
	
	public byte[] getInputData() {
		return inputData;
	}

	public void setInputData(byte[] inputData) {
		this.inputData = inputData;
	}
	
	public byte[] getOutputData() {
		return outputData;
	}

	public void setOutputData(byte[] outputData) {
		this.outputData = outputData;
	}
	
	public String getSignature() {
		return signature;
	}	
	
	public String getGxkPath() {
		return gxkPath;
	}
	
	public void setGxkPath(String gxkPath) {
		this.gxkPath = gxkPath;
	}
	
	public String getGxkVersion() {
		return gxkVersion;
	}
	
	public void setGxkVersion(String gxkVersion) {
		this.gxkVersion = gxkVersion;
	}
	
	public String getGxkOwner() {
		return gxkOwner;
	}
	
	public void setGxkOwner(String gxkOwner) {
		this.gxkOwner = gxkOwner;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}
	
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	
	public ArrayList<TelnobexUser> getUserList() {
		return userList;
	}

	public void setUserList(ArrayList<TelnobexUser> userList) {
		this.userList = userList;
	}

	public ArrayList<SecuredDocument> getDocumentList() {
		return documentList;
	}

	public void setDocumentList(ArrayList<SecuredDocument> documentList) {
		this.documentList = documentList;
	}
	
	public Boolean getForceDownload() {
		return forceDownload;
	}
	
	public void setForceDownload(Boolean forceDownload) {
		this.forceDownload = forceDownload;
	}
	
	public Boolean getGxkLoaded() {
		return gxkLoaded;
	}
	
	public void setGxkLoaded(Boolean gxkLoaded) {
		this.gxkLoaded = gxkLoaded;
	}
	
	/**
	 * Recipient entry matched to the restoring identity; after a successful restore it holds the
	 * decrypted fields, including symmetricKey and the validity dates.
	 */
	public TelnobexUser m_gUser;
	
	/**
	 * 62 characters from which randomString draws the per-container password.
	 */
	static final String ALPHANUMERIC = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

	/**
	 * Shared SecureRandom so generated passwords cannot be reproduced from a predictable seed.
	 */
	static Random rnd = new SecureRandom();
	/**
	 * Each object owns its own KSecure, so identities and error text loaded through one object are
	 * not seen by another.
	 */
	public GXK(Context context) {
		kSecure = new KSecure(context);
		bAuthenticatedLocally = false;
		mContext = context;
	}
	/**
	 * Identities usable for sending: a non-null email that does not contain ".revoked." and a
	 * status of "Active" in any letter case.
	 */
	public ArrayList<KIdentity> getIdentities() {
		ArrayList<KIdentity> unRevokedIdentities = new ArrayList<KIdentity>();
		
		// will stop user from sending mail from revoked identities
		for (KIdentity identity : kSecure.identities) {
			if (identity.getEmailId() != null) {
				if ((!identity.getEmailId().contains(".revoked.")) && identity.getStatus().equalsIgnoreCase("Active")) {
					unRevokedIdentities.add(identity);
				}
			}
		}
		return unRevokedIdentities;
	}

	/**
	 * Same filter as getIdentities, but keeping status "Inactive".
	 */
	public ArrayList<KIdentity> getInactiveIdentities() {
		ArrayList<KIdentity> inactiveIdentities = new ArrayList<KIdentity>();

		for (KIdentity identity : kSecure.identities){
			if (identity.getEmailId() != null) {
				if ((!identity.getEmailId().contains(".revoked.")) && identity.getStatus().equalsIgnoreCase("Inactive")) {
					inactiveIdentities.add(identity);
				}
			}
		}
		return inactiveIdentities;
	}

	/**
	 * Unlike the two methods above, revoked addresses are not excluded; only a null email or a
	 * status other than "unregistered" drops an identity.
	 */
	public ArrayList<KIdentity> getUnregisteredIdentities() {
		ArrayList<KIdentity> nonActiveIdentities = new ArrayList<KIdentity>();

		for (KIdentity identity : kSecure.identities){
			if (identity.getEmailId() != null) {
				if (identity.getStatus().equalsIgnoreCase("unregistered")) {
					nonActiveIdentities.add(identity);
				}
			}
		}
		return nonActiveIdentities;
	}

	public String fnGetNotRegisteredText(int nReason, String strEmailID) {
		return kSecure.fnGetNotRegisteredText(nReason, strEmailID);
	}

	public int getAllPublicIdentities() {
		return kSecure.getAllPublicIdentities();

	}
	
	/**
	 * getPublicIdentity fetches the key into KSecure first and getPubliKeyForEmail then reads it;
	 * any exception leaves "" as the result.
	 */
	public String fnGetPublicKeyForEmail(String strEmailId) {
		String strPublicKey = "";
		try {
			kSecure.getPublicIdentity(strEmailId);
			
			strPublicKey = kSecure.getPubliKeyForEmail(strEmailId);
		}
		catch (Exception ex) {
			LoggerTelnobex.fnLogException("GXK : ",ex);
		}
		return strPublicKey;
	}

	
	/**
	 * Writes the container to destinationPath: the marker "#GSS#", a 4-byte little-endian version
	 * length and version, a length-prefixed UTF-8 security XML with one encrypted entry per user,
	 * then per document a length-prefixed document XML followed by its AES-encrypted bytes.
	 * Returns 0, or -1 with errorMessage set. At least one document is needed, because
	 * documentList.get(0) is read even when bShouldSign is false.
	 */
	public int SecureDocument(String destinationPath, String strPrivateKeyXML, boolean bShouldSign,String strDevicePublicKey) {
		
		LoggerTelnobex.fnLogProgress("GXK: Securing document");
		
		int iReturn=0;

		FileOutputStream fopStream = null ;
		DataOutputStream doStream = null;
		errorMessage = "";
		kSecure.setAppDataPath(appDataPath);
		File gxkFile = new File(destinationPath);
		try {
			//get all the public keys
			String strUserList = "";
			TelnobexUser addedUser = null;
			for(int i=0;i<userList.size();i++)
			{
				addedUser = userList.get(i);
				strUserList = strUserList.concat(addedUser.getEmailId());
				if( i != (userList.size() - 1) )
					strUserList = strUserList.concat(";");
				if(addedUser.getOwner())
					kSecure.setDocOwner(addedUser.emailId);
			}
			// A non-empty device key skips the lookup and leaves iReturn at 0; strDevicePublicKey
			// must not be null, or the exception path returns -1.
			if(strDevicePublicKey.length()==0)
				iReturn = kSecure.getPublicIdentity(strUserList);
			
			if(iReturn == 0){
				LoggerTelnobex.fnLogProgress("GXK: Got public keys");
				System.out.print("Got public keys\r\n");
				
				// A non-zero inviteUsers result does not stop the write, but it is what the method
				// returns unless a later step sets -1.
				iReturn = kSecure.inviteUsers();
				fopStream = new FileOutputStream(gxkFile);
				gxkFile.createNewFile();
				// The stream opens before the 20-character random password is drawn; that one
				// password becomes every user's symmetric key and the AES key for every document
				// in this container.
				doStream = new DataOutputStream(fopStream);
				
				//password for gxk encryption
				String strPassword = randomString(20);
				
				//put identification string in the gxk #GSS#
				String strSign = "#GSS#";
				// Five-byte marker that both loaders compare against before reading anything else.
				byte[] signBytes = strSign.getBytes();
				doStream.write(signBytes);
				
				//write version
				String strVersion = "2.0";
				// Signed containers are marked "2.2" and unsigned ones "2.0"; both are in the
				// loaders' accepted list.
				if(bShouldSign==true)
					strVersion = "2.2";
				byte[] versionBytes = strVersion.getBytes();
				// Character count equals byte count because the version is ASCII; toBytes stores
				// it little-endian, e.g. 3 becomes 03 00 00 00.
				int nSize = strVersion.length();
				byte[] sizeBytes = toBytes(nSize);
				doStream.write(sizeBytes);
				doStream.write(versionBytes);
				
				System.out.print("Writing user info\r\n");

				//now put the security node
				String strUserInfo = "<security>";
				String strUser = "";
				String strUserXML = "";
				String SecuredUserData = "";
				String strPubIdentity = "";
				String strSecuredBy = "";
				
				// One email element per user: the id in clear and a data element holding the
				// user's XML encrypted with that user's public key, or with the device key for
				// every user when one was passed.
				for(int i=0;i<userList.size();i++)
				{
					addedUser = userList.get(i);
					strUser = "<email><id>";
					//this password is used for encryption of the file
					addedUser.setSymmetricKey(strPassword);
					// The key was assigned just above, before getXML, so the encrypted XML is
					// built after the container password is set; the restore methods read
					// symmetricKey back from this XML once it is decrypted.
					strUser = strUser.concat(addedUser.getEmailId());
					strUser = strUser.concat("</id>");
					// With several users flagged owner, the last one in the list ends up in
					// securedby.
					if(addedUser.getOwner())
						strSecuredBy = addedUser.getEmailId();
					//ok now create the xml and encrypt the data
					strUserXML = addedUser.getXML();

					//Get the public key for the username
					if(strDevicePublicKey.length()!=0)
						strPubIdentity = strDevicePublicKey;
					else
						strPubIdentity = kSecure.getPubliKeyForEmail(addedUser.emailId);
					
					//now we have the public key for the user
					//encrypt the xml node
					SecuredUserData = kSecure.RSAEncrypt(strPubIdentity,strUserXML);


					LoggerTelnobex.fnLogProgress("GXK: Secured user data- " + SecuredUserData);
					strUser = strUser.concat("<data>");
					strUser = strUser.concat(SecuredUserData);
					strUser = strUser.concat("</data></email>");
					strUserInfo = strUserInfo.concat(strUser);
				}
				String strSignData ="";
				LoggerTelnobex.fnLogProgress("GXK- Sending data for Digital Signature");
				// An empty documentList throws here and the catch returns -1; when signing, fnSign
				// receives the private key XML and this first document's sourcePath only.
				SecuredDocument securedDocument = documentList.get(0);
				if (bShouldSign == true) {
					strSignData = kSecure.fnSign(strPrivateKeyXML,
							securedDocument.sourcePath);
					strUserInfo = strUserInfo.concat("<signature>");
					strUserInfo = strUserInfo.concat(strSignData);
					strUserInfo = strUserInfo.concat("</signature>");
					LoggerTelnobex.fnLogProgress("GXK : Received Digital Signature Data");
				}
				// The securedby element is written even when no user is flagged owner, then with
				// empty text; loadUserData reads it back into gxkOwner.
				strUserInfo = strUserInfo.concat("<securedby>");
				strUserInfo = strUserInfo.concat(strSecuredBy);
				strUserInfo = strUserInfo.concat("</securedby>");				
				strUserInfo = strUserInfo.concat("</security>");
				
				// The prefix counts UTF-8 bytes, not characters, so an "é" in an email counts as
				// 2; the loader reads exactly this many bytes.
				nSize = strUserInfo.getBytes("UTF-8").length;				
				byte[] sizeBytesUserInfo = toBytes(nSize);			
				doStream.write(sizeBytesUserInfo);		
				doStream.write(strUserInfo.getBytes("UTF-8"));
				
				LoggerTelnobex.fnLogProgress("GXK: Securing document");
				System.out.print("Securing Document\r\n");
				
				//now handle the data
				for (int i=0;i<documentList.size();i++) {
					SecuredDocument secDoc = documentList.get(i);
					
					LoggerTelnobex.fnLogProgress("GXK: Read the document");
					System.out.print("Read the document\r\n");
					File file = new File(secDoc.sourcePath);					
					DataInputStream dis = new DataInputStream( new FileInputStream(file) );					
					// The buffer is sized from available() on a freshly opened stream and then
					// filled with readFully; the inner finally closes the stream even if the read
					// throws.
					byte[] fileData = new byte[ dis.available() ];
					System.out.print("File Length = "+String.valueOf(dis.available()));
					try {
						dis.readFully(fileData);
					}
					finally {
						dis.close();
					}
					
					
					LoggerTelnobex.fnLogProgress("GXK: Encrypting the data");
					System.out.print("\r\nEncrypting the data\r\n");
					byte[] encryptedData = kSecure.AESEncrypt(fileData,strPassword);
					// A null result is recorded as size 0, so the header is still written, no
					// payload follows it and the method ends with -1.
					long lSecuredSize = encryptedData != null ? encryptedData.length : 0;
					
					secDoc.setSecuredSize(lSecuredSize);
					String strDocXML = secDoc.getXML();					
					nSize = strDocXML.getBytes("UTF-8").length;
					byte[] sizeBytesDoc = toBytes(nSize);
					doStream.write(sizeBytesDoc);
					doStream.write(strDocXML.getBytes("UTF-8"));					
					if(encryptedData!=null)
					{
						LoggerTelnobex.fnLogProgress("GXK: Writing the data");
						System.out.print("Writing the data\r\n");          
						doStream.write(encryptedData);

						LoggerTelnobex.fnLogProgress("GXK: Done without error");
						System.out.print("done without error\r\n");          

					}
					else
					{
						iReturn = -1;
						LoggerTelnobex.fnLogProgress("GXK: Could not secure, encrypted data is null");
						System.out.print("Could not secure, encrypted data is null\r\n");          
						System.out.print(kSecure.getError());
					}
				}  
				
				// Normal-path close; the outer finally closes again, which has no further effect
				// on already closed file streams.
				doStream.flush();
				fopStream.flush();
				doStream.close();
				fopStream.close();
			}
			else
			{
				// getPublicIdentity failed, so KSecure's error is copied and no file is written.
				errorMessage = kSecure.getError();
				System.out.print(kSecure.getError());
				iReturn = -1;
			}
		}
		catch(Exception ex)
		{						
			LoggerTelnobex.fnLogException("GXK: ",ex);          		
			errorMessage = ex.getMessage();
			System.out.print(ex.getMessage());
			iReturn = -1;
		}
		finally {
			// Runs on every exit, including exceptions thrown after the file was opened, so the
			// output handle is released.
			try {
				if (doStream != null)
					doStream.close();
				if (fopStream != null)
					fopStream.close();
			}
			catch(Exception ex) {
				LoggerTelnobex.fnLogException("GXK: ",ex);
			}
		}
		return iReturn;
	}

	/**
	 * Each of the len characters is drawn from ALPHANUMERIC by SecureRandom.nextInt(62); with len
	 * 20 there are 62^20 possible values.
	 */
	String randomString( int len ) 
	{
		StringBuilder sb = new StringBuilder( len );
		for( int i = 0; i < len; i++ ) 
			sb.append( ALPHANUMERIC.charAt( rnd.nextInt(ALPHANUMERIC.length()) ) );
		return sb.toString();
	}
	
	/**
	 * Little-endian: byte 0 holds the lowest 8 bits, e.g. 300 (0x12C) gives 2C 01 00 00; the
	 * loaders undo this with readInt followed by Integer.reverseBytes.
	 */
	byte [] toBytes(int i)
	{
	  byte[] result = new byte[4];

	  result[3] = (byte) (i >> 24);
	  result[2] = (byte) (i >> 16);
	  result[1] = (byte) (i >> 8);
	  result[0] = (byte) i;

	  return result;
	}

	/**
	 * The returned value is KSecure's error text after the load, also copied into errorMessage, so
	 * callers judge the outcome by its content.
	 */
	public String loadIdentity(String strEmail, String strPassword) {
		kSecure.setAppDataPath(appDataPath);
		kSecure.loadIdentity(strEmail, strPassword);
		String strReturn = kSecure.getError();
		errorMessage = strReturn;
		return strReturn;
	}

	/**
	 * Same as loadIdentity, but first hands strServicePoint to KSecure and clears errorMessage.
	 */
	public String loadSecuredIdentities(String strEmail, String strPassword, String strServicePoint) {

		errorMessage = "";
		kSecure.setAppDataPath(appDataPath);
		kSecure.servicePoint = strServicePoint;
		kSecure.loadSecuredIdentities(strEmail, strPassword);
		String strReturn = kSecure.getError();
		errorMessage = strReturn;
		return strReturn;
	}

	/**
	 * Parses the container at gxkPath into userList and documentList without decrypting payloads:
	 * it checks the marker and version, loads the security XML, then walks each document header,
	 * records where its payload starts and skips over the encrypted bytes. Returns 0, or -1 with
	 * errorMessage set; gxkPath is stored because restoreFile reopens that file.
	 */
	public int loadGXK(String gxkPath) {

		int nReturn = 0;

		FileInputStream fis = null;
		DataInputStream dis = null;
		// iOffset counts bytes consumed so far; it bounds each length read against lSize and
		// becomes each document's offsetInFile.
		int iOffset = 0;
		long lSize =0;
		byte[] byteSign = null;
		String sign;
		int nRead = 0;
		int nVersionSize = 0;
		byte[] byteVersion = null;
		String strVersion= "";
		int nUserDataSize = 0;
		byte[] byteUserData = null;
		byte[] byteDocData = null;
		String strDocData= "";
		long lSkipped =0;
		int iSizeDocData = 0;
		SecuredDocument secDoc = null;
		try {
			// Lists are cleared first so entries from an earlier load never mix with this one.
			userList.clear();
			documentList.clear();
			kSecure.setAppDataPath(appDataPath);
			errorMessage = "";
			this.gxkPath = gxkPath;
			File gxkFile=new File(gxkPath);
			if (gxkFile.exists()==false) {
				nReturn = -1;
				errorMessage = LocalizationFormatter.fnGetString(mContext, R.string.error_file_not_exists,gxkPath);
				return nReturn;
			}
			fis =  new FileInputStream(gxkFile);
			dis = new DataInputStream(fis);
			lSize = gxkFile.length();

			// An existing but empty file gets the same not-exists message.
			if (lSize <= 0) {
				nReturn = -1;
				errorMessage = LocalizationFormatter.fnGetString(mContext, R.string.error_file_not_exists,gxkPath);
				return nReturn;
			}
			byteSign = new byte[5];
			nRead = dis.read(byteSign,iOffset,5);
			iOffset = iOffset + nRead;
			sign = new String(byteSign);
			if (sign.compareTo("#GSS#")!=0) {
				nReturn = -1;
				errorMessage = LocalizationFormatter.fnGetString(mContext, R.string.error_invalid_gxk,gxkPath);
				return nReturn;
			}
			
		    // readInt is big-endian while the writer stores little-endian, so reverseBytes
		    // restores the value, e.g. bytes 03 00 00 00 read as 0x03000000 and reverse to 3.
		    nVersionSize = dis.readInt();
		    iOffset = iOffset + 4;
		    nVersionSize = Integer.reverseBytes(nVersionSize);
		    // Version lengths of 20 bytes or more are rejected before the buffer is allocated.
		    if ( nVersionSize >= 20) {
		    	nReturn = -1;
		    	errorMessage = LocalizationFormatter.fnGetString(mContext, R.string.error_invalid_gxk_for_supported_version,gxkPath);
		    	return nReturn;
		    }
		    byteVersion = new byte[nVersionSize];
		    nRead = dis.read(byteVersion,0,nVersionSize);
		    iOffset = iOffset + nRead;
		    strVersion = new String(byteVersion);

			// If version is 1 then we have not supported this version. Show error message.
			if (strVersion.compareTo("1.0") == 0) {
				nReturn = -1;
				errorMessage = "Version 1.0 GXK files are not supported.";
			}

		    // Accepted versions are exactly "2.0" through "2.4"; any other, "1.0" included, ends
		    // here with the old-version message and -1.
		    if (strVersion.compareTo("2.0")!=0 && strVersion.compareTo("2.1")!=0 && strVersion.compareTo("2.2")!=0) {
		    	if(strVersion.compareTo("2.3")!=0 && strVersion.compareTo("2.4")!=0){
			    	errorMessage = mContext.getString(R.string.error_old_version);
			    	LoggerTelnobex.fnLogProgress("GXK: old version error. Update of app is required.");
			    	nReturn = -1;
			    	return nReturn;
		    	}
		    }
			
			//headers done, now read the user list
			//size
		    nUserDataSize = dis.readInt();
		    iOffset = iOffset + 4;
		    nUserDataSize = Integer.reverseBytes(nUserDataSize);
		    // After a "2.2" header iOffset is 5 + 4 + 3 + 4 = 16, so a 100-byte file allows at
		    // most 84 bytes of security XML; a negative or larger length rejects the container.
		    if (nUserDataSize < 0 || nUserDataSize > lSize - iOffset) {
		    	nReturn = -1;
		    	errorMessage = LocalizationFormatter.fnGetString(mContext, R.string.error_invalid_gxk,gxkPath);
		    	return nReturn;
		    }
			//now read that much data
		    byteUserData = new byte[nUserDataSize];
			// loadUserData parses these bytes next and has already set errorMessage when it
			// returns false.
			nRead =  dis.read(byteUserData,0,nUserDataSize);
			iOffset = iOffset + nRead;
			
			//now load user data from xml
			if (!loadUserData(byteUserData))
			{
				nReturn = -1;
				return nReturn;
			}

			// Each pass reads one document header and skips its payload; the loop repeats while at
			// least two bytes remain, e.g. lSize 500 stops once iOffset reaches 499. A failed
			// check breaks out with -1 and keeps the documents already added.
			do {
				//doc data
				//read the document size
				iSizeDocData = dis.readInt();
				iOffset = iOffset + 4;
				iSizeDocData = Integer.reverseBytes(iSizeDocData);
				if (iSizeDocData < 0 || iSizeDocData > lSize - iOffset) {
					nReturn = -1;
					errorMessage = LocalizationFormatter.fnGetString(mContext, R.string.error_invalid_gxk,gxkPath);
					break;
				}
				//now read that much data
				byteDocData = new byte[iSizeDocData];
				nRead =  dis.read(byteDocData,0,iSizeDocData);
				iOffset = iOffset + nRead;
				strDocData = new String(byteDocData);
				//load one document and look for the next doc data
				//also put in the document list
				 secDoc = new SecuredDocument();
				 // LoadFromXML's return value doubles as the method result, so 0 here keeps the
				 // load successful.
				 nReturn = secDoc.LoadFromXML(strDocData);
				if (nReturn !=0) {
					errorMessage=mContext.getString(R.string.error_loading_secure_doc);
					break;
				}
				// securedSize comes from the document XML and must fit in the bytes still left, or
				// the header is rejected.
				if (secDoc.securedSize < 0 || secDoc.securedSize > lSize - iOffset) {
					nReturn = -1;
					errorMessage=mContext.getString(R.string.error_loading_secure_doc);
					break;
				}
				// The recorded offset is the first encrypted byte, just after this document's XML;
				// restoreFile skips to it and reads securedSize bytes.
				secDoc.setOffsetInFile(iOffset);
				documentList.add(secDoc);
				// The count skip actually reports, not securedSize, advances iOffset.
				lSkipped = dis.skip(secDoc.securedSize);
				iOffset = iOffset + (int)lSkipped;
				
			}while (iOffset < (lSize-1));

			// Streams are nulled after closing so the finally block does not close them again.
			dis.close();
			dis = null;
			fis.close();
			fis = null;
		}
		catch(Exception ex) {				
				LoggerTelnobex.fnLogException("GXK: ",ex);          		
				nReturn = -1;
				errorMessage="Exception loading the secured file, Exception = "+ex.getLocalizedMessage();
		}
		finally {
			try {				
				if (dis != null)
					dis.close();
				if (fis != null)
					fis.close();					
			}
			catch(Exception ex) {
				LoggerTelnobex.fnLogException("GXK: ",ex);          		
			}
		}
		return nReturn;
	}

	/**
	 * Same parsing as loadGXK, but from inputData, which must be set first; the error messages
	 * still format gxkPath, which holds whatever an earlier load or setGxkPath left there.
	 */
	public int loadGXKFromBuffer() {

		int nReturn = 0;

		ByteArrayInputStream fis = null;
		DataInputStream dis = null;
		int iOffset = 0;
		long lSize =0;
		byte[] byteSign = null;
		String sign;
		int nRead = 0;
		int nVersionSize = 0;
		byte[] byteVersion = null;
		String strVersion= "";
		int nUserDataSize = 0;
		byte[] byteUserData = null;
		byte[] byteDocData = null;
		String strDocData= "";
		long lSkipped =0;
		int iSizeDocData = 0;
		SecuredDocument secDoc = null;
		try {
			userList.clear();
			documentList.clear();
			kSecure.setAppDataPath(appDataPath);
			errorMessage = "";
			if (inputData==null) {
				nReturn = -1;
				errorMessage = " Input buffer not set for loading GXK.";
				return nReturn;
			}
			fis =  new ByteArrayInputStream(inputData);
			dis = new DataInputStream(fis);
			lSize = inputData.length;

			if (lSize <= 0) {
				nReturn = -1;
				errorMessage = LocalizationFormatter.fnGetString(mContext, R.string.error_file_not_exists,gxkPath);
				return nReturn;
			}
			byteSign = new byte[5];
			nRead = dis.read(byteSign,iOffset,5);
			iOffset = iOffset + nRead;
			sign = new String(byteSign);
			if (sign.compareTo("#GSS#")!=0) {
				nReturn = -1;
				errorMessage = LocalizationFormatter.fnGetString(mContext, R.string.error_invalid_gxk,gxkPath);
				return nReturn;
			}
			
		    nVersionSize = dis.readInt();
		    iOffset = iOffset + 4;
		    nVersionSize = Integer.reverseBytes(nVersionSize);
		    if ( nVersionSize >= 20) {
		    	nReturn = -1;
		    	errorMessage = LocalizationFormatter.fnGetString(mContext, R.string.error_invalid_gxk_for_supported_version,gxkPath);
		    	return nReturn;
		    }
		    byteVersion = new byte[nVersionSize];
	    nRead = dis.read(byteVersion,0,nVersionSize);
	    iOffset = iOffset + nRead;
	    strVersion = new String(byteVersion);

		// If version is 1 then we have not supported this version. Show error message.
		if (strVersion.compareTo("1.0") == 0) {
			nReturn = -1;
			errorMessage = "Version 1.0 GXK files are not supported.";
		}

			if (strVersion.compareTo("2.0")!=0 && strVersion.compareTo("2.1")!=0 && strVersion.compareTo("2.2")!=0) {
				if(strVersion.compareTo("2.3")!=0 && strVersion.compareTo("2.4")!=0){
			    	errorMessage = mContext.getString(R.string.error_old_version);
			    	LoggerTelnobex.fnLogProgress("GXK: old version error. Update of app is required.");
			    	nReturn = -1;
			    	return nReturn;
		    	}
			}
			
			//headers done, now read the user list
			//size
		    nUserDataSize = dis.readInt();
		    iOffset = iOffset + 4;
		    nUserDataSize = Integer.reverseBytes(nUserDataSize);
		    // Same bound as in loadGXK, measured against inputData.length.
		    if (nUserDataSize < 0 || nUserDataSize > lSize - iOffset) {
		    	nReturn = -1;
		    	errorMessage = LocalizationFormatter.fnGetString(mContext, R.string.error_invalid_gxk,gxkPath);
		    	return nReturn;
		    }
			//now read that much data
		    byteUserData = new byte[nUserDataSize];
			nRead =  dis.read(byteUserData,0,nUserDataSize);
			iOffset = iOffset + nRead;
			
			//now load user data from xml
			if (!loadUserData(byteUserData))
			{
				nReturn = -1;
				return nReturn;
			}

			do {
				//doc data
				//read the document size
				iSizeDocData = dis.readInt();
				iOffset = iOffset + 4;
				iSizeDocData = Integer.reverseBytes(iSizeDocData);
				if (iSizeDocData < 0 || iSizeDocData > lSize - iOffset) {
					nReturn = -1;
					errorMessage = LocalizationFormatter.fnGetString(mContext, R.string.error_invalid_gxk,gxkPath);
					break;
				}
				//now read that much data
				byteDocData = new byte[iSizeDocData];
				nRead =  dis.read(byteDocData,0,iSizeDocData);
				iOffset = iOffset + nRead;
				strDocData = new String(byteDocData);
				//load one document and look for the next doc data
				//also put in the document list
				 secDoc = new SecuredDocument();
				 nReturn = secDoc.LoadFromXML(strDocData);
				if (nReturn !=0) {
					errorMessage=mContext.getString(R.string.error_loading_secure_doc);
					break;
				}
				if (secDoc.securedSize < 0 || secDoc.securedSize > lSize - iOffset) {
					nReturn = -1;
					errorMessage=mContext.getString(R.string.error_loading_secure_doc);
					break;
				}
				// Here the offset is a position within inputData, which restoreFileFromBuffer uses
				// to find the payload.
				secDoc.setOffsetInFile(iOffset);
				documentList.add(secDoc);
				lSkipped = dis.skip(secDoc.securedSize);
				iOffset = iOffset + (int)lSkipped;
				
			}while (iOffset < (lSize-1));

			dis.close();
			dis = null;
			fis.close();
			fis = null;
		}
		catch(Exception ex) {				
				LoggerTelnobex.fnLogException("GXK: ",ex);          		
				nReturn = -1;
				errorMessage="Exception loading the secured file, Exception = "+ex.getLocalizedMessage();
		}
		finally {
			try {				
				if (dis != null)
					dis.close();
				if (fis != null)
					fis.close();					
			}
			catch(Exception ex) {
				LoggerTelnobex.fnLogException("GXK: ",ex);          		
			}
		}
		
		return nReturn;
	}
	/**
	 * Writes the same container layout as SecureDocument into memory and leaves it in outputData.
	 * Each user's key comes from its publicKey field, which the caller must fill, with no lookup
	 * or invitations, and every document entry encrypts the whole of inputData. Returns 0 or -1;
	 * like SecureDocument it needs at least one document.
	 */
	public int SecureDocumentFromBuffer(String strPrivateKeyXML,boolean bShouldSign) {
		int iReturn = 0;
		
		ByteArrayOutputStream fopStream = null ;
		DataOutputStream doStream = null;
		errorMessage = "";
		kSecure.setAppDataPath(appDataPath);
		try {
			String strUserList = "";
			TelnobexUser addedUser = null;
			for(int i=0;i<userList.size();i++)
			{
				addedUser = userList.get(i);
				strUserList = strUserList.concat(addedUser.getEmailId());
				if( i != (userList.size() - 1) )
					strUserList = strUserList.concat(";");
				if(addedUser.getOwner())
					kSecure.setDocOwner(addedUser.emailId);
			}
			iReturn = 0;
			if(iReturn == 0){
				fopStream = new ByteArrayOutputStream();
				doStream = new DataOutputStream(fopStream);
				
				//password for gxk encryption
				String strPassword = randomString(20);
				
				//put identification string in the gxk #GSS#
				String strSign = "#GSS#";
				byte[] signBytes = strSign.getBytes();
				doStream.write(signBytes);
				
				//write version
				String strVersion = "2.0";
				if(bShouldSign==true)
					strVersion = "2.2";
				byte[] versionBytes = strVersion.getBytes();
				int nSize = strVersion.length();
				byte[] sizeBytes = toBytes(nSize);
				doStream.write(sizeBytes);
				doStream.write(versionBytes);

				//now put the security node
				String strUserInfo = "<security>";
				String strUser = "";
				String strUserXML = "";
				String SecuredUserData = "";
				String strPubIdentity = "";
				String strSecuredBy = "";
				
				for(int i=0;i<userList.size();i++)
				{
					addedUser = userList.get(i);
					strUser = "<email><id>";
					//this password is used for encryption of the file
					addedUser.setSymmetricKey(strPassword);
					strUser = strUser.concat(addedUser.getEmailId());
					strUser = strUser.concat("</id>");
					if(addedUser.getOwner())
						strSecuredBy = addedUser.getEmailId();
					//ok now create the xml and encrypt the data
					strUserXML = addedUser.getXML();

					//Get the public key for the username
					strPubIdentity = addedUser.publicKey;
					
					//now we have the public key for the user
					//encrypt the xml node
					SecuredUserData = kSecure.RSAEncrypt(strPubIdentity,strUserXML);
					
					strUser = strUser.concat("<data>");
					strUser = strUser.concat(SecuredUserData);
					strUser = strUser.concat("</data></email>");
					strUserInfo = strUserInfo.concat(strUser);
				}
				String strSignData ="";
				SecuredDocument securedDocument = documentList.get(0);
				if (bShouldSign == true) {
					strSignData = kSecure.fnSign(strPrivateKeyXML,
							securedDocument.sourcePath);
					strUserInfo = strUserInfo.concat("<signature>");
					strUserInfo = strUserInfo.concat(strSignData);
					strUserInfo = strUserInfo.concat("</signature>");
				}
				strUserInfo = strUserInfo.concat("<securedby>");
				strUserInfo = strUserInfo.concat(strSecuredBy);
				strUserInfo = strUserInfo.concat("</securedby>");				
				strUserInfo = strUserInfo.concat("</security>");
				
				nSize = strUserInfo.getBytes("UTF-8").length;				
				byte[] sizeBytesUserInfo = toBytes(nSize);			
				doStream.write(sizeBytesUserInfo);		
				doStream.write(strUserInfo.getBytes("UTF-8"));
				
				//now handle the data
				for (int i=0;i<documentList.size();i++) {
					SecuredDocument secDoc = documentList.get(i);
					// Each pass reads inputData from the start, so with several documents every
					// entry carries the same plaintext encrypted again.
					DataInputStream dis = new DataInputStream( new ByteArrayInputStream(inputData) );					
					byte[] fileData = new byte[ dis.available() ];					
					dis.readFully(fileData);
					dis.close();

					byte[] encryptedData = kSecure.AESEncrypt(fileData,strPassword);
					long lSecuredSize = encryptedData != null ? encryptedData.length : 0;
					
					secDoc.setSecuredSize(lSecuredSize);
					String strDocXML = secDoc.getXML();					
					nSize = strDocXML.getBytes("UTF-8").length;
					byte[] sizeBytesDoc = toBytes(nSize);
					doStream.write(sizeBytesDoc);
					doStream.write(strDocXML.getBytes("UTF-8"));					
					if(encryptedData!=null) {
						doStream.write(encryptedData);
						// outputData is refreshed after each written payload; DataOutputStream
						// writes straight through to the ByteArrayOutputStream, so the snapshot
						// already holds everything written so far. When encryption returns null,
						// outputData keeps its previous value and the result is -1.
						outputData = fopStream.toByteArray();
					}
					else {
						iReturn = -1;
						LoggerTelnobex.fnLogProgress("GXK: Could not secure, encrypted data is null");
					}
				}  
				
				doStream.flush();
				fopStream.flush();
				doStream.close();
				fopStream.close();
			}
			else {
				errorMessage = kSecure.getError();
				LoggerTelnobex.fnLogProgress("Error in securing data, error : " +errorMessage);          
				iReturn = -1;
			}
		}
		catch(Exception ex) {						
			LoggerTelnobex.fnLogException("GXK: ",ex);          		
			errorMessage = ex.getMessage();
			iReturn = -1;
		}					
		return iReturn;	
	}
	/**
	 * Parses the security XML: each email element becomes a TelnobexUser whose emailId comes from
	 * its id child and securedDataNode from its data child, names matched ignoring case, appended
	 * to userList. It also sets gxkOwner, signature and SPP from the securedby, signature and spp
	 * elements when present. Returns false with errorMessage set if parsing throws.
	 */
	private Boolean loadUserData(byte[] btData) {
		Boolean bResult=true;
		StringReader strReader = null;
		XPath xPath = null;
		
		try {					
			LoggerTelnobex.fnLogProgress("GXK: Loading user data");
			 String strData = new String(btData);
		     strReader = new StringReader(strData);
		     InputSource inputXML = new InputSource(strReader);
		     xPath = XPathFactory.newInstance().newXPath();

		     // "/" yields the document node that the later "//" queries search from.
		     Node nodeRoot = (Node) xPath.evaluate("/", TelnobexUser.parseXML(inputXML),XPathConstants.NODE);

		     NodeList nodeUserList = (NodeList) xPath.evaluate("//email", nodeRoot,XPathConstants.NODESET);
		     NodeList nodeList = null;
		     if (nodeUserList != null) {
		    	 for (int i = 0; i < nodeUserList.getLength(); i++) {
		    		 TelnobexUser gUser = new TelnobexUser();
		    		 nodeList = nodeUserList.item(i).getChildNodes();
		    		 String strName = "";
		    		 // Children other than id and data, such as whitespace text nodes, are
		    		 // ignored; a missing child leaves that field at its default.
		    		 for (int j = 0; j < nodeList.getLength(); j++) {                
		    			 Node node = nodeList.item(j);                
		    			 strName = node.getNodeName();
		    			 if (strName.compareToIgnoreCase("id")==0) {
		    				 gUser.emailId = node.getTextContent();
		    			 }
		    			 if (strName.compareToIgnoreCase("data")==0) {
		    				 gUser.securedDataNode = node.getTextContent();
		    			 }
		    		 }
		             userList.add(gUser);
		         }
		     }
		     else {
		    	 bResult = false;
		    	 LoggerTelnobex.fnLogProgress("GXK: Error loading user list from documnent");     
		    	 errorMessage = mContext.getString(R.string.error_invalid_document);
		     }
		     // A "//" query with NODE returns the first matching element anywhere in the document.
		     Node nodeSecuredBy = (Node) xPath.evaluate("//securedby", nodeRoot,XPathConstants.NODE);
		     if (nodeSecuredBy!=null) {
		    	 gxkOwner = nodeSecuredBy.getTextContent(); 
		     }
		     
		     Node nodeSignature = (Node) xPath.evaluate("//signature", nodeRoot,XPathConstants.NODE);
		     if (nodeSignature!=null) {
		    	 signature = nodeSignature.getTextContent();
		     }
		     
		     Node nodeSPP = (Node) xPath.evaluate("//spp", nodeRoot,XPathConstants.NODE);
		     if (nodeSPP != null) {
		    	byte[] data = Base64.decode(nodeSPP.getTextContent());
		    	SPP = new String(data, "UTF-8");
		     }
		}
		catch(Exception ex){
			LoggerTelnobex.fnLogException("GXK: ",ex);          		
			bResult = false;
			errorMessage = "Could not load the user list from document.Exception = "+ex.getLocalizedMessage();
		}
		return bResult;
	}
	/**
	 * Sends a "REJECTED" notice to the container owner for userName. Local authentication unlocks
	 * the current identity's private key with password, the user's entry is decrypted to show it
	 * belongs to this identity, and notifySender gets the first document's name. Returns the
	 * notifySender result, 0 when userName has no entry, or -1 with errorMessage set.
	 */
	public int notifyRejectionToSender(String userName, String password) {
		
		LoggerTelnobex.fnLogProgress("GXK: Notifying rejection notification to sender");
		
		int nResult = 0;
		int iReturn = 0;
		try {
			errorMessage  = "";
			kSecure.setAppDataPath(appDataPath);
			
			//Authenticate locally to avoid web service call
			iReturn  = fnAuthenticateLocallyForUsername(userName, password);
			if (iReturn == 0) {
				// The stored private key is Base64 text that AESDecrypt unlocks with the login
				// password.
				byte[] btData = Base64.decode(kSecure.currentIdentity.privateKey);
				byte[] btPlainKey  = kSecure.AESDecrypt(btData, password);
				String strPlainKey =  new String(btPlainKey);
				
				TelnobexUser gUser = null; 
				// Case-insensitive match; when nothing matches, the last else leaves gUser null
				// and nothing is sent.
				for (int index=0;index<userList.size();index++) {
					gUser = userList.get(index);
					if (gUser.emailId.compareToIgnoreCase(userName)==0) {
						break;
					}
					else {
						gUser=null;
					}
				}
				
				if (gUser!=null){					
					String strPlainUser = kSecure.RSADecrypt(strPlainKey, gUser.securedDataNode);
					
					//Try to decrypt the AES key of revocable identity if the node was not decrypted earlier.
					if(strPlainUser == null || strPlainUser.isEmpty()){
						// If no identity has userName as its email, strLoginName stays "" and only
						// revoked identities with an empty login name are tried; each is unlocked
						// with the same login password.
						String strLoginName ="";
						// first find out the loginname of the current email address
						for (KIdentity anIdentity : kSecure.identities){
							if (anIdentity.getEmailId().equalsIgnoreCase(userName)){
								strLoginName = anIdentity.getUsername();
								break;
							}
						}
						// now find if a revoked identity exists with same loginname as that of our now identity
						for (KIdentity anIdentity : kSecure.identities){
							if (anIdentity.getEmailId().contains(".revoked.") && (anIdentity.getUsername().equalsIgnoreCase(strLoginName))){										
									btData = Base64.decode(anIdentity.privateKey);
									btPlainKey  = kSecure.AESDecrypt(btData, password);
									strPlainKey =  new String(btPlainKey);
									strPlainUser = kSecure.RSADecrypt(strPlainKey, gUser.securedDataNode);
									if (strPlainUser != null && !strPlainUser.isEmpty())
										break;
							}
						}
					}
					if (strPlainUser!=null && !strPlainUser.isEmpty()) { //So, the document must be secured correctly
					
						//deserialize
						gUser.LoadFromXML(strPlainUser);
						// strBaseFile is set to the same documentName, so both name arguments
						// carry one value.
						SecuredDocument secDoc = documentList.get(0);
						if (secDoc!=null) {
	
							LoggerTelnobex.fnLogProgress("GXK: Sending to notify rejection");
							String strBaseFile = secDoc.documentName;
							nResult = kSecure.notifySender(gxkOwner, gUser.emailId,strBaseFile,
															  secDoc.documentName, "REJECTED");
							
							// Only -1 counts as failure; any other notifySender result is returned
							// as it is.
							if (nResult == -1) {
								LoggerTelnobex.fnLogProgress("GXK: Error while sending rejection notification to sender");
								
								errorMessage = mContext.getString(R.string.error_sending_rejectn_notif_to_sender);
							}
						}
					}
					else {
						LoggerTelnobex.fnLogProgress("GXK: Error "+kSecure.getError());          		
						errorMessage = kSecure.getError();
						nResult = -1;
					}
				}
			}
			else {
				// Local authentication failed, so KSecure's error text is passed on.
				LoggerTelnobex.fnLogProgress("GXK: Error "+kSecure.getError());          		
				errorMessage = kSecure.getError();
				nResult = -1;
			}
		}
		catch(Exception ex) {
			LoggerTelnobex.fnLogException("GXK: ",ex);          		
			errorMessage = ex.getLocalizedMessage();
			nResult = -1;
		}		
		return nResult;	
	}
	public KIdentity getCurrentIdentity()
	{
		   KIdentity kIdentity = null;
		   if(kSecure!=null)
		   {
			   kIdentity = kSecure.currentIdentity;
		   }
		   return kIdentity;
	}

	/**
	 * Decrypts the first document of the loaded container into strDestinationFile for objIdentity;
	 * loadGXK must run first, since the user list, document offsets and gxkPath come from it. The
	 * identity's key is unlocked with password, the matching entry is decrypted, then
	 * confirmation, revocation and validity-date rules run, and any rule that sets errorMessage
	 * stops before the file is written. Every path returns an empty string, so callers read the
	 * outcome from errorMessage.
	 */
	public String  restoreFile(KIdentity objIdentity,String password,String strDestinationFile,
			String destinationDirectory,Boolean sendNotification, Date ServerDateTime, boolean bIsAlreadyNotified) {
		
		String strDestFile = "";
		
		FileInputStream fis = null;
		int fisOpened = 0;
		DataInputStream dis  = null;
		int disOpened = 0;
		FileOutputStream fopStream = null;
		int fopOpened = 0;
		DataOutputStream doStream = null; 
		int doOpened = 0;
		SecuredDocument secDoc = null;
		String strBaseFile = "";
		
		try {

			LoggerTelnobex.fnLogProgress("GXK: Restoring file");
							
			errorMessage = "";
			kSecure.setAppDataPath(appDataPath);
			kSecure.bIsDecrypting = true;
			
			byte[] btData = Base64.decode(objIdentity.getDecrptionKeyBySymmIosSensi());
			
			byte[] btPlainKey  = kSecure.AESDecryptForSensi(btData, password);
	
			String strPlainKey =  new String(btPlainKey);
			
			m_gUser = null; 
			
			// restore the expected key header when the decrypted key does not start with it
			if (!strPlainKey.startsWith("<RSAKeyValue><Mo")) {
				
				// The prefix is 16 characters long, so a key of length n keeps its length:
				// characters 0 to 15 are replaced by the prefix and the rest is kept.
				strPlainKey = strPlainKey.substring(16);
				strPlainKey = "<RSAKeyValue><Mo" + strPlainKey;
			
			}
			
			// Case-insensitive match on email; no match leaves m_gUser null and sets the
			// cannot-find-identity message below.
			for (int index=0;index<userList.size();index++) {
				m_gUser = userList.get(index);
				if (m_gUser.emailId.compareToIgnoreCase(objIdentity.getEmailId())==0) {
					break;
				}
				else {
					m_gUser=null;
				}
			}
			if (m_gUser!=null) {		
				
				
				String strPlainUser = kSecure.RSADecrypt(strPlainKey, m_gUser.securedDataNode);
				
				//Try to decrypt the AES key of revocable identity if the node was not decrypted earlier.
				if(strPlainUser == null || strPlainUser.isEmpty()){
					// The revoked identities are unlocked with AESDecrypt, not the
					// AESDecryptForSensi path used for the primary key, and get no prefix repair.
					String strLoginName ="";
					// first find out the loginname of the current email address
					for (KIdentity anIdentity : kSecure.identities){
						if (anIdentity.getEmailId().equalsIgnoreCase(objIdentity.getEmailId())){
							strLoginName = anIdentity.getUsername();
							break;
						}
					}
					// now find if a revoked identity exists with same loginname as that of our now identity
					for (KIdentity anIdentity : kSecure.identities){
						if (anIdentity.getEmailId().contains(".revoked.") && (anIdentity.getUsername().equalsIgnoreCase(strLoginName))){										
								btData = Base64.decode(anIdentity.privateKey);
								btPlainKey  = kSecure.AESDecrypt(btData, password);
								strPlainKey =  new String(btPlainKey);
								strPlainUser = kSecure.RSADecrypt(strPlainKey, m_gUser.securedDataNode);
								if (strPlainUser != null && !strPlainUser.isEmpty())
									break;
						}
					}
				}

				if (strPlainUser!=null && !strPlainUser.isEmpty()) {
					//deserialize
					m_gUser.LoadFromXML(strPlainUser);
	
					// Only the first document is restored; a null element skips every rule and the
					// write, leaving errorMessage "" and no output file.
					secDoc = documentList.get(0);
					strBaseFile = "";
					if (secDoc!=null) {
						// With forceConfirm set, the owner gets "ACKNOWLEDGED" when
						// sendNotification is true; otherwise the restore is blocked with
						// "NOTIFICATION_REQUIRED" unless bIsAlreadyNotified says the notice went
						// out before.
						if (m_gUser.forceConfirm) {
							if (sendNotification) {
								//call a webservice now with the GXKID And mark this as acknowledged
								LoggerTelnobex.fnLogProgress("GXK: Send notification to sender");
								kSecure.notifySender(gxkOwner , m_gUser.emailId,
												   strBaseFile,secDoc.documentName, "ACKNOWLEDGED");
								
							}else if (!bIsAlreadyNotified){
								strDestFile = "";
								errorMessage = "NOTIFICATION_REQUIRED";
							}
						}
						// getRevocable asks the owner's service point about this container's id;
						// any non-empty answer becomes errorMessage and blocks the restore.
						if (m_gUser.bRevocable) {
							String strUrl = ServicePoint.fnGetServicePointforEmail(gxkOwner, mContext);
							LoggerTelnobex.fnLogProgress("GXK: Found user to revokable");
							String gxkId = secDoc.getGxkId();					
							String strOut = getRevocable(gxkId, gxkOwner, strUrl);
							if (!(strOut==null || strOut.isEmpty())) {
								strDestFile = "";
								errorMessage = strOut;
							}
						}
						// The time tested is the later of device time and ServerDateTime: device
						// 09:00 with server 09:10 tests ValidFrom against 09:10, device 09:20 with
						// server 09:10 tests against 09:20. A ValidFrom after that time blocks the
						// restore, and a null ServerDateTime blocks it with the network timeout
						// message.
						if(m_gUser.m_ValidFrom!=null){
							LoggerTelnobex.fnLogProgress("GXK: Checking validity valid-from of the secured mail");
							LoggerTelnobex.fnLogProgress("Context : "+mContext);
							// The date is formatted in the device's default style for use in the
							// message.
							DateFormat df = SimpleDateFormat.getDateTimeInstance();
							String strValidFrom = df.format(m_gUser.m_ValidFrom);
							
							try{
								if(ServerDateTime != null){	
									Date dCurrentDate = Calendar.getInstance().getTime();
									if(dCurrentDate.before(ServerDateTime)) {
										//if current date is before server date
										if(m_gUser.m_ValidFrom.after(ServerDateTime)){
											//if valid from is after server date
											strDestFile = "";
											errorMessage = LocalizationFormatter.fnGetString(mContext, R.string.error_vaid_from,strValidFrom );
										}
									}else{
										//if current date is after server date
										if(m_gUser.m_ValidFrom.after(dCurrentDate)){
											//if validity date is after current date
											strDestFile = "";
											errorMessage = LocalizationFormatter.fnGetString(mContext, R.string.error_vaid_from,strValidFrom );
										}
									}
								}
								else{
										errorMessage = mContext.getString(R.string.error_network_gxk_timeout);
										strDestFile = "";
								}
							}
							catch(Exception ex){
								LoggerTelnobex.fnLogException("GXK: ",ex);
							}
						}
						// Same later-of-two-clocks rule: ValidTill 09:15 passes with device 09:00
						// and server 09:10 but fails with device 09:20. Checks run in order, so a
						// later failure's message replaces an earlier one; exceptions inside them
						// are only logged.
						if(m_gUser.m_ValidTill!=null){
							LoggerTelnobex.fnLogProgress("GXK: Checking validity valid-till of the secured mail");
							LoggerTelnobex.fnLogProgress("Context : "+mContext);
							try{

								if(ServerDateTime != null){	
									Date dCurrentDate = Calendar.getInstance().getTime();
									if(dCurrentDate.before(ServerDateTime)) {
										//if current date is before server date
										if(ServerDateTime.after(m_gUser.m_ValidTill)){
											//if serevrdate is after validtill date
											errorMessage = mContext.getString(R.string.error_gxk_timed_out);
											strDestFile = "";
										}
									}else{
										//if current date is after server date
										if(dCurrentDate.after(m_gUser.m_ValidTill)){
											//if validity till date is before current date
											errorMessage = mContext.getString(R.string.error_gxk_timed_out);
											strDestFile = "";
										}
									}
								}
								else{
									errorMessage = mContext.getString(R.string.error_network_gxk_timeout);
									strDestFile = "";
								}
							}
							catch(Exception ex){
								LoggerTelnobex.fnLogException("GXK: ",ex);
							}
						}

						// errorMessage was reset to "" at entry, so any non-empty value here means
						// one of the rules above failed.
						if(!errorMessage.isEmpty()){
							strDestFile = "";
							return strDestFile;
						}
		             
						LoggerTelnobex.fnLogProgress("GXK: Performing actual restoration of file");
						
						fis = new FileInputStream(gxkPath);						
						fisOpened = 1 ;
				        dis = new DataInputStream(fis);						
				        disOpened = 1;	
	
			            // The payload is addressed by offsetInFile and securedSize from loadGXK
			            // and gxkPath is reopened, so the file must be unchanged since loading.
			            byte[] byteData = new byte[(int)secDoc.securedSize];
			            dis.skip(secDoc.offsetInFile);
			            dis.read(byteData,0,(int)secDoc.securedSize);
			           
			            // The AES key is the symmetricKey recovered from the decrypted entry, the
			            // same password SecureDocument assigned to all users.
			            byte[] plainData = kSecure.AESDecrypt(byteData,m_gUser.symmetricKey);														
						
						// All whitespace is stripped from the path, e.g. "/data/My File.pdf"
						// becomes "/data/MyFile.pdf".
						String strOutPath=strDestinationFile.replaceAll("\\s","");
						File outFile = new File(strOutPath);
						fopStream = new FileOutputStream(outFile);
						fopOpened =1;

						outFile.createNewFile();
						
                        doStream = new DataOutputStream(fopStream);						
                        doOpened =1;						
                        
                        doStream.write(plainData);						
						
						// Each stream is closed and its flag reset to 0 so the finally block
						// closes only what an exception left open.
						doStream.close();
						fopStream.close();
						fopOpened =0;
						fopStream = null;
						doOpened = 0;
						doStream = null;
						fis.close();
						dis.close();
						disOpened = 0;
						dis = null;
						fisOpened = 0;
						fis = null;
					}
				}
				else {
					strDestFile = "";
					errorMessage = kSecure.getError();						
				}
			}
			else
				errorMessage = mContext.getString(R.string.error_cannot_find_identity);
		}
		catch(Exception ex){
			
			LoggerTelnobex.fnLogException("GXK: ",ex);          		
			strDestFile = "";
			errorMessage = ex.getLocalizedMessage();
			// When KSecure has no current identity, the exception text is replaced with the
			// cannot-find-identity message.
			if(kSecure.currentIdentity==null)
				errorMessage = mContext.getString(R.string.error_cannot_find_identity);
		}
		finally {
	
			try {
				if (disOpened!=0) {
					dis.close();
					dis = null;
				}				

				if (fisOpened!=0) {
					fis.close();
					fis = null;
				}
				if (doOpened!=0) {
					doStream.close();
					doStream = null;
				}				

				if (fopOpened!=0) {
					fopStream.close();
					fopStream = null;
				}				
				
			}catch(Exception ex){
				LoggerTelnobex.fnLogException("GXK: ",ex);          		
			}
	
		}
		return strDestFile;
	}
	
	/**
	 * Same rules as restoreFile, but the payload is read from inputData using offsets from
	 * loadGXKFromBuffer and the plaintext goes to outputData. The private key comes from
	 * objIdentity.privateKey through AESDecrypt, without the prefix repair. Every path returns "",
	 * so errorMessage carries the outcome.
	 */
	public String  restoreFileFromBuffer(KIdentity objIdentity,String password, Boolean sendNotification, Date ServerDateTime, boolean bIsAlreadyNotified) {
		
		String strDestFile = "";
		
		ByteArrayInputStream fis = null;
		int fisOpened = 0;
		DataInputStream dis  = null;
		int disOpened = 0;
		ByteArrayOutputStream fopStream = null;
		int fopOpened = 0;
		DataOutputStream doStream = null; 
		int doOpened = 0;
		SecuredDocument secDoc = null;
		String strBaseFile = "";
		try {

			LoggerTelnobex.fnLogProgress("GXK: Restoring file from buffer");
				
			errorMessage = "";
			kSecure.setAppDataPath(appDataPath);
			kSecure.bIsDecrypting = true;
			
			byte[] btData = Base64.decode(objIdentity.privateKey);
			 
			byte[] btPlainKey  = kSecure.AESDecrypt(btData, password);
				
			String strPlainKey =  new String(btPlainKey);
			m_gUser = null; 
			for (int index=0;index<userList.size();index++) {
				m_gUser = userList.get(index);
				if (m_gUser.emailId.compareToIgnoreCase(objIdentity.getEmailId())==0) {
					break;
				}
				else {
					m_gUser=null;
				}
			}

			if (m_gUser!=null) {			
				String strPlainUser = kSecure.RSADecrypt(strPlainKey, m_gUser.securedDataNode);
				
				//Try to decrypt the AES key of revocable identity if the node was not decrypted earlier.
				if(strPlainUser == null || strPlainUser.isEmpty()){
					String strLoginName ="";
					// first find out the loginname of the current email address
					for (KIdentity anIdentity : kSecure.identities){
						if (anIdentity.getEmailId().equalsIgnoreCase(objIdentity.getEmailId())){
							strLoginName = anIdentity.getUsername();
							break;
						}
					}
					// now find if a revoked identity exists with same loginname as that of our now identity
					for (KIdentity anIdentity : kSecure.identities){
						if (anIdentity.getEmailId().contains(".revoked.") && (anIdentity.getUsername().equalsIgnoreCase(strLoginName))){										
								btData = Base64.decode(anIdentity.privateKey);
								btPlainKey  = kSecure.AESDecrypt(btData, password);
								strPlainKey =  new String(btPlainKey);
								strPlainUser = kSecure.RSADecrypt(strPlainKey, m_gUser.securedDataNode);
								if (strPlainUser != null && !strPlainUser.isEmpty())
									break;
						}
					}
				}
				if (strPlainUser!=null && !strPlainUser.isEmpty()) {
					//deserialize
					m_gUser.LoadFromXML(strPlainUser);
	
					secDoc = documentList.get(0);
					strBaseFile = "";
					if (secDoc!=null) {
		             		if (m_gUser.forceConfirm) {
							if (sendNotification) {
								//call a webservice now with the GXKID And mark this as acknowledged
								LoggerTelnobex.fnLogProgress("GXK: Send notification to sender");
								kSecure.notifySender(gxkOwner , m_gUser.emailId,
												   strBaseFile,secDoc.documentName, "ACKNOWLEDGED");
							} else if (!bIsAlreadyNotified){
								strDestFile = "";
								errorMessage = "NOTIFICATION_REQUIRED";
							}
						}
						if (m_gUser.bRevocable) {
							String strUrl = ServicePoint.fnGetServicePointforEmail(gxkOwner, mContext);
							LoggerTelnobex.fnLogProgress("GXK: Found user to revokable");
							String gxkId = secDoc.getGxkId();					
							String strOut = getRevocable(gxkId, gxkOwner, strUrl);
							if (!(strOut==null || strOut.isEmpty())) {
								strDestFile = "";
								errorMessage = strOut;
							}
						}
						if(m_gUser.m_ValidFrom!=null){
							LoggerTelnobex.fnLogProgress("GXK: Checking validity valid-from of the secured mail");
							LoggerTelnobex.fnLogProgress("Context : "+mContext);
							DateFormat df = SimpleDateFormat.getDateTimeInstance();
							String strValidFrom = df.format(m_gUser.m_ValidFrom);
							try{

								if(ServerDateTime != null){	
									Date dCurrentDate = Calendar.getInstance().getTime();
									if(dCurrentDate.before(ServerDateTime)) {
										//if current date is before server date
										if(m_gUser.m_ValidFrom.after(ServerDateTime)){
											//if valid from is after server date
											strDestFile = "";
											errorMessage = LocalizationFormatter.fnGetString(mContext, R.string.error_vaid_from,strValidFrom );
										}
									}else{
										//if current date is after server date
										if(m_gUser.m_ValidFrom.after(dCurrentDate)){
											//if validity date is after current date
											strDestFile = "";
											errorMessage = LocalizationFormatter.fnGetString(mContext, R.string.error_vaid_from,strValidFrom );
										}
									}
								}
								else{
										errorMessage = mContext.getString(R.string.error_network_gxk_timeout);
										strDestFile = "";
								}
							}
							catch(Exception ex){
								LoggerTelnobex.fnLogException("GXK: ",ex);
							}
						}
						if(m_gUser.m_ValidTill!=null){
							LoggerTelnobex.fnLogProgress("GXK: Checking validity valid-till of the secured mail");
							LoggerTelnobex.fnLogProgress("Context : "+mContext);
							try{

								if(ServerDateTime != null){	
									Date dCurrentDate = Calendar.getInstance().getTime();
									if(dCurrentDate.before(ServerDateTime)) {
										//if current date is before server date
										if(ServerDateTime.after(m_gUser.m_ValidTill)){
											//if serevrdate is after validtill date
											errorMessage = mContext.getString(R.string.error_gxk_timed_out);
											strDestFile = "";
										}
									}else{
										//if current date is after server date
										if(dCurrentDate.after(m_gUser.m_ValidTill)){
											//if validity till date is before current date
											errorMessage = mContext.getString(R.string.error_gxk_timed_out);
											strDestFile = "";
										}
									}
								}
								else{
									errorMessage = mContext.getString(R.string.error_network_gxk_timeout);
									strDestFile = "";
								}
							}
							catch(Exception ex){
								LoggerTelnobex.fnLogException("GXK: ",ex);
							}
						}

						if(!errorMessage.isEmpty()){
							strDestFile = "";
							return strDestFile;
						}
		             
						LoggerTelnobex.fnLogProgress("GXK: Performing actual restoration of buffer");
						
						fis = new ByteArrayInputStream(inputData);						
						fisOpened = 1 ;
				        dis = new DataInputStream(fis);						
				        disOpened = 1;	
	
			            byte[] byteData = new byte[(int)secDoc.securedSize];
			            dis.skip(secDoc.offsetInFile);
			            dis.read(byteData,0,(int)secDoc.securedSize);
			           
			            byte[] plainData = kSecure.AESDecrypt(byteData,m_gUser.symmetricKey);														
			            
			            // On a blocked rule this line is never reached and outputData keeps
			            // whatever it held before.
			            outputData = plainData;
			            
						fis.close();
						dis.close();
						disOpened = 0;
						dis = null;
						fisOpened = 0;
						fis = null;
						strDestFile = "";
					}
				}
				else {
					strDestFile = "";
					errorMessage = kSecure.getError();						
				}
			}
			else
				errorMessage = mContext.getString(R.string.error_cannot_find_identity);
		}
		catch(Exception ex){
			
			LoggerTelnobex.fnLogException("GXK: ",ex);          		
			strDestFile = "";
			errorMessage = ex.getLocalizedMessage();
			if(kSecure.currentIdentity==null)
				errorMessage = mContext.getString(R.string.error_cannot_find_identity);
		}
		finally {
	
			try {
				if (disOpened!=0) {
					dis.close();
					dis = null;
				}				

				if (fisOpened!=0) {
					fis.close();
					fis = null;
				}
				if (doOpened!=0) {
					doStream.close();
					doStream = null;
				}				

				if (fopOpened!=0) {
					fopStream.close();
					fopStream = null;
				}				
				
			}catch(Exception ex){
				LoggerTelnobex.fnLogException("GXK: ",ex);          		
			}
	
		}
		return strDestFile;
	}
	

	/**
	 * KSecure's document owner is set to strLoginId before authenticating, and errorMessage takes
	 * KSecure's error text even on success. Returns KSecure's result, or -1 on exception.
	 */
	public int fnAuthenticateLocallyForUsername(String strLoginId, String strPassword) {
		LoggerTelnobex.fnLogProgress("GXK: Authenticating locally for username- "+strLoginId);
		
		int iResult = 0;
		errorMessage  = "";
		try {
			kSecure.setAppDataPath(appDataPath);
			kSecure.setDocOwner(strLoginId);
			iResult = kSecure.fnAuthenticateLocallyForUsername(strLoginId,strPassword);
			errorMessage  = kSecure.getError();
		}
		catch(Exception ex) {
			LoggerTelnobex.fnLogException("GXK: ",ex);          		
			errorMessage = ex.getMessage();
			iResult = -1;
		}
		return iResult;
	}
	
	/**
	 * KSecure's error is copied only when the result is -1.
	 */
	public int fnLoadEndPoints(String strEmailId) {
		int iResult  = -1;
		errorMessage = "";
		try {
			kSecure.setAppDataPath(appDataPath);
			iResult = kSecure.fnLoadEndPoints(strEmailId);
			if (iResult == -1)
				errorMessage = kSecure.getError();
		}
		catch(Exception ex) {
			LoggerTelnobex.fnLogException("GXK: ",ex);          		
			errorMessage = ex.getMessage();
			iResult = -1;
		}
		return iResult;
	}
	
	/**
	 * On success listEmailStatus is rebuilt with one entry per public identity KSecure holds: a
	 * not-loaded identity is marked to invite and not registered, a loaded one the reverse. On
	 * failure the message carries KSecure's error, or a connectivity hint when that is empty.
	 */
	public int fnGetEmailStatusFor(String strEmail) {
		
		LoggerTelnobex.fnLogProgress("GXK: Getting email status for- "+strEmail);
		
		int iResult = -1;
		errorMessage = "";
		try {
			iResult = kSecure.getPublicIdentity(strEmail);
			
			if(iResult==0){
				listEmailStatus = new ArrayList<GXKEmailStatus>();
				for (PublicIdentity identity : kSecure.publicIdentities) {
					GXKEmailStatus gxkEmailStatus  = new GXKEmailStatus();
					gxkEmailStatus.setEmailId(identity.getEmailId());
					if (identity.isLoaded()==false) {
						gxkEmailStatus.setShouldInvite(true);
						gxkEmailStatus.setTelnobexRegistered(false);
					}
					else {
						gxkEmailStatus.setShouldInvite(false);
						gxkEmailStatus.setTelnobexRegistered(true);
					}
					listEmailStatus.add(gxkEmailStatus);
				}
			}

			else{
				if( kSecure.getError() != null  && !kSecure.getError().isEmpty())
					errorMessage = "Could not fetch identity details for recipients. Error: "+kSecure.getError();
				else
					errorMessage = " Could not fetch identity details for recipients. Make sure you are connected to the internet.";

				iResult = -1;
			}
		}
		catch(Exception ex) {
			// An exception is only logged; the result keeps whatever value was assigned before it
			// was thrown.
			LoggerTelnobex.fnLogException("GXK: ",ex);          					 
		}
		return iResult;
	}
	/**
	 * Appends without checking for duplicates; list order sets the order of entries in the
	 * security XML.
	 */
	public void fnAddUser(TelnobexUser user) {
		userList.add(user);
	}
	/**
	 * Clears first, so a document added here replaces the previous one rather than joining it.
	 */
	public void fnAddDocumen(SecuredDocument secDoc) {
		documentList.clear();
		documentList.add(secDoc);
	}
	
	/**
	 * Sets the owner on KSecure before inviting; -1 copies KSecure's error text.
	 */
	public int inviteUsers(String strDocOwner) {
		
		LoggerTelnobex.fnLogProgress("GXK: Inviting users");
		
		kSecure.setDocOwner(strDocOwner);
		errorMessage = "";
		int iResult = kSecure.inviteUsers();
		if (iResult == -1)
			errorMessage = kSecure.getError();
		return iResult;
	}
	/**
	 * Uses a separate KSecure built from mContext with only the GMS service point copied in, so
	 * the call's error text stays off the main instance.
	 */
	public int fnCallWebServiceOnGMS(String parameters, int nTimeOut,
			String strCommandName, String strObjectName) {
		errorMessage = "";
		int iResult = -1;
		try {
			KSecure kSecureGms = new KSecure(mContext);
			kSecureGms.servicePointGms = this.getServicePointGms();

			iResult = kSecureGms.fnCallWebServiceOnGMS(parameters, nTimeOut,
					strCommandName, strObjectName);
			if (iResult == -1) {
				errorMessage = kSecureGms.getError();
			}
		} catch (Exception ex) {
			LoggerTelnobex.fnLogException("GXK: ",ex);          		
			errorMessage = ex.getLocalizedMessage();
			iResult = -1;
		}

		return iResult;
	}
	
	/**
	 * Resets load state; besides the lists it sets gxkLoaded false and gxkOwner "", but leaves
	 * signature, SPP and both buffers as they are.
	 */
	public void clearLists() {
		if(userList != null) {
			userList.clear();
		}
		if(documentList != null) {
			documentList.clear();
		}
		errorMessage = "";
		gxkLoaded = false;
		gxkOwner = "";
	}
	
	/**
	 * Service points are stored on kSecure, not on this object, so these accessors read and write
	 * KSecure's fields directly.
	 */
	public  String getServicePoint() {
		return kSecure.servicePoint;
	}
	
	public  void setServicePoint(String servicePoint) {
		kSecure.servicePoint = servicePoint;
	}
	
	public  String getServicePointGms() {
		return kSecure.servicePointGms;
	}
	
	public  void setServicePointGms(String servicePointGms) {
		kSecure.servicePointGms = servicePointGms;
	}
	public String getServerTime() {
		
		kSecure.setAppDataPath(appDataPath);
		return kSecure.fnGetServerTime();
		
	}

	/**
	 * Returns KSecure's answer for the container id; the restore methods treat a null or empty
	 * answer as not revoked.
	 */
	public String getRevocable(String gxkName, String strIdentity, String strServicePoint) {
		
		kSecure.setAppDataPath(appDataPath);
		return kSecure.fnGetRevocable(gxkName,strIdentity,mContext,strServicePoint);
	
	}
		
	public String sendLogs(String additionalinfo, String base64Data, String senderEmail){
		kSecure.setAppDataPath(appDataPath);
		return kSecure.fnCallWebServiceToSendLogs(additionalinfo, base64Data, senderEmail);
	}

	public String fnRegisterNewUser(String strID, Context context)
	{
		kSecure.setAppDataPath(appDataPath);
		return kSecure.fnRegisterUser(strID,context);
	}
}
