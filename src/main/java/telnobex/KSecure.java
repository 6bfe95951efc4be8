/*
 * Sends XML commands to remote services through AndroidCommunication.executeCommand and parses the
 * XML replies with XPath, doing the matching AES and RSA work on this side. Recipients' public
 * keys are gathered in publicIdentities, cached as one XML file per lowercased address in a Public
 * folder under appDataPath, and merged with server answers by parsePublicIdentity. The user's own
 * identities live in identities: parseIdentity and parseSOTIdentity fill it, and saveIdentities
 * and loadIdentitiesFromFile keep it in an encrypted data file with a fixed record format. Most
 * methods report failure through the shared error field together with a -1, -2, null or empty
 * return instead of throwing, so callers read error after each call. setAppDataPath must run
 * before any file-backed call, and servicePoint can be rewritten as a side effect of endpoint
 * lookups and local authentication.
 */
package telnobex;

import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.example.galaxkeyandroidlib.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.StringReader;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class KSecure {
	/**
	 * Also set by fnAuthenticateLocallyForUsername after the stored private key decrypts with the
	 * typed password, and by parseIdentity when an email entry matches the requested address.
	 */
	KIdentity currentIdentity;//This is the current identity with which user has logged in.
	/**
	 * Sent by inviteUsers as the inviting address, so it must be set before that call or the
	 * parameter XML holds the text null.
	 */
	private String docOwner;
	public String DEBUG_STRING = "KSecure";
	/**
	 * Shared failure text. Most public methods clear it on entry and fill it on failure, and
	 * loadSecuredIdentities, authenticateIDIndividually and fnLoadEndPoints decide success only by
	 * whether it is still empty after a nested call. A nested method that clears it, such as
	 * getServicePoint, therefore also wipes the text its caller was about to read.
	 */
	public String error = "";
	/**
	 * Ends with a slash after setAppDataPath. Paths that append "/Telnobex" then contain a doubled
	 * separator, which java.io.File collapses. Until the setter runs, every path built from it is
	 * relative.
	 */
	private String appDataPath = "";
	/**
	 * Starts at the ServicePoint default and is overwritten by parseServicePoint,
	 * setApplicationServicePoint, authenticateIDIndividually and fnAuthenticateLocallyForUsername.
	 * Every later call that reads it goes to the endpoint resolved last.
	 */
	public String servicePoint = ServicePoint.getServicePoint();
	public String servicePointGms = ServicePoint.getGsmServicePoint();
	/**
	 * Read only in parseIdentity. When true, currentIdentity is chosen by email address alone;
	 * when false, a match on the username also selects it.
	 */
	public Boolean bIsDecrypting = false;
	/**
	 * Recipient keys for the current operation. loadPublicIdentitiesFromFile clears and rebuilds
	 * the list, and parsePublicIdentity merges server answers into it by case-insensitive address.
	 */
	ArrayList<PublicIdentity> publicIdentities = new ArrayList<PublicIdentity>();
	/**
	 * The user's own identities, mirrored to the encrypted data file. Entries are replaced by
	 * case-insensitive address when re-parsed rather than duplicated, except for unregistered
	 * entries, which parseIdentity appends.
	 */
	ArrayList<KIdentity> identities= new ArrayList<KIdentity>();
	
	/**
	 * Numeric codes carried in the data element of a REVOKE_GET_STATUS reply. fnGetRevocable
	 * compares the parsed integer with getValue of the two revoked members, 2 and 4.
	 */
	public enum RevokeStatus {
		FAILURE_GETTING_THE_FILE_STATUS(-1), FILE_DOES_NOT_EXISTS_ANYWHERE(0), FILE_EXISTS_IN_GWA_AND_IS_NOT_REVOKED(1), FILE_EXISTS_IN_GWA_AND_IS_REVOKED(2), FILE_EXISTS_IN_GEOFENCE_AND_IS_NOT_REVOKED(3), FILE_EXISTS_IN_GEOFENCE_AND_IS_REVOKED(4);
		private int value;

		private RevokeStatus(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	};
	
	Context mContext;
	
	public KSecure(Context c)
	{
		mContext=c;
	}
	
	/**
	 * Makes the base folder end in exactly one trailing slash, so that appDataPath +
	 * "telnobex.dat" lands inside it. For example "/data/app" becomes "/data/app/", and
	 * "/data/app/" is kept as it is. A null argument throws NullPointerException.
	 */
	public void setAppDataPath(String appPath)
	{
		if(appPath.endsWith("/"))
		{
			appDataPath=appPath;
		}
		else{
			appDataPath =appPath+"/";
		}
	}
			

	
	public String getDocOwner() {
		return docOwner;
	}

	public void setDocOwner(String docOwner) {
		this.docOwner = docOwner;
	}
	
	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public KIdentity getCurrentIdentity() {
		return currentIdentity;
	}

	public void setCurrentIdentity(KIdentity currentIdentity) {
		this.currentIdentity = currentIdentity;
	}
	
	/**
	 * Asks the server about every cached key. Each cached file name, with its .gpk suffix removed,
	 * becomes an "address,null;" pair, so the server treats every address as having no known
	 * timestamp. Returns -1 when nothing is cached, when the reply is null or empty, when its
	 * result is not true, or when anything throws. Otherwise it returns whatever
	 * parsePublicIdentity returns. publicIdentities is not cleared here, so the answers merge into
	 * what it already holds.
	 */
	public int getAllPublicIdentities() {
		LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Getting all public identities");
		int nResult = -1;
		AndroidCommunication aComm = new AndroidCommunication(mContext);
		boolean bCallWebService = false;
		String queryString = "";

		try {			
			aComm.mStrUrl = servicePoint;

			// Same folder that loadPublicIdentitiesFromFile reads and WritePublicIdentitiesToFile
			// fills.
			String folderPath = appDataPath + "/Telnobex/Public";
			File publicKeyFolder = new File(folderPath);
			File[] listOfPublicKeys = publicKeyFolder.listFiles(); 
			if (listOfPublicKeys != null) {
				for (int i = 0; i < listOfPublicKeys.length; i++)  {
					File publicKeyFile = listOfPublicKeys[i];
					StringBuilder sb = new StringBuilder(publicKeyFile.getName());
					queryString = queryString
									.concat(sb.replace(
											sb.lastIndexOf(".gpk"),
											sb.lastIndexOf(".gpk") + 4, "").toString());
					queryString = queryString.concat(",");
					queryString = queryString + "null;";
					bCallWebService = true;
				}
			}

			String strReturn;
			if (bCallWebService == true)  {
				String strCommand = "GET_ENCRYPTION_KEYS";
				String strObjectName = "KEYS";
				String strXMLParameters = "<parameters><strEmailAddressDatePair>";
				strXMLParameters = strXMLParameters.concat(queryString)
						.concat("</strEmailAddressDatePair></parameters>");
				strReturn = aComm.executeCommand(strObjectName, strCommand, strXMLParameters);

				if (strReturn != null && !strReturn.isEmpty())  {
					Boolean bResult = getResult(strReturn);
					if (bResult == true) {
						LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Successfully got all public identities");
						nResult = parsePublicIdentity(strReturn);
					} else {
						nResult = -1;
					}
				}
			}
		} catch (Exception e) {
			LoggerTelnobex.fnLogException(DEBUG_STRING + ": getAllPublicIdentities: ", e);
		}
		return nResult;
	}
	
	/**
	 * Resolves recipients from a list of addresses separated by ';'. loadPublicIdentitiesFromFile
	 * first fills publicIdentities from the cache. The server is called only if at least one
	 * address had no cached file, and the query then covers every address, cached ones included.
	 * Returns 0 when all keys were cached or the server merge succeeded, and -1 on failure with
	 * error set.
	 */
	public int getPublicIdentity(String strEmailList)
	{
		LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Getting public identities");
		int nResult = 0;
		AndroidCommunication aComm = new AndroidCommunication(mContext);
		try
		{
			aComm.mStrUrl = servicePoint;
			loadPublicIdentitiesFromFile(strEmailList);
			//This will contain all the emails whose identities are to be loaded from webservices.
			String strReturn;
			String queryString="";
			PublicIdentity pubID;
			int nNotLoadedCount=0;
			// A cached entry sends its stored timestamp so the server can answer nochange, while
			// an uncached one sends null. Example: for "a@x;b@y" with only a@x cached, queryString
			// becomes "a@x,<its timestamp>;b@y,null;" and nNotLoadedCount is 1.
			for(int i=0;i<publicIdentities.size();i++)
			{
				pubID=publicIdentities.get(i);
				// Skips entries with an empty address. For "a@x;;b@y" the middle piece is empty:
				// its ".gpk" file is looked up, and if none exists the entry ends up here with no
				// address.
				if( pubID.getEmailId().length()>0)
				{
					queryString=queryString.concat(pubID.getEmailId()).concat(",");
					if(pubID.getIsLoaded()==false)
					{
						queryString=queryString+"null;";
						nNotLoadedCount++;
					}
					else
					{
						queryString=queryString+pubID.getTimeStamp()+";";
					}
				}
			}
			//We are done preparing and we know whether we have to call webservice for loading or not.
			if(nNotLoadedCount>0)
			{
				String strCommand="GET_ENCRYPTION_KEYS";
				String strObjectName="KEYS";
				String strXMLParameters="<parameters><strEmailAddressDatePair>";
				strXMLParameters=strXMLParameters.concat(queryString).concat("</strEmailAddressDatePair></parameters>");
				strReturn=aComm.executeCommand(strObjectName, strCommand, strXMLParameters);
				// There is no null check here, unlike getAllPublicIdentities. A null reply throws,
				// and the catch returns -1 with the transport error copied into error.
				if(strReturn.length()>0)
				{
					Boolean bResult=getResult(strReturn);
					if(bResult==true)
					{
						LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Successfully got public identities");
						nResult=parsePublicIdentity(strReturn);
					}
					else
					{
						nResult=-1;
					}
				}
				else //Could not get any response
				{
					nResult=-1;
					error=aComm.getError();
				}
			}
		}
		catch(Exception e)
		{
			LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
			nResult=-1;
			error=aComm.getError();
		}
		return nResult;
	}
	
	/**
	 * Requests new keys for every address in publicIdentities that is still not loaded, naming
	 * docOwner as the inviter. publicIdentities must already be filled, for example by
	 * getPublicIdentity. Returns 0 when nothing needed inviting, when keys came back, or when the
	 * reply is true but holds neither keys nor a refusal list. Returns -1 on a false result, an
	 * empty reply, a refusal or an exception.
	 */
	public int inviteUsers()
	{
		LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Inviting users");
		int nReturn=0;
		error="";
		AndroidCommunication aComm = new AndroidCommunication(mContext);
		try
		{
			aComm.mStrUrl = servicePoint;
			String strEmails="";
			String strEmailsForWS="";
			for(int i=0;i<publicIdentities.size();i++)
			{
				PublicIdentity pubID=publicIdentities.get(i);				
				if(pubID.getIsLoaded()==false)
				{
					strEmails=strEmails.concat(pubID.getEmailId()).concat(",null;");
					strEmailsForWS=strEmailsForWS.concat(pubID.getEmailId()).concat(";");
				}
			}
			if(strEmails.length()>0)
			{
				// Drops the final ';', so "a@x,null;b@y,null;" is sent as "a@x,null;b@y,null".
				strEmails=strEmails.substring(0, strEmails.length() - 1);
				String strCommand="GET_NEW_ENCRYPTION_KEYS";
				String strObjectName="KEYS";
				String strXMLParameters="<parameters><strEmailAddressDatePair>";
				strXMLParameters=strXMLParameters.concat(strEmails).concat("</strEmailAddressDatePair><strInviteEmail>");
				strXMLParameters=strXMLParameters.concat(docOwner).concat("</strInviteEmail></parameters>");
				String strReturn=aComm.executeCommand(strObjectName, strCommand, strXMLParameters);
				if(strReturn!=null && strReturn.length()!=0)
				{
					Boolean bResult=getResult(strReturn);
					if(bResult==true)
					{
						// A true reply either carries key elements, which are merged and cached
						// through parsePublicIdentity, or lists the addresses the server refused
						// to invite.
						if(strReturn.contains("RSAKeyValue")==true)
						{							
							parsePublicIdentity(strReturn);
						}
						else{
							if(strReturn.contains("invitationsnotallowed")==true){
							LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Could not send invite");
							 nReturn=-1;
							
							// Removes the exact surrounding envelope text so that only the refused
							// addresses remain for the localized message. This works only if the
							// reply has exactly this markup, with no whitespace or attributes.
							String strEmailIds=strReturn.replace("<gwp><result>true</result><message>ok</message><data><keys><invitationsnotallowed>", "");
							strEmailIds=strEmailIds.replace("</invitationsnotallowed></keys></data></gwp>", "");
							error=LocalizationFormatter.fnGetString(mContext, R.string.error_cannot_send_invite_corporate, strEmailIds);
							}
						}
					}
					else
					{
						nReturn=-1;
					}
				}
				else //Could not get any response
				{
					nReturn=-1;
					error=aComm.getError();
				}
			}
		}
		catch(Exception e)
		{
			LoggerTelnobex.fnLogException(DEBUG_STRING +": inviteUsers: ", e);
			error=e.getLocalizedMessage();
			nReturn=-1;
		}
		return nReturn;
	}
	
	
	/**
	 * Reads the direct children of the first gwp element. The return is true only if a child named
	 * result reads "true", ignoring case; if several result children exist, the last one decides.
	 * message is copied into error only when the result is false. A reply with no gwp element
	 * returns false and leaves error untouched, and a parse failure returns false with the
	 * exception text in error.
	 */
	private Boolean getResult(String strResponse)
	{
		Boolean bResult=false;
		String strMessage="";
		try
		{
			
			XPath xpath =  XPathFactory.newInstance().newXPath();
			String expression = "//gwp" ;
			InputSource inputSource = new InputSource(new StringReader(strResponse)) ;
			NodeList nodeList = null;
			Node nodeGWP=(Node) xpath.evaluate(expression, inputSource, XPathConstants.NODE);
			if(nodeGWP!=null)
			{
				nodeList=nodeGWP.getChildNodes();
				for(int i=0;i<nodeList.getLength();i++)
				{
					Node currentNode=nodeList.item(i);
					String strName=currentNode.getNodeName();
					String strValue=currentNode.getTextContent();
					if(strName.equalsIgnoreCase("result")==true)
					{
						if(strValue.equalsIgnoreCase("true")==true)
						{
							bResult=true;
						}
						else
						{
							bResult=false;
						}
					}//if(strName.equalsIgnoreCase("result")==true)
					if(strName.equalsIgnoreCase("message")==true)
					{
						strMessage=strValue;
					}
				}//inner for
  				//We have all data. Lets process it
  				if(bResult==false)
  				{
  					error=strMessage;
  				}
			}
		}
		catch(Exception e)
		{
			LoggerTelnobex.fnLogException(DEBUG_STRING +": ", e);
			error=e.getLocalizedMessage();
		}
		
		return bResult;
	}
	
	/**
	 * Linear, case-insensitive lookup of the first matching entry in publicIdentities. Returns its
	 * key string, which is the RSAKeyValue XML built by parsePublicIdentity or loaded from the
	 * cache, or an empty string when no entry matches.
	 */
	public String getPubliKeyForEmail(String strEmailID)
	{
		LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Getting public key for " + strEmailID);
		PublicIdentity curID;
		String strReturn="";
		for(int k=0;k<publicIdentities.size();k++)
		{
			curID=publicIdentities.get(k);
			if(curID.getEmailId().equalsIgnoreCase(strEmailID)==true)
			{
				strReturn=curID.getKey();
				break;
			}
		}
		return strReturn;
	}
	
	/**
	 * Rebuilds publicIdentities for the given list, so entries from an earlier call are dropped. A
	 * cached file gives a loaded entry filled by PublicIdentity.LoadFromXML, which also supplies
	 * its address and timestamp. A missing file gives an unloaded entry that carries only the
	 * address. Returns 0, or -1 with error set if anything throws partway, leaving the list partly
	 * built.
	 */
	private int loadPublicIdentitiesFromFile(String strEmailList)
	{
		LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Loading public identites from file");
		int nResult=0;
		try
		{
			//Before we do anything else lets clear the array of public identities
			publicIdentities.removeAll(publicIdentities);
			//Lets first check if we have the identities stored locally or not.
			//Here it is my assumption that the list will be valid email address separated by ';'.
			String fileName="";
			String filePath ="";
			File checkFile;
			PublicIdentity pubID;
			String strData;

			String[] emailList=strEmailList.split(";");
			
			for(int i=0;i<emailList.length;i++)
			{
				String strEmail=emailList[i];						
				strEmail = strEmail.replaceAll("\\s","");
				fileName=strEmail.toLowerCase().concat(".gpk");
				filePath=appDataPath+"/Telnobex/Public/"+fileName;
				checkFile=new File(filePath);
				if(checkFile.exists()==true) //This public identity has been saved in cache. Record it.
				{
					pubID=new PublicIdentity();
					pubID.setIsLoaded(true);
					strData=readFile(filePath);				
					pubID.LoadFromXML(strData);
					publicIdentities.add(pubID);
				}
				else	//This identity is not in cache. Lets load it.
				{
					pubID=new PublicIdentity();
					pubID.setEmailId(strEmail);
					pubID.setIsLoaded(false);
					publicIdentities.add(pubID);
				}
			}//for(int i=0;i<emailList.length;i++)
		}
		catch(Exception e)
		{
			LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
			error = e.getLocalizedMessage();
			nResult=-1;
		}
		return nResult;
	}
	
	/**
	 * Reads the whole file as text through a FileReader, one character at a time, into an array
	 * sized from File.length(). The returned string always has that array's length.
	 */
	private String readFile(String filePath)
	{
		File f = new File(filePath);
		 char[] buffer = null;
	     BufferedReader reader = null;
	     
		try 
		{
	
			reader = new BufferedReader(new FileReader(f));
		       buffer = new char[(int) f.length()];	
		       int i = 0;	
		     int c = reader.read();
			
		     while (c != -1) 
		     {
				buffer[i++] = (char) c;
				c = reader.read();    
		     }
		     reader.close();
		}
		catch(Exception e)
		{
			LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);			
			error=e.getLocalizedMessage();
		}
		return new String(buffer);
	}
	
	/**
	 * Turns every key element of a reply into a PublicIdentity and merges it into publicIdentities
	 * according to its status child. An existing entry with the same address (ignoring case) is
	 * removed unless the status is nochange. The new entry is then added for new and changed, and
	 * added as not loaded for nokey. All loaded entries are then rewritten to the cache, and that
	 * write's result is returned.
	 */
	private int parsePublicIdentity(String strXML)
	{
		LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Parsing public identities from xml");
		int nResult=0;
		try
		{

			XPath xpath =  XPathFactory.newInstance().newXPath();
			String expression = "//key" ;
			InputSource inputSource = new InputSource(new StringReader(strXML)) ;
			NodeList nodeKey = (NodeList)xpath.evaluate(expression, inputSource, XPathConstants.NODESET);
			NodeList childNodes=null;
			for(int i=0;i<nodeKey.getLength();i++)
			{
				String strStatus = "";
				//Get a public identity
				Node nodePublicKey=nodeKey.item(i);
				// The address must come before status handling below, because the merge loop
				// compares addresses; key elements without an email child keep PublicIdentity's
				// default address.
				if(nodePublicKey==null)
					continue;
				PublicIdentity pubIdentity = new PublicIdentity();
				childNodes=nodePublicKey.getChildNodes();
				pubIdentity.setIsLoaded(true);
				for(int j=0;j<childNodes.getLength();j++)
				{
					Node currentNode=childNodes.item(j);
					String strName=currentNode.getNodeName();
					String strValue=currentNode.getTextContent();
					if(strName.equalsIgnoreCase("email")==true)
					{
						pubIdentity.setEmailId(strValue);
					}
					if(strName.equalsIgnoreCase("mode")==true)
					{
						pubIdentity.setMode(strValue);
					}
					if(strName.equalsIgnoreCase("modifieddate")==true)
					{
						pubIdentity.setTimeStamp(strValue);
					}
					if(strName.equalsIgnoreCase("email")==true)
					{
						pubIdentity.setEmailId(strValue);
					}
					if(strName.equalsIgnoreCase("keydata")==true)
					{
						String strKey="";
						NodeList nodeKeyDataChild=currentNode.getChildNodes();
						if(nodeKeyDataChild!=null)
						{
							for(int n=0;n<nodeKeyDataChild.getLength();n++)
							{
								Node rsaNode=nodeKeyDataChild.item(n);
								strName=rsaNode.getNodeName();
								if(strName.equalsIgnoreCase("RSAKeyValue")==true)
								{
									// Takes the first two child nodes of RSAKeyValue as modulus
									// and exponent in that order, so the reply must have no
									// whitespace text between these elements. The key is rebuilt
									// into the compact XML that RSAEncrypt and fnVerifySign parse.
									String strModulus=rsaNode.getChildNodes().item(0).getTextContent();
									String strExponent=rsaNode.getChildNodes().item(1).getTextContent();
									strKey="<RSAKeyValue><Modulus>".concat(strModulus);
									strKey=strKey.concat("</Modulus><Exponent>");
									strKey=strKey.concat(strExponent);
									strKey=strKey.concat("</Exponent></RSAKeyValue>");

								}//if(strName.equalsIgnoreCase("RSAKeyValue")==true)
							}//for(int n=0;n<nodeKeyDataChild.getLength();n++)
						}//if(nodeKeyDataChild!=null)
						pubIdentity.setKey(strKey);							
					}//if(strName.equalsIgnoreCase("keydata")==true)
					if(strName.equalsIgnoreCase("status")==true)
					{
						strStatus=strValue;
					}
					if(strName.equalsIgnoreCase("keymode")==true)
					{
						pubIdentity.setKeyStatus(strValue);
					}
					// Any type other than "email", an empty value included, marks the entry as a
					// domain key.
					if(strName.equalsIgnoreCase("type")==true)
					{
						if(strValue.equalsIgnoreCase("email")==true)
							pubIdentity.setIsDomain(false);
						else
							pubIdentity.setIsDomain(true);
					}
					if(strName.equalsIgnoreCase("gwa")==true)
					{
						pubIdentity.setGWAUrl(strValue);
					}
				}
				//We have our key in pubIdentity object.
				Boolean bFound=false;
				//Check if this key already exists in memory
				for(int k=0;k<publicIdentities.size();k++)
				{
					PublicIdentity curID=publicIdentities.get(k);	
					// Example: with a@x cached, a reply of status nochange leaves the cached entry
					// in place and discards the parsed one. A reply of changed removes it and
					// appends the new one. An unrecognised status removes it and adds nothing.
					if(curID.getEmailId().equalsIgnoreCase(pubIdentity.getEmailId())==true)
					{
						bFound=true;
						if(strStatus.equalsIgnoreCase("nochange")==true)
						{							
						}
						else //nokey/new/changed
						{
							publicIdentities.remove(k);							
						}						
						break;
					}
				}
				if(strStatus.equalsIgnoreCase("new")==true)
				{
					publicIdentities.add(pubIdentity);
				}
				if(strStatus.equalsIgnoreCase("changed")==true)
				{
					publicIdentities.add(pubIdentity);
				}
				if(strStatus.equalsIgnoreCase("nokey")==true)
				{
				
					pubIdentity.setIsLoaded(false);
					publicIdentities.add(pubIdentity);
					
					if(bFound==true)
					{						
						
					}
				}
				
				//nokey/new/nochange/changed
			}//for(i)			

			// Writes the whole list, including entries loaded from cache that did not change.
			nResult=WritePublicIdentitiesToFile();		
		}
		catch(Exception e)
		{
			LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
			error=e.getLocalizedMessage();
			nResult=-1;
		}
		return nResult;
	}
	
	/**
	 * Creates the two-level folder if missing. The results of mkdir are ignored, and only
	 * isDirectory decides whether to continue. Each loaded entry's getXML is written to
	 * <lowercased address>.gpk, replacing any older file. A failed write for one entry is only
	 * logged, so -1 comes only from a missing folder or an outer exception.
	 */
	private int WritePublicIdentitiesToFile()
	{
		int nResult=0;
		try
		{
			LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Writing public keys to cache");
			System.out.print("Writing public keys to cache\r\n");
			File telnobexFolder =new File(appDataPath, "Telnobex");
			telnobexFolder.mkdir();
			File dataFolder = new File(appDataPath+"/Telnobex", "Public");
			dataFolder.mkdir();
			if(dataFolder.isDirectory()==true)
			{				
				PublicIdentity pubID;
				String strXML;
				String strFileName;
				String strFilePath;
				File newTextFile;
				for(int i=0;i<publicIdentities.size();i++)
				{
					pubID=publicIdentities.get(i);
					if(pubID.getIsLoaded()==true)
					{
						strXML=pubID.getXML();
						strFileName=pubID.getEmailId().toLowerCase().concat(".gpk");
						strFilePath=dataFolder.getAbsolutePath() + "/" + strFileName;
						System.out.print("Path = "+ strFilePath+"\r\n");
						newTextFile=new File(strFilePath);					
						FileWriter fw=null;
						try
						{
							fw= new FileWriter(newTextFile);
							fw.write(strXML);
							fw.close();
							continue;
						}
						catch(Exception e)
						{
							LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
						}
						//Only reached when writing failed
						if(fw!=null)
						{
							fw.flush();
							fw.close();
						}
					}//if(pubID.getIsLoaded()==true)
				}//for
			}
			else
			{
				error="Unable to create Directory for public keys";
				nResult=-1;
			}
		}
		catch(Exception e)
		{
			LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
			error=e.getLocalizedMessage();
			nResult=-1;
		}
		return nResult;
	}
	
	/**
	 * Encrypts text with an RSA public key given as XML: Base64 Modulus and Exponent elements,
	 * read as unsigned big-endian numbers. It uses PKCS#1 v1.5 padding. The text's bytes in the
	 * platform default charset are cut into blocks, each block is encrypted on its own, and the
	 * results are joined and Base64-encoded with line breaks. Returns an empty string with error
	 * set on any failure, including a missing Modulus or Exponent element.
	 */
	public String RSAEncrypt(String strPublicKey, String strData)
	{
		String strResult="";
		try
		{
			XPath xpath =  XPathFactory.newInstance().newXPath();
			String expression = "//Modulus" ;
			String expressionExp = "//Exponent" ;
			InputSource inputSource = new InputSource(new StringReader(strPublicKey)) ;
			// Two InputSource objects are needed because each evaluation consumes its reader, so
			// the key text cannot be parsed twice from one source.
			InputSource inputSource1 = new InputSource(new StringReader(strPublicKey)) ;

			Node nodeMod=(Node) xpath.evaluate(expression, inputSource, XPathConstants.NODE);
			Node nodeExp=(Node) xpath.evaluate(expressionExp, inputSource1, XPathConstants.NODE);
			byte[] expBytes=Base64.decode(nodeExp.getTextContent().trim(),Base64.DEFAULT);
			byte[] modBytes=Base64.decode(nodeMod.getTextContent().trim(),Base64.DEFAULT);
			BigInteger modulus = new BigInteger(1,modBytes);
			BigInteger exponent = new BigInteger(1,expBytes);
			KeyFactory factory = KeyFactory.getInstance("RSA");
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		    RSAPublicKeySpec pubSpec = new RSAPublicKeySpec(modulus,exponent);
		    PublicKey pubKey = factory.generatePublic(pubSpec);
		    cipher.init(Cipher.ENCRYPT_MODE, pubKey); 
		    // 245 is the largest PKCS#1 v1.5 payload for a 2048-bit modulus (256 bytes minus 11
		    // bytes of padding), so the block size fits keys of that size.
		    int nInputSize = 245;
		    int nOutputSize = cipher.getOutputSize(nInputSize);
		    byte [] inBytes = new byte [nInputSize];
			byte [] outBytes = new byte [nOutputSize];
			byte [] input=strData.getBytes(); 
			boolean bContinue=true;
			//Variable to hold number of bytes copied to input buffer.
			int nOffSet=0;
		    int inputLen =input.length;
			ByteArrayOutputStream bAOStream = new ByteArrayOutputStream();
			
			// Example: 600 input bytes encrypt full blocks at offsets 0 and 245. inputLen then
			// becomes 110, the loop stops, and the branch below encrypts the rest, giving three
			// 256-byte ciphertext blocks with a 2048-bit key.
			while(bContinue==true)
			{
				if(inputLen>nInputSize)
					inputLen=nInputSize;
				if(inputLen==nInputSize)
				{
					System.arraycopy(input,nOffSet,inBytes,0,inputLen);
					cipher.doFinal(inBytes, 0, nInputSize, outBytes);
					bAOStream.write(outBytes);
					nOffSet=nOffSet+inputLen;
					inputLen=input.length-nOffSet;					
				}
				else
				{
					bContinue=false;
				}
			}//while(bContinue)
			// When the length is an exact multiple of 245, empty input included, the else branch
			// runs doFinal with no data and appends that output too.
			if(inputLen>0)
			{
				byte[] finalBytes=new byte[inputLen];
				System.arraycopy(input,nOffSet,finalBytes,0,inputLen);
				outBytes=cipher.doFinal(finalBytes, 0, inputLen);
				bAOStream.write(outBytes);
			}
			else
			{
				outBytes=cipher.doFinal();
				bAOStream.write(outBytes);
			}
			byte[] finalOut=bAOStream.toByteArray();
			strResult=Base64.encodeToString(finalOut, Base64.DEFAULT);
		}
		catch(Exception e)
		{
			LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
			strResult="";
			error=e.getMessage();
		}
		return strResult;
	}
	
	
	/**
	 * The reverse of RSAEncrypt. It builds a private key from the XML Modulus and D elements,
	 * Base64-decodes the data and decrypts it 256 bytes at a time, appending only as many bytes as
	 * each doFinal reports. Trailing bytes shorter than a full 256-byte block are not decrypted.
	 * The plaintext is decoded with the platform default charset, and failures return an empty
	 * string with error set.
	 */
	public String RSADecrypt(String strPrivateKey, String strData)
	{		
		String strResult="";
		try
		{
			XPath xpath =  XPathFactory.newInstance().newXPath();
			String expression = "//Modulus" ;
			String expressionExp = "//D" ;
			InputSource inputSource = new InputSource(new StringReader(strPrivateKey)) ;
			InputSource inputSource1 = new InputSource(new StringReader(strPrivateKey)) ;

			Node nodeMod=(Node) xpath.evaluate(expression, inputSource, XPathConstants.NODE);
			Node nodeExp=(Node) xpath.evaluate(expressionExp, inputSource1, XPathConstants.NODE);
			byte[] expBytes=Base64.decode(nodeExp.getTextContent().trim(),Base64.DEFAULT);
			byte[] modBytes=Base64.decode(nodeMod.getTextContent().trim(),Base64.DEFAULT);
			BigInteger modulus = new BigInteger(1,modBytes);
			BigInteger exponent = new BigInteger(1,expBytes);
			KeyFactory factory = KeyFactory.getInstance("RSA");
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			RSAPrivateKeySpec privateSpec = new RSAPrivateKeySpec(modulus,exponent);
			PrivateKey pvtKey = factory.generatePrivate(privateSpec);
			cipher.init(Cipher.DECRYPT_MODE, pvtKey); 
			int nInputSize = 256;
			int nOutputSize = cipher.getOutputSize(nInputSize);
			byte [] inBytes = new byte [nInputSize];
			byte[] input = Base64.decode(strData,Base64.DEFAULT);
			boolean bContinue=true;
			//Variable to hold number of bytes copied to input buffer.
			int nOffSet=0;
			int inputLen =input.length;
			ByteArrayOutputStream bAOStream = new ByteArrayOutputStream();
			while(bContinue==true)
			{
				if(inputLen>nInputSize)
					inputLen=nInputSize;
				if(inputLen==nInputSize)
				{
					byte [] outBytes = new byte [nOutputSize];
					System.arraycopy(input,nOffSet,inBytes,0,inputLen);
					int nDecryptedLength = cipher.doFinal(inBytes, 0, nInputSize, outBytes);
					bAOStream.write(outBytes,0,nDecryptedLength);
					nOffSet=nOffSet+inputLen;
					inputLen=input.length-nOffSet;					
				}
				else
				{
					bContinue=false;
				}
			}//while(bContinue)
			byte[] finalOut=bAOStream.toByteArray();
			strResult=new String(finalOut);
		}
		catch(Exception e)
		{
			LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
			strResult="";
			error=e.getMessage();
		}
		return strResult;
	}
	
	/**
	 * AES in CBC mode with PKCS7 padding. The key is the first 32 characters of sha512 of the
	 * upper-cased password and the IV the first 16 characters of sha512 of the lower-cased one,
	 * used as ASCII bytes, giving a 256-bit key and a 128-bit IV. Case is mapped with the default
	 * locale, so locales with special casing rules can derive a different key from the same
	 * password. A wrong password usually surfaces as BadPaddingException, which returns null
	 * without touching error; other failures also return null but set error.
	 */
	public byte[] AESDecrypt(byte[] btData, String strPassword){
		byte[] returnedData = null;
		try 
		{
			byte[] key =sha512(strPassword.toUpperCase(Locale.getDefault())).substring(0, 32).getBytes();
			byte[] iv =sha512(strPassword.toLowerCase(Locale.getDefault())).substring(0, 16).getBytes();
			
			SecretKeySpec sksSpec = new SecretKeySpec(key, "AES/CBC/PKCS7Padding");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			cipher.init(Cipher.DECRYPT_MODE, sksSpec, new IvParameterSpec(iv));
			returnedData = cipher.doFinal(btData);
		} 
		catch(BadPaddingException e)
		{
			LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
			returnedData = null;
		}
		catch (Exception e) 
		{
			LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
			error = e.getLocalizedMessage();
		}
		return returnedData;

	}
	/**
	 * Decrypts with key and IV both derived from the unmodified password.
	 * */
	public byte[] AESDecryptForSensi(byte[] btData, String strPassword){
		byte[] returnedData = null;
		try 
		{
			// Both values come from the same digest text, so the IV equals the first 16 characters
			// of the key string. Unlike AESDecrypt, a padding failure is not handled separately,
			// so a wrong password here also sets error.
			byte[] key =sha512(strPassword).substring(0, 32).getBytes();
			byte[] iv =sha512(strPassword).substring(0, 16).getBytes();
			SecretKeySpec sksSpec = new SecretKeySpec(key, "AES/CBC/PKCS7Padding");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			cipher.init(Cipher.DECRYPT_MODE, sksSpec, new IvParameterSpec(iv));
			returnedData = cipher.doFinal(btData);
		} 
		catch (Exception e) 
		{
			LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
			error = e.getLocalizedMessage();
		}
		return returnedData;

	}
	/**
	 * Uses the same key and IV derivation as AESDecrypt, so AESDecrypt(AESEncrypt(x, p), p) gives
	 * back x. Any failure returns null without setting error, and the callers in this class pass
	 * the result straight to Base64.encodeToString.
	 */
	public byte[] AESEncrypt(byte[] btData, String strPassword)
	{
		byte[] returnedData = null;
		try 
		{
			byte[] key =sha512(strPassword.toUpperCase(Locale.getDefault())).substring(0, 32).getBytes();
			byte[] iv =sha512(strPassword.toLowerCase(Locale.getDefault())).substring(0, 16).getBytes();
			SecretKeySpec sksSpec = new SecretKeySpec(key, "AES/CBC/PKCS7Padding");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			cipher.init(Cipher.ENCRYPT_MODE, sksSpec, new IvParameterSpec(iv));
			returnedData = cipher.doFinal(btData);
		} 
		catch (Exception e) 
		{
			LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
			returnedData = null;
		}
		return returnedData;
	}
	
	/**
	 * Hashes the input's default-charset bytes followed by a fixed salt's bytes with SHA-512. It
	 * returns, Base64-encoded without line breaks, the 64-byte digest followed by the salt bytes
	 * again. Since the digest comes first, the leading 32 characters used by the AES helpers
	 * encode only its first 24 bytes.
	 */
	public String sha512(String s) throws Exception {
	String strSalt="SALT_PLACEHOLDER";
    MessageDigest md = MessageDigest.getInstance("SHA-512");
	int i;
	  //Input bytes followed by the salt bytes
	  int nSize=s.getBytes().length+strSalt.getBytes().length;
	  byte[] byteSrc =new byte[nSize];
	  for(int j=0;j<s.getBytes().length;j++)
	  {
		  byteSrc[j]=s.getBytes()[j];
	  }
	  byte[] byteSalt=strSalt.getBytes();
	  for(i=0;i<byteSalt.length;i++)
	  {
		  byteSrc[s.getBytes().length+i]=byteSalt[i];
	  }
	  md.update(byteSrc);
	  byte[] bytes = md.digest();
	  // The length counts the salt's characters while the copy below uses its byte array; the two
	  // agree only for a single-byte salt string.
	  byte[] bytesFinal =new byte[bytes.length+strSalt.length()];
	  //Digest followed by the salt bytes
	  for(i=0;i<bytes.length;i++)
	  {
		  bytesFinal[i]=bytes[i];
	  }
	  for(i=0; i<byteSalt.length;i++)
	  {
		  bytesFinal[bytes.length+i]=byteSalt[i];
	  }

	  return Base64.encodeToString(bytesFinal, Base64.NO_WRAP);

 }
	
	/**
	 * Logs in with the account service. It reloads identities from the data file, AES-encrypts the
	 * UTF-8 password under a fixed service key and sends GET_ACCOUNT_DETAILS with the address. A
	 * reply whose gwp result is true goes to parseIdentity, which updates identities and
	 * currentIdentity and rewrites the file. Returns 0 on success, or -1 with error set by
	 * getResult, parseIdentity, the transport or the catch.
	 */
	public int loadIdentity(String strEmailAddress, String strPassword)
	{
		LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Loading identities");
		int iResult=0;
		error="";
		try
		{
			loadIdentitiesFromFile();
			String strSecKey = "SERVICE_KEY_PLACEHOLDER";
			
			byte[] btSecPWD = AESEncrypt(strPassword.getBytes(Charset.forName("UTF-8")), strSecKey);			
			
			String strSecPWD = Base64.encodeToString(btSecPWD, Base64.DEFAULT);
			// Removes the line breaks that Base64.DEFAULT inserts, so the value sits on one line
			// inside the password element.
			strSecPWD = strSecPWD.replace("\n", "");
			
			String strCommand;
			String strReturn;
			String strParams="";
			String strObjectName;
			strParams="<parameters><userid>"+strEmailAddress+"</userid><password>"+strSecPWD+"</password></parameters>";
			strCommand="GET_ACCOUNT_DETAILS";
			strObjectName="CONFIG";
			AndroidCommunication aComm = new AndroidCommunication(mContext);

			aComm.mStrUrl=servicePoint;
			strReturn=aComm.executeCommand(strObjectName, strCommand, strParams);
			Boolean bResult;
			if(strReturn.length()>0)
			{
				bResult=getResult(strReturn);
				if(bResult==true)
				{
					if(parseIdentity(strReturn,strEmailAddress,strPassword)==false)
					{
						iResult=-1;
					}
						
				}
				else//Result is false
				{
					iResult=-1;
				}//end else Result is false
			}
			else
			{
				iResult=-1;
				error=aComm.getError();
			}
			
		}
		catch(Exception e)
		{
			LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
			error=e.getMessage();
			iResult=-1;
		}
		
		return iResult;
		
	}
	
	/*
	 * This method decrypts the response of an authenticated service call into plain XML
	 */
	
	public String getActualResponseFromService(String serverResponse)
	{
		error="";
		String actualServerResponse = null;
		try
		{
			XPath xpath =  XPathFactory.newInstance().newXPath();		    
		    StringReader stringReader = new StringReader(serverResponse);
		    InputSource inputSource = new InputSource(stringReader);
			// The reply is parsed once into a DOM by evaluating "/", and the later queries run
			// against that node, because the StringReader can be consumed only once.
			Node root = (Node)xpath.evaluate("/",inputSource,XPathConstants.NODE);
			
			Node nodeResult = (Node)xpath.evaluate("//result", root, XPathConstants.NODE);
			String result = nodeResult.getTextContent();

			Node nodeMessage = (Node)xpath.evaluate("//message", root, XPathConstants.NODE);
			String message = nodeMessage.getTextContent();
			
			boolean bResult = Boolean.parseBoolean(result.toLowerCase().trim());
			
			if(bResult)
			{
				Node nodeName = (Node)xpath.evaluate("//name", root, XPathConstants.NODE);
				String name = nodeName.getTextContent();
				
				Node nodeToken = (Node)xpath.evaluate("//token", root, XPathConstants.NODE);
				String token = nodeToken.getTextContent();
				
				Node nodeResponse = (Node)xpath.evaluate("//response", root, XPathConstants.NODE);
				String response = nodeResponse.getTextContent();
				
				byte[] byteToken = Base64.decode(token, Base64.DEFAULT);

				// If either decryption returns null, building the String throws and the catch
				// returns null.
				byte[] bytePlainToken = AESDecrypt(byteToken, name);

				String strPlainToken = new String(bytePlainToken);

				byte[] byteResponse = Base64.decode(response, Base64.DEFAULT);

				byte[] bytePlainResponse = AESDecrypt(byteResponse, strPlainToken);

				actualServerResponse = new String(bytePlainResponse);
				
				
			}
			else
				error=message;	
			return actualServerResponse;
		}
		catch(Exception e)
		{
			LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
			error=e.getLocalizedMessage();
		}
		return actualServerResponse;
	}
	
	/*
	 * This method retrieves the response in correct XML format from the DO_NOT_AUTHENTICATE_AND_GET_DETAILS web service
	 */
	
	public String getActualResponseFromDoNotAuthenticateService(String serverResponse)
	{
		LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Getting actual response for service for DoNotAuthenticateUser");
		error="";
		String actualServerResponse = null;
		try
		{
			XPath xpath =  XPathFactory.newInstance().newXPath();		    
		    StringReader stringReader = new StringReader(serverResponse);
		    InputSource inputSource = new InputSource(stringReader);
			Node root = (Node)xpath.evaluate("/",inputSource,XPathConstants.NODE);
			
			Node nodeResult = (Node)xpath.evaluate("//result", root, XPathConstants.NODE);
			String result = nodeResult.getTextContent();

			Node nodeMessage = (Node)xpath.evaluate("//message", root, XPathConstants.NODE);
			String message = nodeMessage.getTextContent();
			
			boolean bResult = Boolean.parseBoolean(result.toLowerCase().trim());
			
			if(bResult)
			{				
				Node nodeDataResponse = (Node)xpath.evaluate("//data//gwp//response", root, XPathConstants.NODE);
				String dataResponse = nodeDataResponse.getTextContent();
				
				byte[] byteDataResponse = Base64.decode(dataResponse, Base64.DEFAULT);

				byte[] bytePlainDataResponse = AESDecrypt(byteDataResponse, "SERVICE_KEY_PLACEHOLDER");
				
				actualServerResponse = new String(bytePlainDataResponse);
			}
			else
				error=message;	
			return actualServerResponse;
		}
		catch(Exception e)
		{
			LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
			error=e.getLocalizedMessage();
		}
		return actualServerResponse;
	}
	
	/*
	 * This method calls web service 'SEND_LOGS' on server to send Base64 encoded string containing log data of mobile
	 */

	public String fnCallWebServiceToSendLogs(String strAdditionalInfo, String strBase64Data, String strSenderEmail)
	{
		
		String strReturn = "";
		error="";
		try
		{
			String strParameters = "<parameters>"
					+ "<logdata>" + strBase64Data + "</logdata>"
					+ "<sendersemail>" + strSenderEmail + "</sendersemail>"
					+ "<additionalinfo>" + strAdditionalInfo + "</additionalinfo>"
					+ "</parameters>";

			String strCommand = "SEND_LOGS";
			String strObjectName = "ios_CLIENT";
			AndroidCommunication aComm = new AndroidCommunication(mContext);

			aComm.mStrUrl = servicePoint;
			strReturn = aComm.executeCommand(strObjectName, strCommand, strParameters);
			
			if(strReturn.length() > 0)
			{
				XPath xpath =  XPathFactory.newInstance().newXPath();
				StringReader stringReader = new StringReader(strReturn);
				InputSource inputSource = new InputSource(stringReader);
				Node root = (Node)xpath.evaluate("/", inputSource, XPathConstants.NODE);

				strReturn = ((Node)xpath.evaluate("//message", root, XPathConstants.NODE)).getTextContent();
			}
			else
			{
				strReturn = aComm.getError();
			}
		}
		catch (Exception e) 
		{
			LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
			error = e.getMessage();
			strReturn = error;
		}
		return strReturn;
	}
	
	/*
	 * This method calls a command on the GMS service point
	 */
	public int fnCallWebServiceOnGMS(String parameters, int nTimeout, String strCommandName, String strObject)
	{
		int iResult=0;
		error="";
		String strReturn="";
		try
		{
			AndroidCommunication aComm = new AndroidCommunication(mContext);
			
			aComm.mStrUrl = servicePointGms;
			aComm.mStrSoapAction = "https://gms.service.example";
			aComm.nTimeout = nTimeout;

			strReturn = aComm.executeCommand(strObject, strCommandName, parameters);

			if(strReturn != null && strReturn.length() != 0)
			{
				XPath xpath =  XPathFactory.newInstance().newXPath();
				StringReader stringReader = new StringReader(strReturn);
				InputSource inputSource = new InputSource(stringReader);
				Node root = (Node)xpath.evaluate("/", inputSource, XPathConstants.NODE);

				String result = ((Node)xpath.evaluate("//gms/result", root, XPathConstants.NODE)).getTextContent();
				String message = ((Node)xpath.evaluate("//gms/message", root, XPathConstants.NODE)).getTextContent();
				if(result.compareToIgnoreCase("false") == 0)
				{
					iResult = -1;
					if(message != null && message.length() > 0)
					{
						error = message;
					}
					else
					{
						error = "Error while updating telnobex account please try again.";
					}

				}
			}
			else
			{
				error = aComm.getError();
				iResult = -1;
			}
		}
		catch(Exception e)
		{
			LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
			error = e.getMessage();
			iResult =-1;
		}
		
		return iResult;
		
	}
	
	/*
	 * This method loads the identities on the basis of server response
	 */
	
	public	int loadSecuredIdentities(String strEmailAddress, String strPassword)
	{
		LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Loading secured identities");
		int iResult=0;
		error="";
		try
		{
			loadIdentitiesFromFile();
			
			String strSecKey = "SERVICE_KEY_PLACEHOLDER";
			byte[] btSecPWD = AESEncrypt(strPassword.getBytes(Charset.forName("UTF-8")), strSecKey);
			
			String strSecPWD = Base64.encodeToString(btSecPWD, Base64.DEFAULT);
			
			String strReturn;
			String strParams="";
			String strObjectName;
			strParams="<parameters><userid>"+strEmailAddress+"</userid></parameters>";
			
			String strCommand = "DO_NOT_AUTHENTICATE_AND_GET_DETAILS";
			strObjectName="ios_CLIENT";
			AndroidCommunication aComm = new AndroidCommunication(mContext);

			aComm.mStrUrl=servicePoint;
			strReturn=aComm.executeCommand(strObjectName, strCommand, strParams);
			LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Call for Do not authenticate the user is successful");
			
			String strFinalResult = "";
			if(strReturn.length()>0)
			{
				LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Successfully loaded identities from DoNotAuthenticate");
				
				String strReturnFromDoNotAuthenticate = getActualResponseFromDoNotAuthenticateService(strReturn);
				
				// error here comes only from getActualResponseFromDoNotAuthenticateService, which
				// clears it on entry. Any other failure text skips the fallback and, through the
				// else branch, ends the login with -1.
				if(error.contains("NEED_AUTHENTICATION") || error.contains("Command not recognised."))
				{
					LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": DoNotAuthenticate was unsuccessful. So, Authenticate user and get details");
					
					String strParamsNew="";
					strParamsNew="<parameters><userid>"+strEmailAddress+"</userid><password>"+strSecPWD+"</password></parameters>";

					String strCommandNew = "AUTHENTICATE_AND_GET_DETAILS";
					String strObjectNameNew = "ios_CLIENT";
					aComm = new AndroidCommunication(mContext);

					aComm.mStrUrl=servicePoint;
					String strReturnFromAuthenticate = aComm.executeCommand(strObjectNameNew, strCommandNew, strParamsNew);
					
					if(strReturnFromAuthenticate.length() > 0)
					{
						strReturnFromAuthenticate = getActualResponseFromService(strReturnFromAuthenticate);
					
						// When unwrapping fails, strFinalResult takes the error text. That string
						// is not empty, but the non-empty error makes bResult false below, so the
						// method still returns -1.
						strFinalResult = strReturnFromAuthenticate == null ? error : strReturnFromAuthenticate;
					}
				}
				else
				{
					if(error.length() > 0)
					{
						strFinalResult = error;
					}
					else
					{
						strFinalResult = strReturnFromDoNotAuthenticate;
					}
					
				}
			}
			
			// strFinalResult is empty when the first reply was empty or when the fallback reply
			// was empty. In both cases error is replaced with the transport error of the
			// AndroidCommunication used last.
			if(strFinalResult.length() > 0)
			{
				Boolean bResult = error.length() > 0 ? false : true;
				if(bResult ==true){
					
					if(parseIdentity(strFinalResult,strEmailAddress,strPassword)==false)
					{
						iResult=-1;
					}
				}
				else//Result is false
				{
					iResult=-1;
				}//end else Result is false
			}
			else
			{
				iResult=-1;
				error=aComm.getError();
			}
			
			
			
		}
		catch(Exception e)
		{
			LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
			error=e.getMessage();
			iResult=-1;
		}
		
		return iResult;
	}
	
	/*
	 * This method calls the server individually for the given user id and returns its authentication mode
	 */

	public	int authenticateIDIndividually(String strEmailAddress, String strPassword)
	{
		LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Loading secured identities");
		int iResult = 0;
		error="";
		try
		{
			loadIdentitiesFromFile();
			
			String strSecKey = "SERVICE_KEY_PLACEHOLDER";
			byte[] btSecPWD = AESEncrypt(strPassword.getBytes(Charset.forName("UTF-8")), strSecKey);
			
			String strSecPWD = Base64.encodeToString(btSecPWD, Base64.DEFAULT);
			
			String strReturn;
			String strParams="";
			String strObjectName;
			String strCommand="";
			strParams="<parameters><userid>"+strEmailAddress+"</userid></parameters>";
			
			strCommand="DO_NOT_AUTHENTICATE_AND_GET_DETAILS";
			strObjectName="ios_CLIENT";
			AndroidCommunication aComm = new AndroidCommunication(mContext);
			// getServicePoint clears error and makes its own GET_SERVICE_POINT round trip before
			// the details call.
			servicePoint = getServicePoint(strEmailAddress);
			GXK gxk = new GXK(mContext);
			gxk.setServicePoint(servicePoint);
			aComm.mStrUrl = gxk.getServicePoint();
			strReturn=aComm.executeCommand(strObjectName, strCommand, strParams);
			LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Call for Do not authenticate the user is successful");
			
			String strFinalResult = "";
			if(strReturn.length()>0)
			{
				LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Successfully loaded identities from DoNotAuthenticate");
				
				String strReturnFromDoNotAuthenticate = getActualResponseFromDoNotAuthenticateService(strReturn);
				
				if(error.contains("NEED_AUTHENTICATION") || error.contains("Command not recognised."))
				{
					LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": DoNotAuthenticate was unsuccessful. So, Authenticate user and get details");
					
					String strParamsNew="";
					strParamsNew="<parameters><userid>"+strEmailAddress+"</userid><password>"+strSecPWD+"</password></parameters>";

					String strCommandNew = "AUTHENTICATE_AND_GET_DETAILS";
					String strObjectNameNew = "ios_CLIENT";
					aComm = new AndroidCommunication(mContext);

					// A second getServicePoint call clears error again, so the NEED_AUTHENTICATION
					// text is gone before the fallback reply is checked.
					aComm.mStrUrl = getServicePoint(strEmailAddress);
					String strReturnFromAuthenticate = aComm.executeCommand(strObjectNameNew, strCommandNew, strParamsNew);
					
					if(strReturnFromAuthenticate.length() > 0)
					{
						strReturnFromAuthenticate = getActualResponseFromService(strReturnFromAuthenticate);
					
						strFinalResult = strReturnFromAuthenticate == null ? error : strReturnFromAuthenticate;
					}
				}
				else
				{
					if(error.length() > 0)
					{
						strFinalResult = error;
					}
					else
					{
						strFinalResult = strReturnFromDoNotAuthenticate;
					}
					
				}
			}
			
			if(strFinalResult.length() > 0)
			{
				Boolean bResult = error.length() > 0 ? false : true;
				if(bResult == true)
				{
					bResult = parseIdentity(strFinalResult, strEmailAddress, strPassword);
					ArrayList<KIdentity> activeIdentities= getIdentities();
					// Only identities kept by getIdentities (active and not revoked) are checked.
					// There is no break, so the last match sets iResult, and a false parse result
					// then overrides it with -2.
					for(KIdentity identity : activeIdentities){
						if(identity.getEmailId().equalsIgnoreCase(strEmailAddress) || identity.getUsername().equalsIgnoreCase(strEmailAddress))
							iResult = identity.m_AuthMode;
					}
					if(bResult ==false)
					{
						iResult = -2;
					}
				}
				else//Result is false
				{
					iResult=-2;
				}//end else Result is false
			}
			else
			{
				iResult=-2;
				error=aComm.getError();
			}
			
			
			
		}
		catch(Exception e)
		{
			LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
			error=e.getMessage();
			iResult=-2;
		}
		
		return iResult;
	}
	
	/**
	 * Builds a new list of the identities whose emailId is not null, does not contain ".revoked.",
	 * and whose status equals "Active" ignoring case. The list holds the same KIdentity instances
	 * as identities, so changes made through it reach the stored entries.
	 */
	public ArrayList<KIdentity> getIdentities()
	{
		ArrayList<KIdentity> identityTemp = new ArrayList<KIdentity>();
		for(KIdentity identity : identities){
			if (identity.getEmailId() != null && !identity.getEmailId().contains(".revoked.") && identity.getStatus().equalsIgnoreCase("Active"))
				identityTemp.add(identity);
		}
		return identityTemp;
	}
	
	/**
	 * Sends GET_STANDARD_EMAIL_TEMPLATES and returns the text of the first data element. An empty
	 * reply returns that empty string. If parsing fails, error is set and the unparsed reply is
	 * returned.
	 */
	public String fnGetCustomEncryptionEmail()
	{
		String strReturn="";
		error="";
		try
		{
			String strParameters="<parameters></parameters>";
			String strCommand="GET_STANDARD_EMAIL_TEMPLATES";
			String strObjectName="ios_CLIENT";
			AndroidCommunication aComm = new AndroidCommunication(mContext);
			aComm.mStrUrl = servicePoint;
			strReturn=aComm.executeCommand(strObjectName, strCommand, strParameters);
			if(strReturn.length() > 0)
			{
				XPath xpath =  XPathFactory.newInstance().newXPath();
				StringReader stringReader = new StringReader(strReturn);
				InputSource inputSource = new InputSource(stringReader);
				Node root = (Node)xpath.evaluate("/", inputSource, XPathConstants.NODE);

				strReturn = ((Node)xpath.evaluate("//data", root, XPathConstants.NODE)).getTextContent();
			}
			
		}
		catch(Exception e)
		{
			LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
			error=e.getMessage();
			
		}
		return strReturn;		
	}
	
	/**
	 * Returns a six-slot array: bucket, login id, password, region, then an empty string, then
	 * error text. The logged-in password and the sharing address are each AES-encrypted under the
	 * fixed service key. A non-empty message in the outer reply goes into slot 5 and the other
	 * slots become empty strings. Otherwise the reply is unwrapped by getActualResponseFromService
	 * and the four values are read from it. On an empty reply or an exception every slot stays
	 * null.
	 */
	public String[] fnGetAwsSettingsOfIdentity(String strLoggedInIdentity, String strLoggedInIdentityPassword, String strSharedByIdentity)
	{
		LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Getting AWS settings for identity- " + strLoggedInIdentity);
		String[] objListofAwsDetails = new String[6];
		error="";
		try
		{
			AndroidCommunication aComm = new AndroidCommunication(mContext);
			aComm.mStrUrl = servicePoint;
			
			String strPwdKey = "SERVICE_KEY_PLACEHOLDER";
			byte[] btLoggedInIdentityPassword = AESEncrypt(strLoggedInIdentityPassword.getBytes(Charset.forName("UTF-8")), strPwdKey);
			String strEncryptedLoggedInIdentityPassword = Base64.encodeToString(btLoggedInIdentityPassword, Base64.DEFAULT);
			
			byte[] btSharedByIdentity = AESEncrypt(strSharedByIdentity.replace("\r", "").getBytes(Charset.forName("UTF-8")), strPwdKey);
			String strEncryptedSharedByIdentity = Base64.encodeToString(btSharedByIdentity, Base64.DEFAULT);
			
			String strObjectName="CLIENT";
			String strCommand="AUTHENTICATE_USER_ACCOUNT_AND_GET_AWS_DETAILS";
			String strParameters="<parameters><userid>"+ strLoggedInIdentity.replace(",\r", "") + "</userid>"
																									+ "<password>"+strEncryptedLoggedInIdentityPassword+"</password>"
																									+ "<email>" + strEncryptedSharedByIdentity + "</email>"
																									+ "</parameters>";
			String strReturn=aComm.executeCommand(strObjectName, strCommand, strParameters);
			if(strReturn.length()>0)
			{
				XPath xpath =  XPathFactory.newInstance().newXPath();
				StringReader stringReader = new StringReader(strReturn);
				InputSource inputSource = new InputSource(stringReader);
				Node root = (Node)xpath.evaluate("/", inputSource, XPathConstants.NODE);

				String strGWPError = ((Node)xpath.evaluate("//message", root, XPathConstants.NODE)).getTextContent();
				
				if(strGWPError.isEmpty() == false)
				{
					objListofAwsDetails[0] = "";
					objListofAwsDetails[1] = "";
					objListofAwsDetails[2] = "";
					objListofAwsDetails[3] = "";
					objListofAwsDetails[4] = "";	
					objListofAwsDetails[5] = strGWPError;
				}
				else
				{
					strReturn = getActualResponseFromService(strReturn);

					xpath =  XPathFactory.newInstance().newXPath();
					StringReader stringReader1 = new StringReader(strReturn);
					InputSource inputSource1 = new InputSource(stringReader1);

					Node nodeRoot =  (Node)xpath.evaluate("/", inputSource1, XPathConstants.NODE) ;

					String strBucketName =  ((Node)xpath.evaluate("//bucket", nodeRoot, XPathConstants.NODE)).getTextContent();
					String strARegion =  ((Node)xpath.evaluate("//region", nodeRoot, XPathConstants.NODE)).getTextContent();
					String strAWSLoginId =  ((Node)xpath.evaluate("//awslid", nodeRoot, XPathConstants.NODE)).getTextContent();
					String strAWSPassword =  ((Node)xpath.evaluate("//awsp", nodeRoot, XPathConstants.NODE)).getTextContent();

					objListofAwsDetails[0] = strBucketName;
					objListofAwsDetails[1] = strAWSLoginId;
					objListofAwsDetails[2] = strAWSPassword;
					objListofAwsDetails[3] = strARegion;
					objListofAwsDetails[4] = "";
					objListofAwsDetails[5] = "";
				}											
				
			}
		}
		catch(Exception e)
		{
			LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
			error = e.getMessage();
		}
		return objListofAwsDetails;
	}
	
	/**
	 * Sends GETT and returns the text of the reply's first data element as it is, without parsing
	 * it as a time. On failure it returns whatever strReturn held, with error set.
	 */
	public String fnGetServerTime()
	{
		String strReturn="";
		error="";
		LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Getting server time");
		try
		{
			String strParameters="<parameters></parameters>";
			String strCommand="GETT";
			String strObjectName="CLIENT";
			AndroidCommunication aComm = new AndroidCommunication(mContext);
			aComm.mStrUrl = servicePoint;
			strReturn=aComm.executeCommand(strObjectName, strCommand, strParameters);
			if(strReturn.length() > 0)
			{
				XPath xpath =  XPathFactory.newInstance().newXPath();
				StringReader stringReader = new StringReader(strReturn);
				InputSource inputSource = new InputSource(stringReader);
				Node root = (Node)xpath.evaluate("/", inputSource, XPathConstants.NODE);

				strReturn = ((Node)xpath.evaluate("//data", root, XPathConstants.NODE)).getTextContent();
			}
			
		}
		catch(Exception e)
		{
			LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
			error=e.getMessage();
			
		}
		return strReturn;		
	}
	
	
	/**
	 * Asks the given service point for the revoke status of the gxk value for an address, both
	 * AES-encrypted under the fixed service key. Returns the localized revoke message only when
	 * data parses to 2 or 4. Every other status, an empty data element or any failure returns an
	 * empty string. A non-numeric data value throws in parseInt and is caught, setting error.
	 */
	public String fnGetRevocable(String gxk,String strEmailId,Context context,String strServicepoint)
	{
		String strError ="";
		error="";
		try {
			LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": checking if Email is revocable");
			byte[] btEncryptedGxk = AESEncrypt(gxk.getBytes(Charset.forName("UTF-8")), "SERVICE_KEY_PLACEHOLDER");
			String strEncryptedGxk = Base64.encodeToString(btEncryptedGxk, Base64.DEFAULT);
			byte[] btEncryptedEmail = AESEncrypt(strEmailId.getBytes(Charset.forName("UTF-8")), "SERVICE_KEY_PLACEHOLDER");
			String strEncryptedEmail = Base64.encodeToString(btEncryptedEmail, Base64.DEFAULT);
			
			String strXMLParameters = "<parameters>";
			strXMLParameters += "<g>" +strEncryptedGxk+ "</g>";
			strXMLParameters += "<e>" +strEncryptedEmail+ "</e>";
			strXMLParameters += "</parameters>";

			String strCommand="REVOKE_GET_STATUS";
			String strObjectName="ios_GSS";
			
			AndroidCommunication aComm = new AndroidCommunication(context);
			aComm.mStrUrl = strServicepoint;			
			String strReturn = aComm.executeCommand(strObjectName, strCommand, strXMLParameters);
			if(strReturn.length() > 0)
			{

				XPath xpath =  XPathFactory.newInstance().newXPath();
				StringReader stringReader = new StringReader(strReturn);
				InputSource inputSource = new InputSource(stringReader);
				Node root = (Node)xpath.evaluate("/", inputSource, XPathConstants.NODE);

				String strData = ((Node)xpath.evaluate("//data", root, XPathConstants.NODE)).getTextContent();
				String strErrorMessage = ((Node)xpath.evaluate("//message", root, XPathConstants.NODE)).getTextContent();
				
				if(strData.length() > 0)
				{
					
					int nStatus = Integer.parseInt(strData);
					if(nStatus ==RevokeStatus.FILE_EXISTS_IN_GWA_AND_IS_REVOKED.getValue() || nStatus ==RevokeStatus.FILE_EXISTS_IN_GEOFENCE_AND_IS_REVOKED.getValue())
					{
						strError = context.getString(R.string.error_revoke_mail);						
					}
				}
				
			}
		} // try completes
		catch (Exception e) {
			LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
			error = e.getMessage();
		}// catch completes
		return strError;
	}
	
	
	
	
	
	
	/**
	 * Sends REGISTER_ME. The inner gwp/parameters block holds the address and the device language,
	 * for example "en-US", or "en-" when the locale has no country. It is AES-encrypted under the
	 * fixed service key and placed as Base64 text inside the outer parameters element. Returns the
	 * localized success string when data is exactly "0", and otherwise the reply's message. An
	 * empty reply or an exception returns an empty string, the exception also setting error.
	 */
	public String fnRegisterUser(String strEmailID, Context context)
	{
		
		LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Registering new user");
		String strMessage = "";
		error="";
		try
		{
			String strLanguage = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
			String strInnerParameters = "<gwp>"
					+ "<parameters>"
					+ "<identity_email>" + strEmailID + "</identity_email>"
					+ "<language>" + strLanguage + "</language>"
					+ "</parameters>"
					+ "</gwp>";

			byte[] btEncryptedInnerParameter = AESEncrypt(strInnerParameters.getBytes(Charset.forName("UTF-8")), "SERVICE_KEY_PLACEHOLDER");
			String strEncryptedInnerParameter = Base64.encodeToString(btEncryptedInnerParameter, Base64.DEFAULT);

			String strOuterParameters = "<parameters>"
					+ strEncryptedInnerParameter
					+ "</parameters>";

			String strCommand = "REGISTER_ME";
			String strObjectName = "CLIENT";
			AndroidCommunication aComm = new AndroidCommunication(mContext);

			aComm.mStrUrl = servicePoint;
			String strReturn = aComm.executeCommand(strObjectName, strCommand , strOuterParameters);

			if (strReturn.length() >0)
			{

				XPath xpath =  XPathFactory.newInstance().newXPath();
				StringReader stringReader = new StringReader(strReturn);
				InputSource inputSource = new InputSource(stringReader);
				Node root = (Node)xpath.evaluate("/", inputSource, XPathConstants.NODE);

				String strData = ((Node)xpath.evaluate("//data", root, XPathConstants.NODE)).getTextContent();

				if(strData.equals("0"))
				{
					LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Successfully registered new user");
					strMessage= context.getString(R.string.success);

				}
				else
				{
					strMessage = ((Node)xpath.evaluate("//message", root, XPathConstants.NODE)).getTextContent();
					LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Error- " + strMessage);
				}
			}		
		}

		catch(Exception e)

		{
			LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
			error=e.getMessage();
			strMessage="";
		}

		return strMessage;
	}
	

	
	/**
	 * Registers a device key pair with the server at strURL. The address and the device public key
	 * are each RSA-encrypted under the server's public key and wrapped in CDATA. On a true result,
	 * the data element is decrypted with the device private key and passed to parseSOTIdentity,
	 * which stores the identity, and an empty string is returned. Otherwise it returns the server
	 * message or the transport error, which also goes into error. A failure inside
	 * parseSOTIdentity also returns an empty string, so callers must check error.
	 */
	public String fnProvisionDevice(String strEmailID, String strServerPublicKey, String strDevicePublicKey, String strDevicePrivateKey, String strURL)
	{
		
		LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Registering new user");
		String strMessage = "";
		error="";
		String strReturn="";
		try
		{
			String emailIdE =RSAEncrypt(strServerPublicKey, strEmailID);
			// Public key XML longer than 245 bytes comes out of RSAEncrypt as several RSA blocks
			// joined together.
			String strDevicePublicKeyEncrypted=RSAEncrypt(strServerPublicKey, strDevicePublicKey);
			String strParams="<parameters>";			
			strParams=strParams+"<lid><![CDATA["+ emailIdE +"]]></lid>";
			strParams=strParams+"<cpk><![CDATA["+ strDevicePublicKeyEncrypted +"]]></cpk></parameters>";
			String strCommand="PROVISION";
			String strObjectName="SOT_CLIENT";
			AndroidCommunication aComm = new AndroidCommunication(mContext);
			aComm.mStrUrl = strURL;
			strReturn=aComm.executeCommand(strObjectName, strCommand, strParams);
			if(strReturn.length() > 0)
			{
				XPath xpath =  XPathFactory.newInstance().newXPath();
				StringReader stringReader = new StringReader(strReturn);
				InputSource inputSource = new InputSource(stringReader);
				Node root = (Node)xpath.evaluate("/", inputSource, XPathConstants.NODE);

				String result = ((Node)xpath.evaluate("//result", root, XPathConstants.NODE)).getTextContent();
				String message = ((Node)xpath.evaluate("//message", root, XPathConstants.NODE)).getTextContent();

				String strIDEnc = ((Node)xpath.evaluate("//data", root, XPathConstants.NODE)).getTextContent();

				Boolean bResult = Boolean.valueOf(Boolean.parseBoolean(result.toLowerCase().trim()));
				if(bResult)
				{
					
					String strIdentity =RSADecrypt(strDevicePrivateKey, strIDEnc);
					parseSOTIdentity(strIdentity,strEmailID,strURL);
					
					
				}else{
					error=message;
					strMessage=error;
				}


			}
			else
			{
				error=aComm.getError();
				strMessage=error;
			}
			

		}

		catch(Exception e)

		{
			LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
			error=e.getMessage();
			strMessage="";
		}

		return strMessage;
	}
	

	/**
	 * Same request and handling as fnProvisionDevice, but with the GET_KEYS command. On success
	 * the decrypted identity again goes through parseSOTIdentity, replacing the stored entry for
	 * this address.
	 */
	public String fnRefreshKeys(String strEmailID, String strServerPublicKey, String strDevicePublicKey, String strDevicePrivateKey, String strURL)
	{
		
		LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Refreshing keys");
		String strMessage = "";
		error="";
		String strReturn="";
		try
		{
			String emailIdE =RSAEncrypt(strServerPublicKey, strEmailID);
			String strDevicePublicKeyEncrypted=RSAEncrypt(strServerPublicKey, strDevicePublicKey);
			String strParams="<parameters>";
		
			strParams=strParams+"<lid><![CDATA["+ emailIdE +"]]></lid>";
			strParams=strParams+"<cpk><![CDATA["+ strDevicePublicKeyEncrypted +"]]></cpk></parameters>";
			String strCommand="GET_KEYS";
			String strObjectName="SOT_CLIENT";
			AndroidCommunication aComm = new AndroidCommunication(mContext);
			aComm.mStrUrl = strURL;

			strReturn=aComm.executeCommand(strObjectName, strCommand, strParams);
			if(strReturn.length() > 0)
			{
				XPath xpath =  XPathFactory.newInstance().newXPath();
				StringReader stringReader = new StringReader(strReturn);
				InputSource inputSource = new InputSource(stringReader);
				Node root = (Node)xpath.evaluate("/", inputSource, XPathConstants.NODE);

				String result = ((Node)xpath.evaluate("//result", root, XPathConstants.NODE)).getTextContent();
				String message = ((Node)xpath.evaluate("//message", root, XPathConstants.NODE)).getTextContent();
				
				String strIDEnc = ((Node)xpath.evaluate("//data", root, XPathConstants.NODE)).getTextContent();
				
				if(Boolean.parseBoolean(result.toLowerCase().trim())==true)
				{
					
					String strIdentity =RSADecrypt(strDevicePrivateKey, strIDEnc);
					parseSOTIdentity(strIdentity,strEmailID,strURL);
					strMessage="";
					  
					
				}else
					{
					error=message;
					strMessage=error;
					}


			}
			else
			{
				error=aComm.getError();
				strMessage=error;
			}
			

		}

		catch(Exception e)

		{
			LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
			error=e.getMessage();
			strMessage="";
		}

		return strMessage;
	}
	
	/*
	 * Method used to upload GXK to GSS Service through UPLOAD_GSS_FILE
	 */
	
	public String fnUploadGXKToLocalStorage(String strPath, String strEmail, Context context, String strRefValue)
	{		
		LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Uploading GSS file to local storage");
		String strReturn = "";
		try
		{
			long lFileSize;
			long lSizeRead = 0;

			File objGXKFile = new File(strPath);
			lFileSize =objGXKFile.length();
			String strFileName = objGXKFile.getName();

			FileInputStream fin = new FileInputStream(objGXKFile);
			//We will upload data in 512 kb chunks
			byte[] gxkFileContent ;
			gxkFileContent = new byte[512*1024];
			int bytesRead; 



			boolean bIsError= false;

			// Example: a 1,258,291-byte file is sent as pieces of 524,288, 524,288 and 209,715
			// bytes, and only the third brings lSizeRead up to lFileSize and carries
			// <lp>True</lp>.
			while( (bytesRead =fin.read(gxkFileContent, 0, gxkFileContent.length)) >0)
			{				
				lSizeRead=lSizeRead+bytesRead;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				GZIPOutputStream gzipStream = new GZIPOutputStream(baos);
				gzipStream.write(gxkFileContent, 0, bytesRead);
				gzipStream.close();

				String strCompressedFile = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);

				String strObjectName = "GSS";
				String strCommand = "UPLOAD_GSS_FILE";
				String strXMLParameters = "<parameters>";
				
				String strPathToUploadTo = "/" + strEmail + "/" + strFileName;
				byte[] btEncryptedFileToUploadTo = AESEncrypt(strPathToUploadTo.getBytes(Charset.forName("UTF-8")), "SERVICE_KEY_PLACEHOLDER");
				String strEncryptedFileToUploadTo = Base64.encodeToString(btEncryptedFileToUploadTo, Base64.DEFAULT);
				strXMLParameters += "<fn>" + strEncryptedFileToUploadTo + "</fn>";

				byte[] btBytesRead = AESEncrypt((String.valueOf(bytesRead)).getBytes(Charset.forName("UTF-8")), "SERVICE_KEY_PLACEHOLDER");
				String strEncryptedBytesRead = Base64.encodeToString(btBytesRead, Base64.DEFAULT);
				
				strXMLParameters += "<ds>" + strEncryptedBytesRead + "</ds>";
				strXMLParameters += "<d>" + strCompressedFile + "</d>";
				if(lSizeRead == lFileSize)
				{
					strXMLParameters += "<lp>True</lp>";
				}
				else
				{
					strXMLParameters += "<lp>False</lp>";
				}
				
				byte[] btMode = AESEncrypt("0".getBytes(Charset.forName("UTF-8")), "SERVICE_KEY_PLACEHOLDER");
				String strEncryptedMode = Base64.encodeToString(btMode, Base64.DEFAULT);
				
				strXMLParameters += "<m>" + strEncryptedMode + "</m>";
				strXMLParameters += "<ref>" + strRefValue + "</ref>";
				strXMLParameters += "</parameters>";

				AndroidCommunication aComm = new AndroidCommunication(mContext);
				// fnLoadEndPoints clears error and may change servicePoint, and
				// fnGetResultGorUploadGSSFilesLocally clears error again, so error reflects only
				// the latest piece.
				fnLoadEndPoints(strEmail);
				aComm.mStrUrl = servicePoint;
				String strResult;

				strReturn =  strResult = fnGetResultGorUploadGSSFilesLocally(aComm.executeCommand(strObjectName, strCommand, strXMLParameters));

				if(strResult.equals("success") == false)
				{	
					LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Error in uploading GSS file to local storage. So we save it in our app");
					//means there has been some error in uploading. No need to continue more. save in our memory
					bIsError = true;
					break;
				}
			}
			fin.close();


			if(bIsError == true)
			{	
				try
				{
					// Context.getDir creates the folder if needed inside the app's internal
					// storage, under a name the platform prefixes with "app_".
					File mydir = context.getDir("Appliance",Context.MODE_PRIVATE); //Creating an internal dir;
					File fileWithinMyDir = new File(mydir, strEmail);
					fileWithinMyDir.mkdir();
					File fileGSS = new File(fileWithinMyDir, objGXKFile.getName());
					FileInputStream finCopy = new FileInputStream(objGXKFile);
					FileOutputStream foutCopy = new FileOutputStream(fileGSS);
					// Reuses the upload buffer to copy the original file unchanged, not the
					// compressed pieces.
					while ((bytesRead = finCopy.read(gxkFileContent)) > 0)
						foutCopy.write(gxkFileContent, 0, bytesRead);
					finCopy.close();
					foutCopy.close();

					//Now we save the strRefValue next to the file.
					File fileRef = new File(fileWithinMyDir, "Gss_Ref.txt");
					fileRef.createNewFile();
					FileWriter fw = new FileWriter(fileRef.getPath());
					BufferedWriter bw = new BufferedWriter(fw);
					bw.write(strRefValue);
					bw.close();
				}
				catch(Exception e)
				{
					LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
				}//end catch
			}//end save in our memory if result from GSS is not successful
		}
		catch(Exception e)
		{
			LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
			strReturn = "";
		}
		return strReturn;	
	}
	
	/*
	 * Method used to get the GSS UPLOAD_GSS_FILE webservice call result
	 */
	public String fnGetResultGorUploadGSSFilesLocally(String strServerResponse)
	{	
		String strReturn = "";
		error="";
		try
		{
			XPath xpath =  XPathFactory.newInstance().newXPath();
			StringReader stringReader = new StringReader(strServerResponse);
			InputSource inputSource = new InputSource(stringReader);
			Node root = (Node)xpath.evaluate("/", inputSource, XPathConstants.NODE);

			String result = ((Node)xpath.evaluate("//result", root, XPathConstants.NODE)).getTextContent();

			String strMessage = ((Node)xpath.evaluate("//data", root, XPathConstants.NODE)).getTextContent();

			if(result.contentEquals("true"))
			{
				strReturn = "success";
			}
			else
			{
				strReturn = strMessage;
			}
		}
		catch(Exception e)
		{
			LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
			strReturn = null;
		}
		return strReturn;
	}	

	/*
	 * This method sends data to server on a particular end point and return int value of result
	 */
	
	public int sendSOTDataToServer(KIdentity identity, byte[] securedData, String strServerPublicKey, String strDevicePrivateKey, String strAppID)
	{
		int nResult=0;
		try
		{
			
			long l = securedData.length;
			String strBase64Data = Base64.encodeToString(securedData, Base64.DEFAULT);
			String strHeaderXML ="";
			String strSecuredHeader = "<header>"
										+ "<email>" + identity.emailId + "</email>"
										+ "<appid>" + strAppID + "</appid>"
										+ "<appurl>" + identity.strAppserverURL + "</appurl>"
										+ "<iv>" + identity.nKeyVersion + "</iv>"    
										+ "</header>";

			strSecuredHeader = RSAEncrypt(strServerPublicKey, strSecuredHeader);
			strHeaderXML = "<packet>"
								+ "<sh>" + strSecuredHeader + "</sh>"
								+ "<datapacket>";

			ByteArrayOutputStream btArr = new ByteArrayOutputStream();
			byte[] btHeader = strHeaderXML.getBytes("UTF-8"); 
			btArr.write(btHeader);
			btArr.write( strBase64Data.getBytes("UTF-8") );

			String strHeaderXMLClosing = "</datapacket>"
					+ "</packet>";
			byte[] btHeaderClose = strHeaderXMLClosing.getBytes("UTF-8");
			btArr.write(btHeaderClose);

			byte[] btCompleteData =btArr.toByteArray();
			String strBase64CodedData = Base64.encodeToString(btCompleteData,	Base64.DEFAULT);

			ByteArrayInputStream packetStream;
			packetStream = new ByteArrayInputStream(strBase64CodedData.getBytes("UTF-8"));

			long lPacketSize =strBase64CodedData.length();

			byte[] btChunkBuffer ;
			btChunkBuffer = new byte[512*1024];
			int bytesRead; 

			long lSizeRead = 0;
			// nextInt(Integer.MAX_VALUE) yields 0 to MAX_VALUE − 1, so adding 1 gives a value from
			// 1 to Integer.MAX_VALUE that is never 0.
			int nRandom = (new Random()).nextInt(Integer.MAX_VALUE) + 1;

			int nPacketNumber=0;

			while( (bytesRead =packetStream.read(btChunkBuffer, 0, btChunkBuffer.length)) > 0)
			{
				lSizeRead=lSizeRead+bytesRead;

				
				// The packet text is Base64 and therefore ASCII, so each byte decodes to one
				// character, and the <ds> value equals bytesRead.
				String strChunk = new String(btChunkBuffer, 0, bytesRead, "UTF-8");

				

				String strObjectName = "SOT_CLIENT";
				String strCommand = "SEND_DATA";
				String strXMLParameters = "<parameters>";
				String strPacketInfo = "<info>";
				strPacketInfo += "<lid>" + identity.emailId + "</lid>";
				strPacketInfo += "<fn>" + nRandom + "</fn>";

				// lPacketSize counts characters, which matches the byte count for ASCII. Example:
				// a 1,200,000-character packet ends with a 151,424-byte chunk, and only that chunk
				// is marked True.
				if (lSizeRead == lPacketSize)
				{
					strPacketInfo += "<lp>True</lp>";
				}
				else
				{
					strPacketInfo += "<lp>False</lp>";
				}
				strPacketInfo += "<ds>" + strChunk.length() + "</ds></info>";

				String strSecuredPacket = RSAEncrypt(strServerPublicKey, strPacketInfo);

				strXMLParameters += "<sp><![CDATA[" + strSecuredPacket + "]]></sp>";
				strXMLParameters += "<iv>" + Integer.toString(identity.nKeyVersion) + "</iv>";

				strXMLParameters += "<d><![CDATA[" + strChunk + "]]></d>";
				strXMLParameters += "</parameters>";

				
				AndroidCommunication aComm = new AndroidCommunication(mContext);

				// With store-and-forward the chunk goes to the identity's service point; otherwise
				// it goes straight to the app server URL taken from the provisioning data.
				aComm.mStrUrl=identity.servicePoint;
				if(identity.storeAndForward==false)
				{
					aComm.mStrUrl = identity.strAppserverURL;
				}

				String strReturn="";
				strReturn = aComm.executeCommand(strObjectName, strCommand, strXMLParameters);
				if (strReturn != null && strReturn.length() > 0)
				{
					XPath xpath =  XPathFactory.newInstance().newXPath();
					StringReader stringReader = new StringReader(strReturn);
					InputSource inputSource = new InputSource(stringReader);
					Node root = (Node)xpath.evaluate("/", inputSource, XPathConstants.NODE);

					String result = ((Node)xpath.evaluate("//result", root, XPathConstants.NODE)).getTextContent();
					String message = ((Node)xpath.evaluate("//message", root, XPathConstants.NODE)).getTextContent();

					String strResultData = ((Node)xpath.evaluate("//data", root, XPathConstants.NODE)).getTextContent();

					boolean bResult = Boolean.parseBoolean(result.toLowerCase().trim());

					if (bResult)
					{
						nPacketNumber++;
					}
					else
					{
						error = message;
						// The data element of a rejection must be an integer. If it is not,
						// parseInt throws and the catch turns the result into -1.
						nResult = Integer.parseInt(strResultData);
						break;
					}
				}
				else //Could not get any response
				{
					
					LoggerTelnobex.fnLogProgress("Could not get valid response from server.");
					nResult=-1;
				}
				
				
			}
		}
		catch(Exception e)
		{
			LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
			error=e.getMessage();
			nResult=-1;
		}
		
		return nResult;
	}
	
	/*
	 * This method signs an attachment
	 */
	
	public String fnSign(String strPrivateKey, String strFilePath)
	{
		LoggerTelnobex.fnLogProgress(DEBUG_STRING + ":  In fnSign.");
		String strReturn;
		try{
			XPath xpath =  XPathFactory.newInstance().newXPath();
			String expression = "//Modulus" ;
			String expressionExp = "//D" ;
			InputSource inputSource = new InputSource(new StringReader(strPrivateKey)) ;
			InputSource inputSource1 = new InputSource(new StringReader(strPrivateKey)) ;

			Node nodeMod=(Node) xpath.evaluate(expression, inputSource, XPathConstants.NODE);
			Node nodeExp=(Node) xpath.evaluate(expressionExp, inputSource1, XPathConstants.NODE);
			byte[] expBytes=Base64.decode(nodeExp.getTextContent().trim(),Base64.DEFAULT);
			byte[] modBytes=Base64.decode(nodeMod.getTextContent().trim(),Base64.DEFAULT);
			BigInteger modulus = new BigInteger(1,modBytes);
			BigInteger exponent = new BigInteger(1,expBytes);
			KeyFactory factory = KeyFactory.getInstance("RSA");
			RSAPrivateKeySpec privateSpec = new RSAPrivateKeySpec(modulus,exponent);
			PrivateKey pvtKey = factory.generatePrivate(privateSpec);


			File fileData = new File(strFilePath);

			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(pvtKey);

			byte[] fileDataInBytes = readContentIntoByteArray(fileData);

			signature.update(fileDataInBytes);

			byte[] signatureBytes = signature.sign();

			strReturn = Base64.encodeToString(signatureBytes, Base64.DEFAULT);


		}catch(Exception e){
			LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
			strReturn = "";
		}
		return strReturn;				
	}
	
	/*
	 * This method verifies a signed attachment
	 */
	
	public boolean fnVerifySign(String strFilePath, String strSignature, String strPublicKey) 	
	{
		LoggerTelnobex.fnLogProgress(DEBUG_STRING + ":  In fnVerify. Public key is- " + strPublicKey + ". Signature is- " + strSignature);
		boolean bReturn;
		try{
			XPath xpath =  XPathFactory.newInstance().newXPath();
			String expression = "//Modulus" ;
			String expressionExp = "//Exponent" ;
			InputSource inputSource = new InputSource(new StringReader(strPublicKey)) ;
			InputSource inputSource1 = new InputSource(new StringReader(strPublicKey)) ;

			Node nodeMod=(Node) xpath.evaluate(expression, inputSource, XPathConstants.NODE);
			Node nodeExp=(Node) xpath.evaluate(expressionExp, inputSource1, XPathConstants.NODE);
			byte[] expBytes=Base64.decode(nodeExp.getTextContent().trim(),Base64.DEFAULT);
			byte[] modBytes=Base64.decode(nodeMod.getTextContent().trim(),Base64.DEFAULT);
			BigInteger modulus = new BigInteger(1,modBytes);
			BigInteger exponent = new BigInteger(1,expBytes);
			KeyFactory factory = KeyFactory.getInstance("RSA");

			RSAPublicKeySpec pubSpec = new RSAPublicKeySpec(modulus,exponent);
			PublicKey pubKey = factory.generatePublic(pubSpec);

			File fileData = new File(strFilePath); //file whose signature is verified


			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initVerify(pubKey);

			byte[] fileDataInBytes = readContentIntoByteArray(fileData);

			signature.update(fileDataInBytes);

			byte[] signByte = Base64.decode(strSignature, Base64.DEFAULT);

			bReturn = signature.verify(signByte);


		}catch(Exception e){
			LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
			bReturn = false;

		}
		return bReturn;				
	}
	
	/**
	 * Allocates an array of the file's length, fills it with one read call and also echoes every
	 * byte to standard output as a character. A missing file gives a zero-length array because
	 * File.length() returns 0. A failure is logged, and the array is returned as it stands.
	 */
	private static byte[] readContentIntoByteArray(File file) {
		FileInputStream fileInputStream = null;
		byte[] bFile = new byte[(int) file.length()];
		try {
			// convert file into array of bytes
			fileInputStream = new FileInputStream(file);
			fileInputStream.read(bFile);

			fileInputStream.close();

			for (int i = 0; i < bFile.length; i++) {
				System.out.print((char) bFile[i]);
			}

		} catch (Exception e) {
			LoggerTelnobex.fnLogException("KSecure: ", e);
		}
		return bFile;
	}
	
	/**
	 * Sends an audit record of eight tagged fields, with no enclosing element, to the AUDIT
	 * object's LOG command. The time is Date.toString() in the device time zone. The fields are
	 * AES-encrypted under the fixed service key and placed as Base64 text inside parameters.
	 * Returns getResult's verdict on the reply, or false on an empty reply or an exception.
	 */
	public boolean fnSendAuditInfo(String strSender, String owner, String action, String securedObject, String strRecipients, String details)
	{
		Date currentDateTime ;
        Calendar cal = Calendar.getInstance();
        currentDateTime=cal.getTime();
        String agent ="TelnobexAndroidDevice";
		
		boolean bResult = false;
		LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Sending email information to audit..");
		String sendingDetails = "";
		try
		{
			sendingDetails = sendingDetails + "<LOGGEDINUSER>" + strSender + "</LOGGEDINUSER>";
			sendingDetails = sendingDetails + "<OWNERIDENTITY>" + owner + "</OWNERIDENTITY>";
			sendingDetails = sendingDetails + "<AGENT>" + agent + "</AGENT>";
			sendingDetails = sendingDetails + "<ACTION>" + action + "</ACTION>";
			sendingDetails = sendingDetails + "<RECIPIENTS>" + strRecipients + "</RECIPIENTS>";
			sendingDetails = sendingDetails + "<SECUREDOBJECT>" + securedObject + "</SECUREDOBJECT>";
			sendingDetails = sendingDetails + "<DATETIME>" + currentDateTime + "</DATETIME>";
			sendingDetails = sendingDetails + "<DETAILS>" + details + "</DETAILS>";
			
			byte[] btEncryptedParameter = AESEncrypt(sendingDetails.getBytes(Charset.forName("UTF-8")), "SERVICE_KEY_PLACEHOLDER");
			String strEncryptedParameter = Base64.encodeToString(btEncryptedParameter, Base64.DEFAULT);
			
			String strOuterParameters = "<parameters>"
					+ strEncryptedParameter
					+ "</parameters>";
			
			String strCommand="LOG";
			String strObjectName="AUDIT";
			String strReturn="";
			
			AndroidCommunication aComm = new AndroidCommunication(mContext);

			aComm.mStrUrl=servicePoint;				
			strReturn=aComm.executeCommand(strObjectName, strCommand, strOuterParameters);
			
			if(strReturn.length()>0)
			{
				bResult = getResult(strReturn);
			}
			
		}
		catch(Exception e)
		{
			LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
			error=e.getMessage();			
		}

		return bResult;
	}
	
	/**
	 * Sends PAIR_DEVICE with the service, login id, secret, device name and device id. The Base64
	 * ciphertext is passed as the whole parameter string, with no surrounding parameters element.
	 * The reply is not examined, and only an exception sets error.
	 */
	public void fnSendTwoFactorInfo(String service, String userid, String secretKey, String deviceId, String deviceName)
	{
		String sendingDetails = "";
		try
		{
			sendingDetails = sendingDetails + "<parameters><service>" + service + "</service>";
			sendingDetails = sendingDetails + "<lid>" + userid + "</lid>";
			sendingDetails = sendingDetails + "<secret>" + secretKey + "</secret>";
			sendingDetails = sendingDetails + "<devicename>" + deviceName + "</devicename>";
			sendingDetails = sendingDetails + "<deviceid>" + deviceId + "</deviceid></parameters>";
			
			byte[] btEncryptedParameter = AESEncrypt(sendingDetails.getBytes(Charset.forName("UTF-8")), "SERVICE_KEY_PLACEHOLDER");
			String strEncryptedParameter = Base64.encodeToString(btEncryptedParameter, Base64.DEFAULT);
			
			String strCommand="PAIR_DEVICE";
			String strObjectName="CLIENT";
			String strReturn="";
			
			AndroidCommunication aComm = new AndroidCommunication(mContext);

			aComm.mStrUrl=servicePoint;				
			strReturn=aComm.executeCommand(strObjectName, strCommand, strEncryptedParameter);
			
			if(strReturn.length()>0)
			{
				strReturn.toLowerCase();
			}
			
		}
		catch(Exception e)
		{
			LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
			error=e.getMessage();			
		}
	}
	
	/**
	 * Checks credentials with double encryption. The username and password are each AES-encrypted
	 * under one fixed key and wrapped as l and p, and that XML is encrypted again under the
	 * service key. The request goes to the endpoint getServicePoint returns for strEmail, a call
	 * that also clears error. On a true result the gp value is decrypted and returned. Otherwise
	 * an empty string is returned, with error holding the server message or the exception text.
	 */
	public String fnADAuthentication(String strEmail, String strUsername, String strPassword)
	{
		String strReturn = "";
		String sendingDetails = "";
		try
		{
			byte[] btUserName = AESEncrypt(strUsername.getBytes(Charset.forName("UTF-8")), "AUTH_KEY_PLACEHOLDER");
			byte[] btPassword = AESEncrypt(strPassword.getBytes(Charset.forName("UTF-8")), "AUTH_KEY_PLACEHOLDER");

			String strEncryptUsername = Base64.encodeToString(btUserName, Base64.DEFAULT);
			String strEncryptPassword = Base64.encodeToString(btPassword, Base64.DEFAULT);

			sendingDetails = sendingDetails + "<parameters><l>" + strEncryptUsername + "</l>";
			sendingDetails = sendingDetails + "<p>" + strEncryptPassword + "</p></parameters>";

			byte[] btEncryptedParameter = AESEncrypt(sendingDetails.getBytes(Charset.forName("UTF-8")), "SERVICE_KEY_PLACEHOLDER");

			String strEncryptedParameter = Base64.encodeToString(btEncryptedParameter, Base64.DEFAULT);

			String strFinalXML = "<parameters>" + strEncryptedParameter + "</parameters>";

			String strCommand="AUTH";
			String strObjectName="ios_AD";			

			AndroidCommunication aComm = new AndroidCommunication(mContext);
			aComm.mStrUrl = getServicePoint(strEmail);

			String strResult = aComm.executeCommand(strObjectName, strCommand, strFinalXML);
			
			if(strResult.length() > 0)
			{
				XPath xpath =  XPathFactory.newInstance().newXPath();
				StringReader stringReader = new StringReader(strResult);
				InputSource inputSource = new InputSource(stringReader);
				Node root = (Node)xpath.evaluate("/", inputSource, XPathConstants.NODE);

				Node nodeResult = (Node)xpath.evaluate("//result", root, XPathConstants.NODE);
				String result = nodeResult.getTextContent();
				
				if(result.toLowerCase().equals("true"))
				{
					String strPassEn = ((Node)xpath.evaluate("//data/addata/gp", root, XPathConstants.NODE)).getTextContent();
					String strUserNameEn = ((Node)xpath.evaluate("//data/addata/email", root, XPathConstants.NODE)).getTextContent();
					
					byte[] bytepass=Base64.decode(strPassEn, Base64.DEFAULT); 

					// For a returned address e, decr_key is e followed by the Base64 text of
					// sha512(e). AESDecrypt then hashes this whole string again, upper- and
					// lower-cased, to get its key and IV. A null decryption makes new String
					// throw, and the catch returns an empty string.
					String hashkey = sha512(strUserNameEn);
					String decr_key = strUserNameEn + hashkey;

					byte[] decryptedpass = AESDecrypt(bytepass, decr_key);
					strReturn = new String(decryptedpass);
				}
				else
				{
					error = ((Node)xpath.evaluate("//message", root, XPathConstants.NODE)).getTextContent();
				}
			}
		}
		catch(Exception e)
		{
			LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
			error = e.getMessage();
		}
		return strReturn;
	}
	
	/**
	 * Same flow as fnADAuthentication: the same two encryption layers, the same endpoint lookup
	 * and the same data/addata reply path. Only the object name in the request differs.
	 */
	public String fnOKTAAuthentication(String strEmail, String strUsername, String strPassword)
	{
		String strReturn = "";
		String sendingDetails = "";
		try
		{
			byte[] btUserName = AESEncrypt(strUsername.getBytes(Charset.forName("UTF-8")), "AUTH_KEY_PLACEHOLDER");
			byte[] btPassword = AESEncrypt(strPassword.getBytes(Charset.forName("UTF-8")), "AUTH_KEY_PLACEHOLDER");

			String strEncryptUsername = Base64.encodeToString(btUserName, Base64.DEFAULT);
			String strEncryptPassword = Base64.encodeToString(btPassword, Base64.DEFAULT);

			sendingDetails = sendingDetails + "<parameters><l>" + strEncryptUsername + "</l>";
			sendingDetails = sendingDetails + "<p>" + strEncryptPassword + "</p></parameters>";

			byte[] btEncryptedParameter = AESEncrypt(sendingDetails.getBytes(Charset.forName("UTF-8")), "SERVICE_KEY_PLACEHOLDER");

			String strEncryptedParameter = Base64.encodeToString(btEncryptedParameter, Base64.DEFAULT);

			String strFinalXML = "<parameters>" + strEncryptedParameter + "</parameters>";

			String strCommand="AUTH";
			String strObjectName="ios_OKTA";			

			AndroidCommunication aComm = new AndroidCommunication(mContext);
			aComm.mStrUrl = getServicePoint(strEmail);

			String strResult = aComm.executeCommand(strObjectName, strCommand, strFinalXML);
			
			if(strResult.length() > 0)
			{
				XPath xpath =  XPathFactory.newInstance().newXPath();
				StringReader stringReader = new StringReader(strResult);
				InputSource inputSource = new InputSource(stringReader);
				Node root = (Node)xpath.evaluate("/", inputSource, XPathConstants.NODE);

				Node nodeResult = (Node)xpath.evaluate("//result", root, XPathConstants.NODE);
				String result = nodeResult.getTextContent();
				
				if(result.toLowerCase().equals("true"))
				{
					String strPassEn = ((Node)xpath.evaluate("//data/addata/gp", root, XPathConstants.NODE)).getTextContent();
					String strUserNameEn = ((Node)xpath.evaluate("//data/addata/email", root, XPathConstants.NODE)).getTextContent();
					
					byte[] bytepass=Base64.decode(strPassEn, Base64.DEFAULT); 

					String hashkey = sha512(strUserNameEn);
					String decr_key = strUserNameEn + hashkey;

					byte[] decryptedpass = AESDecrypt(bytepass, decr_key);
					strReturn = new String(decryptedpass);
				}
				else
				{
					error = ((Node)xpath.evaluate("//message", root, XPathConstants.NODE)).getTextContent();
				}
			}
		}
		catch(Exception e)
		{
			LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
			error = e.getMessage();
		}
		return strReturn;
	}
	
	/**
	 * Sends GET_SERVICE_POINT for a login id and leaves mStrUrl as AndroidCommunication sets it.
	 * On a non-empty reply it returns the servicePoint field as parseServicePoint leaves it, which
	 * is the old value when the reply reports failure or cannot be parsed. An empty reply or an
	 * exception returns an empty string with error set.
	 */
	public String getServicePoint(String strEmailId)
	{
		LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Loading endpoints for " + strEmailId);
		error = "";
		String strReturn = "";
		try {
			String strParams = "<parameters><loginid>" + strEmailId + "</loginid></parameters>";
			String strCommand = "GET_SERVICE_POINT";
			String strObjectName = "CLIENT";			

			AndroidCommunication aComm = new AndroidCommunication(mContext);
			strReturn = aComm.executeCommand(strObjectName, strCommand,	strParams);
			
			if (strReturn.length() > 0) {
				String strServicePoint = parseServicePoint(strReturn);
				if(strServicePoint != null)
				{
					strReturn = strServicePoint;
				}
				
			} else // Could not get any response
			{
				error = aComm.getError();
			}
		} catch (Exception e) {
			LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
			error = e.getMessage();
		} 
		return strReturn;
	}
	/**
	 * Walks every service_point element. Each sp child other than NOT_REGISTERED overwrites the
	 * servicePoint field, so with several entries the last real one wins, while NOT_REGISTERED
	 * leaves it unchanged. A false result leaves error empty. Returns servicePoint in every case.
	 */
	private String parseServicePoint(String strServerResult) {
		LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Loading server points");
		error = "";
		try {
			XPath xpath = XPathFactory.newInstance().newXPath();
			StringReader stringReader = new StringReader(strServerResult);
			InputSource inputSource = new InputSource(stringReader);
			Node root = (Node) xpath.evaluate("/", inputSource,XPathConstants.NODE);

			String result = ((Node) xpath.evaluate("//result", root,XPathConstants.NODE)).getTextContent();
			String message = ((Node) xpath.evaluate("//message", root,XPathConstants.NODE)).getTextContent();
			boolean bResult = Boolean.parseBoolean(result.toLowerCase().trim());
			if (bResult == true) 
			{
				String loadPoints = "//service_points/service_point";
				xpath.reset();
				NodeList nodeServiceAccessPoints = (NodeList) xpath.evaluate(loadPoints,root, XPathConstants.NODESET);
				if (nodeServiceAccessPoints != null)
				{
					for (int i = 0; i < nodeServiceAccessPoints.getLength(); i++)
					{
						NodeList lstChildren = nodeServiceAccessPoints.item(i).getChildNodes();
						if(lstChildren != null)
						{
							KIdentity identityLocal = new KIdentity();
							for (int j = 0; j < lstChildren.getLength(); j++) 
							{
								Node nodeChild = lstChildren.item(j);
								if (nodeChild.getNodeName().compareToIgnoreCase("sp") == 0) 
								{
									if(nodeChild.getTextContent().equalsIgnoreCase("NOT_REGISTERED") == true)
									{
										identityLocal.servicePoint = ServicePoint.getServicePoint();
									}
									else
									{
										identityLocal.servicePoint = nodeChild.getTextContent();
										servicePoint = nodeChild.getTextContent();
									}
								}
							}
						}

					}
				}
				else
				{
					error = message;
				}

			}//if(bResult == true)

		}
		catch (Exception e)
		{
			LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
			error=e.getLocalizedMessage();
		}
		return servicePoint;	
	}
	
	/**
	 * Applies a GET_SERVICE_POINT reply to the stored identities after reloading them from the
	 * data file. Each service_point gives a loginid, sp and gm_sp. NOT_REGISTERED falls back to
	 * the ServicePoint defaults, while real values also overwrite the shared servicePoint and
	 * servicePointGms. The file is rewritten in finally, even after a failure.
	 */
	private void setApplicationServicePoint(String serverResponse){
		
		LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Loading server points");
		error = "";
		try
		{
			loadIdentitiesFromFile();

			XPath xpath =  XPathFactory.newInstance().newXPath();
			StringReader stringReader = new StringReader(serverResponse);
			InputSource inputSource = new InputSource(stringReader);
			Node root = (Node)xpath.evaluate("/", inputSource, XPathConstants.NODE);

			String result = ((Node)xpath.evaluate("//result", root, XPathConstants.NODE)).getTextContent();
			String message = ((Node)xpath.evaluate("//message", root, XPathConstants.NODE)).getTextContent();
			boolean bResult = Boolean.parseBoolean(result.toLowerCase().trim());
			if(bResult)
			{
				String loadPoints="//service_points/service_point";
				xpath.reset();
				NodeList nodeServiceAccessPoints = (NodeList)xpath.evaluate(loadPoints, root, XPathConstants.NODESET);
				if(nodeServiceAccessPoints != null)
				{
					for(int i =0;i<nodeServiceAccessPoints.getLength();i++)
					{
						NodeList lstChildren = nodeServiceAccessPoints.item(i).getChildNodes();
						if(lstChildren != null)
						{
							KIdentity identityLocal = new KIdentity();
							for(int j = 0;j<lstChildren.getLength();j++)
							{
								Node nodeChild = lstChildren.item(j);
								
								if(nodeChild.getNodeName().compareToIgnoreCase("loginid") == 0)
								{
									identityLocal.emailId = nodeChild.getTextContent();
									identityLocal.username = nodeChild.getTextContent();
								}
								if(nodeChild.getNodeName().compareToIgnoreCase("sp") == 0)
								{
									if(nodeChild.getTextContent().equalsIgnoreCase("NOT_REGISTERED") == true) 
									{
										identityLocal.servicePoint=ServicePoint.getServicePoint();
									}
									else
									{
										identityLocal.servicePoint=nodeChild.getTextContent();
										servicePoint = nodeChild.getTextContent();
									}
								}
								if(nodeChild.getNodeName().compareToIgnoreCase("gm_sp") == 0)
								{
									if(nodeChild.getTextContent().equalsIgnoreCase("NOT_REGISTERED") == true) 
									{
										identityLocal.servicePointGms = ServicePoint.getGsmServicePoint();
									}
									else
									{
										identityLocal.servicePointGms = nodeChild.getTextContent();
										servicePointGms = nodeChild.getTextContent();
									}
								}
							}
							// Finds the username of the first stored identity matching the loginid
							// by username or email, then copies both endpoints to every identity
							// with that username. Example: a@x and b@y share username u, so a
							// reply for a@x updates both. With no match, strUserName stays empty
							// and only identities with an empty username receive the endpoints.
							String strUserName = "";
							for(KIdentity identity: identities){
								if(identity.getUsername().compareToIgnoreCase(identityLocal.getUsername()) == 0)
								{
									strUserName = identity.getUsername();
									break;
								}
								if(identity.getEmailId().compareToIgnoreCase(identityLocal.getEmailId()) == 0)
								{
									strUserName = identity.getUsername();
									break;
								}
							}
							for(KIdentity identity: identities){
								if(identity.getUsername().compareToIgnoreCase(strUserName) == 0)
								{
									identity.servicePoint = identityLocal.servicePoint;
									identity.servicePointGms = identityLocal.servicePointGms;
								}
							}
						}

					}
				}
				else
				{
					error = message;
				}

			}//if(bResult == true)
			else
			{
				error = message;
			}

		}//try
		catch(Exception e)
		{
			LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
			error=e.getLocalizedMessage();
		}
		finally
		{
			saveIdentities();
		}
	}
	
	/*
	 * This method loads the service points for the given login id
	 */
	
	public int fnLoadEndPoints(String strEmailId)
	{
		LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Loading endpoints for " + strEmailId);
		int nResult=-1;
		error="";
		try {
			String strParams = "<parameters><loginid>" + strEmailId + "</loginid></parameters>";
			String strCommand = "GET_SERVICE_POINT";
			String strObjectName = "CLIENT";			

			Boolean bResult;
			AndroidCommunication aComm = new AndroidCommunication(mContext);
			String strReturn = aComm.executeCommand(strObjectName, strCommand,	strParams);
			if (strReturn.length() > 0) {
				setApplicationServicePoint(strReturn);

				bResult = error.length() > 0 ? false : true;
				if (bResult == true) {
					nResult = 0;
				}
			} else // Could not get any response
			{
				error = aComm.getError();
			}
		} catch (Exception e) {
			LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
			error = e.getMessage();
		} 
		return nResult;
	}
	
	/**
	 * Sends the same encrypted lid/cpk request as fnProvisionDevice, but for GET_SERVICE_POINT at
	 * strSOTServerURL, with lid sent without CDATA. On a true result the data element is
	 * RSA-decrypted with the device private key and returned as the service point. Otherwise it
	 * returns an empty string with error set.
	 */
	public String fnLoadEndPointsSOT(String strEmailId, String strServerPublicKey, String strDevicePublicKey, String strSOTServerURL, String strDevicePrivateKey)
	{
		LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Loading endpoints for " + strEmailId);
		error = "";
		String strSP="";
		try {
			
			String emailIdE =RSAEncrypt(strServerPublicKey, strEmailId);
			String strDevicePublicKeyEncrypted=RSAEncrypt(strServerPublicKey, strDevicePublicKey);
			String strParams="<parameters>";
			
			strParams=strParams+"<lid>"+ emailIdE +"</lid>";
			strParams=strParams+"<cpk><![CDATA["+ strDevicePublicKeyEncrypted +"]]></cpk></parameters>";			
			String strCommand = "GET_SERVICE_POINT";
			String strObjectName = "SOT_CLIENT";

			AndroidCommunication aComm = new AndroidCommunication(mContext);
			aComm.mStrUrl=strSOTServerURL;
			String strReturn = aComm.executeCommand(strObjectName, strCommand,	strParams);
			
			if (strReturn.length() > 0) {
				
				XPath xpath =  XPathFactory.newInstance().newXPath();
				StringReader stringReader = new StringReader(strReturn);
				InputSource inputSource = new InputSource(stringReader);
				Node root = (Node)xpath.evaluate("/", inputSource, XPathConstants.NODE);

				String result = ((Node)xpath.evaluate("//result", root, XPathConstants.NODE)).getTextContent();
				String message = ((Node)xpath.evaluate("//message", root, XPathConstants.NODE)).getTextContent();
				
				String strSPEnc = ((Node)xpath.evaluate("//data", root, XPathConstants.NODE)).getTextContent();

				Boolean bResult = Boolean.valueOf(Boolean.parseBoolean(result.toLowerCase().trim()));
				if(bResult)
				{
					strSP=RSADecrypt(strDevicePrivateKey, strSPEnc);
					
				}else
				{
					error=message;
				}
			} else // Could not get any response
			{
				error = aComm.getError();
			}
		} catch (Exception e) {
			LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
			error = e.getMessage();
		} 
		return strSP;
	}
	
/**
 * Builds one KIdentity from decrypted provisioning XML. It reads the first v, s, saf, to, au,
 * encryption, decryptionkeybysymmiossensi and status elements found anywhere in the document and
 * skips the missing ones. v and to must be integers, or the whole parse fails. The address and
 * service point come from the arguments. identities is written to the data file in finally
 * whenever it is not empty.
 */
private Boolean parseSOTIdentity(String strIdentityXML, String strEmailAddress,String strServicePoint){
		
		KIdentity identity = null;
		Boolean bResult = true;
		try
		{
			XPath xpath =  XPathFactory.newInstance().newXPath();
			StringReader stringReader = new StringReader(strIdentityXML);
			InputSource inputSource = new InputSource(stringReader);
			Node root = (Node)xpath.evaluate("/", inputSource, XPathConstants.NODE);
			
			if(root !=null)
			{
				identity = new KIdentity();
				Node nodeVersion = (Node)xpath.evaluate("//v", root, XPathConstants.NODE);
				if(nodeVersion !=null)
				{
					identity.nKeyVersion = Integer.parseInt(nodeVersion.getTextContent());
				}
				
				Node nodeSeed = (Node)xpath.evaluate("//s", root, XPathConstants.NODE);
				if(nodeSeed != null)
				{
					identity.strSeed = nodeSeed.getTextContent();
				}
				
				Node nodeStoreAndForward = (Node)xpath.evaluate("//saf", root, XPathConstants.NODE);
				if(nodeStoreAndForward !=null)
				{
					identity.storeAndForward = Boolean.parseBoolean(nodeStoreAndForward.getTextContent());
				}
				
				Node nodeTimeout = (Node)xpath.evaluate("//to", root, XPathConstants.NODE);
				if(nodeTimeout != null)
				{
					identity.refreshTimeOut = Integer.parseInt(nodeTimeout.getTextContent());
				}
				
				Node nodeAppURL = (Node)xpath.evaluate("//au", root, XPathConstants.NODE);
				if(nodeAppURL != null)
				{
					identity.strAppserverURL = nodeAppURL.getTextContent();
				}
				
				Node nodePublicKey = (Node)xpath.evaluate("//encryption", root, XPathConstants.NODE);
				if(nodePublicKey != null)
				{
					identity.publicKey = nodePublicKey.getTextContent();
				}
				
				Node nodePrivateKey = (Node)xpath.evaluate("//decryptionkeybysymmiossensi", root, XPathConstants.NODE);
				if(nodePrivateKey !=null)
				{
					identity.m_strDecryptionKeyBySymmIosSensi = nodePrivateKey.getTextContent();
				}
				
				Node nodeStatus = (Node)xpath.evaluate("//status", root, XPathConstants.NODE);
				if(nodeStatus != null)
				{
					identity.status = nodeStatus.getTextContent();
				}
				identity.emailId = strEmailAddress;
				identity.servicePoint = strServicePoint;
				
				KIdentity existingIdentity = null;				
				// existingIdentity is reset to null after every non-match, so it stays set only
				// when the break fires. The list therefore drops at most one earlier entry with
				// this address before the new one is appended.
				for(int i=0; i < identities.size(); i++)
				{
					existingIdentity = identities.get(i);
					if (existingIdentity.emailId.equalsIgnoreCase(strEmailAddress))
						break;
					existingIdentity = null;
				}
				
				if(existingIdentity != null)
					identities.remove(existingIdentity);
				identities.add(identity);
			}
		}
		catch(Exception e){
			LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
			error=e.getMessage();
			bResult = false;
		}
		finally
		{
			if(identities!=null && identities.size()>0){
				saveIdentities();
			}			
		}
		
		return bResult;
	}
	
	/**
	 * Turns an account-details reply into KIdentity records. The username and password from the
	 * login element are shared by all entries, and each emaillist/email element becomes one
	 * identity. An entry is stored, replacing any with the same address, only if it has a key
	 * child; it takes the current servicePoint and servicePointGms. currentIdentity is set when
	 * the requested address matches. Returns false with error set on any exception, and the list
	 * is saved in finally either way.
	 */
	private Boolean parseIdentity(String strIdentityXML, String strEmailAddress,String strRawPass){
		LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Parsing identity from identity xml");
		KIdentity identity;
		Boolean bReturn=true;
		Log.i("Loaded identitys:", "Parsing identity xml");
		try
		{
			XPath xpath =  XPathFactory.newInstance().newXPath();
			String expression = "//login" ;
			StringReader stringReader = new StringReader(strIdentityXML);
			InputSource inputSource = new InputSource(stringReader);
			Node root = (Node)xpath.evaluate("/", inputSource, XPathConstants.NODE);
			
			Node nodeLogin = (Node)xpath.evaluate(expression, root, XPathConstants.NODE);
			NodeList lstChildren = null;
			String strUserName = "";
			String strPassword="";
			String strRPWD="";
			if(nodeLogin !=null)
			{
				lstChildren=nodeLogin.getChildNodes();
				if(lstChildren !=null)
				{
					for(int i=0;i<lstChildren.getLength();i++)
					{
						Node nodeChild = lstChildren.item(i);
						if(nodeChild.getNodeName().compareToIgnoreCase("id") == 0)
						{
							strUserName = nodeChild.getTextContent();
						}
						if(nodeChild.getNodeName().compareToIgnoreCase("password") == 0)
						{
							strPassword=nodeChild.getTextContent();
							// rawPass gets the caller's plain password only when the reply has a
							// password element; otherwise every identity gets an empty string.
							strRPWD=strRawPass;
						}
					}
				}				
			}
			
			expression = "//emaillist/email";
			xpath.reset();
			NodeList nodeListEmail = (NodeList)xpath.evaluate(expression, root, XPathConstants.NODESET);
			if(nodeListEmail != null)
			{
				for(int i=0;i<nodeListEmail.getLength();i++)
				{
					identity = new KIdentity();
					identity.username = strUserName;
					identity.password = strPassword;
					identity.rawPass = strRPWD;
					lstChildren = nodeListEmail.item(i).getChildNodes();
					if(lstChildren !=null)
					{
						for(int j=0;j<lstChildren.getLength();j++)
						{
							Node nodeChild = lstChildren.item(j);
							if(nodeChild.getNodeName().compareToIgnoreCase("id") == 0)
							{
								identity.emailId = nodeChild.getTextContent();
							}
							
							if(nodeChild.getNodeName().compareToIgnoreCase("key")==0)
							{
								NodeList lstKeyChildren = nodeChild.getChildNodes();
								if(lstKeyChildren !=null)
								{
									for(int k=0;k<lstKeyChildren.getLength();k++)
									{
										Node nodeKeyChild = lstKeyChildren.item(k);
										if(nodeKeyChild.getNodeName().compareToIgnoreCase("decryptionkeybysymmios") == 0)
										{
											identity.privateKey = nodeKeyChild.getTextContent();
										}
										if(nodeKeyChild.getNodeName().compareToIgnoreCase("status") == 0)
										{
											identity.status = nodeKeyChild.getTextContent();
										}
										if(nodeKeyChild.getNodeName().compareToIgnoreCase("mode") ==0)
										{
											identity.mode=nodeKeyChild.getTextContent();
										}
										if(nodeKeyChild.getNodeName().compareToIgnoreCase("decryptionkeybysymmiossensi") == 0)
										{
											identity.m_strDecryptionKeyBySymmIosSensi = nodeKeyChild.getTextContent();
										}
										if(nodeKeyChild.getNodeName().compareToIgnoreCase("key_type") == 0)
										{
											identity.keyType = Integer.parseInt(nodeKeyChild.getTextContent());
										}
										if(nodeKeyChild.getNodeName().compareToIgnoreCase("validfrom") == 0)
										{
											identity.validFrom = nodeKeyChild.getTextContent();
										}
										if(nodeKeyChild.getNodeName().compareToIgnoreCase("validto") == 0)
										{
											identity.validTo = nodeKeyChild.getTextContent();
										}
										if(nodeKeyChild.getNodeName().compareToIgnoreCase("modified") == 0)
										{
											identity.createdOn = nodeKeyChild.getTextContent();
										}
										if(nodeKeyChild.getNodeName().compareToIgnoreCase("keymode") == 0)
										{
											identity.keyMode = nodeKeyChild.getTextContent();
										}
										if(nodeKeyChild.getNodeName().compareToIgnoreCase("reseller_id") == 0)
										{
											identity.resellerId = Integer.parseInt(nodeKeyChild.getTextContent());
										}
										if(nodeKeyChild.getNodeName().compareToIgnoreCase("reseller_addin_logo") == 0)
										{
											identity.resellerLogo = nodeKeyChild.getTextContent();
										}
										if(nodeKeyChild.getNodeName().compareToIgnoreCase("addons_allow_notifications") == 0)
										{
											identity.allowNotification = Boolean.parseBoolean(nodeKeyChild.getTextContent().toLowerCase());
										}
										if(nodeKeyChild.getNodeName().compareToIgnoreCase("gwa") == 0)
										{
											// Reads the children of gwa's first child node, so
											// that node must be the element holding type, lid and
											// the other mail settings, with no whitespace text
											// before it.
											NodeList lstGWAChildren = nodeKeyChild.getFirstChild().getChildNodes();
											if(lstGWAChildren != null)
											{
												for(int m=0;m<lstGWAChildren.getLength();m++)
												{
													Node nodeGWAChild = lstGWAChildren.item(m);
													if(nodeGWAChild.getNodeName().compareToIgnoreCase("type") == 0)
													{
														String strType = nodeGWAChild.getTextContent();
														// An empty type gives -1 and an empty port gives 0,
														// while a non-numeric value throws and fails the
														// whole parse.
														identity.mailType = -1;
														if(strType.length() > 0)
														{
															identity.mailType = Integer.parseInt(strType);
														}														
													}
													if(nodeGWAChild.getNodeName().compareToIgnoreCase("lid") == 0)
													{
														identity.mailLoginId = nodeGWAChild.getTextContent();
													}
													if(nodeGWAChild.getNodeName().compareToIgnoreCase("secured_email_account_password") == 0)
													{
														identity.mailPWD = nodeGWAChild.getTextContent();
													}
													if(nodeGWAChild.getNodeName().compareToIgnoreCase("exchangeurl") == 0)
													{
														identity.exchangeURL = nodeGWAChild.getTextContent();
													}
													if(nodeGWAChild.getNodeName().compareToIgnoreCase("server") == 0)
													{
														identity.imapServer = nodeGWAChild.getTextContent();
													}
													if(nodeGWAChild.getNodeName().compareToIgnoreCase("smtpserver") == 0)
													{
														identity.smtpServer = nodeGWAChild.getTextContent();
													}
													if(nodeGWAChild.getNodeName().compareToIgnoreCase("port") == 0)
													{
														String strPort = nodeGWAChild.getTextContent();
														identity.imapPort = 0;
														if(strPort.length() > 0)
														{
															identity.imapPort = Integer.parseInt(strPort);
														}														

													}
													if(nodeGWAChild.getNodeName().compareToIgnoreCase("smtpport") == 0)
													{
														String strPort = nodeGWAChild.getTextContent();
														if(strPort.length() == 0)
														{
															identity.smtpPort = 0;
														}
														else
														{
															identity.smtpPort = Integer.parseInt(strPort);
														}														
													}
													if(nodeGWAChild.getNodeName().compareToIgnoreCase("ssl") == 0)
													{
														identity.useSSL = Boolean.parseBoolean(nodeGWAChild.getTextContent().toLowerCase());
													}
													if(nodeGWAChild.getNodeName().compareToIgnoreCase("tls") == 0)
													{
														identity.useTls = Boolean.parseBoolean(nodeGWAChild.getTextContent().toLowerCase());
													}
													if(nodeGWAChild.getNodeName().compareToIgnoreCase("smtpissecured") == 0)
													{
														identity.isSMTPSecured = Boolean.parseBoolean(nodeGWAChild.getTextContent().toLowerCase());
													}
													
												}//end for
											}//end if
										}//end if(nodeKeyChild.getNodeName().compareToIgnoreCase("gwa") == 0)
									}//end of for
									// Relies on id coming before key inside the email element,
									// because the replacement and currentIdentity checks use
									// identity.emailId as it is set at this point. The identity is
									// stored by reference, so config values parsed later in the
									// same loop still reach the stored object.
									int n;
									for(n=0;n<identities.size();n++)
									{
										if(identities.get(n).emailId.compareToIgnoreCase(identity.emailId) == 0)
										{
											identities.remove(n);
											break;
										}
									}
									
									identity.servicePoint =servicePoint;
									identity.servicePointGms = servicePointGms;
									identities.add(identity);
									// While decrypting, only the address can select
									// currentIdentity. At login the username also counts, so
									// logging in as username u picks the last stored email under
									// u.
									if(bIsDecrypting == true)
									{
										if(strEmailAddress.compareToIgnoreCase(identity.emailId) == 0)
										{
											currentIdentity = identity;
										}
									}
									else
									{
										if((strEmailAddress.compareToIgnoreCase(identity.emailId) == 0) ||(strEmailAddress.compareToIgnoreCase(identity.username) == 0))
										{
											currentIdentity = identity;
										}
									}
									
								}//end if(lstKeyChildren !=null)
							}//end if(nodeChild.getNodeName().compareToIgnoreCase("key")==0)
							if(nodeChild.getNodeName().compareToIgnoreCase("telnobex_config")==0)
							{
								NodeList lstConfigChildren = nodeChild.getChildNodes();
								if(lstConfigChildren != null)
								{
									for(int l=0;l<lstConfigChildren.getLength();l++)
									{
										Node nodeConfigChild  = lstConfigChildren.item(l);
										if(nodeConfigChild.getNodeName().compareToIgnoreCase("login_timeout_on_clients_in_mins") == 0)
										{
											identity.login_timeout_on_clients_in_mins = Integer.parseInt(nodeConfigChild.getTextContent());
										}
										else if(nodeConfigChild.getNodeName().compareToIgnoreCase("digital_sign") == 0)
										{
											identity.bShould_Digitally_sign = Boolean.parseBoolean(nodeConfigChild.getTextContent().toLowerCase());
										}
										else if(nodeConfigChild.getNodeName().compareToIgnoreCase("digital_sign_subject_prefix") == 0)
										{
											identity.m_StrSignSubject = nodeConfigChild.getTextContent();
										}
										else if(nodeConfigChild.getNodeName().compareToIgnoreCase("signed_body_text") == 0)
										{
											identity.m_str_SignedBodyText = nodeConfigChild.getTextContent();
										}
										else if(nodeConfigChild.getNodeName().compareToIgnoreCase("store_email_to_gss_folder") == 0)
										{
											identity.bStore_Email_To_Gss_Folder = Boolean.parseBoolean(nodeConfigChild.getTextContent().toLowerCase());
										}
										else if(nodeConfigChild.getNodeName().compareToIgnoreCase("gss_sync_enabled") == 0)
										{
											identity.bGssEnabled = Boolean.parseBoolean(nodeConfigChild.getTextContent().toLowerCase());
										}
										else if(nodeConfigChild.getNodeName().compareToIgnoreCase("templates") == 0)
										{
											NodeList lstTemplateNodes = nodeConfigChild.getChildNodes();
											if(lstTemplateNodes != null)
											{
												// Takes the second child node of templates, whatever
												// its kind. If templates has fewer than two
												// children, item(1) returns null and the parse
												// fails.
												identity.m_strCustomEncryptionEmail = lstTemplateNodes.item(1).getTextContent();												
											}
										}
										else if(nodeConfigChild.getNodeName().compareToIgnoreCase("clouddetails") == 0)
										{
											NodeList lstCloudChildren = nodeConfigChild.getChildNodes();
											if(lstCloudChildren !=null)
											{
												for(int k=0;k<lstCloudChildren.getLength();k++)
												{
													Node nodeCloudChild = lstCloudChildren.item(k);
													if(nodeCloudChild.getNodeName().compareToIgnoreCase("region") == 0)
													{
														identity.strRegion = nodeCloudChild.getTextContent();
													}
													else if(nodeCloudChild.getNodeName().compareToIgnoreCase("bucket") == 0)
													{
														identity.strBucket = nodeCloudChild.getTextContent();
													}
													else if(nodeCloudChild.getNodeName().compareToIgnoreCase("awslid") == 0)
													{
														identity.strAwsLoginId = nodeCloudChild.getTextContent();
													}
													else if(nodeCloudChild.getNodeName().compareToIgnoreCase("awsp") == 0)
													{
														identity.strAwsPassword = nodeCloudChild.getTextContent();
													}
													else if(nodeCloudChild.getNodeName().compareToIgnoreCase("mode") == 0)
													{
														identity.m_strStoreGSSFiles = nodeCloudChild.getTextContent();
													}
													else if(nodeCloudChild.getNodeName().compareToIgnoreCase("privategsskeyvalueref") == 0)
													{
														identity.m_strPrivateGssKeyValueRef = nodeCloudChild.getTextContent();
													}
												}
											}
										}
										else if(nodeConfigChild.getNodeName().compareToIgnoreCase("auth_mode") == 0)
										{
											identity.m_AuthMode = Integer.parseInt(nodeConfigChild.getTextContent());
										}
									}//for(int l=0;l<lstConfigChildren.getLength();l++)
								}//if(lstConfigChildren != null)
							}
						}//end of for
					}//if(lstChildren !=null)
				}
			}//end if nodeListEmail != null
			
			// If the requested address is listed as unregistered, record it with its reason.
			expression = "//unregisteredlist";
			// Requires the reply to contain an unregisteredlist element. Without it getChildNodes
			// throws and the method returns false, but identities parsed above stay in the list
			// and are still saved in finally.
			Node nodeLists = (Node)xpath.evaluate(expression,root,XPathConstants.NODE);
			lstChildren=nodeLists.getChildNodes();
			if(lstChildren !=null)
			{
				identity = new KIdentity();
				for(int m=0;m<lstChildren.getLength();m++)
				{
					Node nodeChild = lstChildren.item(m);
					if(nodeChild.getNodeName().compareToIgnoreCase("email") == 0)
					{
						String unregEmail = nodeChild.getTextContent();
						if(unregEmail.compareToIgnoreCase(strEmailAddress)==0){
							// The reason is the first attribute of the email element and must
							// parse as an integer. fnGetNotRegisteredText turns this code into a
							// message.
							String strReason = nodeChild.getAttributes().item(0).getTextContent();
							identity.emailId = unregEmail;
							identity.status = "unregistered";
							identity.unregReason = Integer.parseInt(strReason);
							identities.add(identity);
                                      
                               break;
							
						}
					}

				}
			}
			
		} // end of try
		
		
		catch(Exception e){
			LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
			error=e.getLocalizedMessage();
			bReturn = false;
		}
		finally
		{
			if(identities!=null && identities.size()>0){
				saveIdentities();
			}	
		}
		
		return bReturn;
	}

	/*
	 * This method sends a notification confirmation to the sender and reports whether it succeeded
	 */
	
	public int notifySender(String sender, String receiver,
			String gxkName, String documentName, String event) {
		LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Notifying sender");
		int nResult = 0;
		try {
			String deviceName = (Build.MODEL + " " + Build.MANUFACTURER
					  + " " + Build.PRODUCT);
			String strOS = Build.VERSION.CODENAME;
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			Calendar cal = Calendar.getInstance();
			String currentDateTime = simpleDateFormat.format(cal.getTime());
			String strDetails = "Name = " + documentName + " Machine Name = "
					+ deviceName
					+ " Operating System = " + strOS;

			String strParams = "<parameters>"
					+ "<notification_to_email_identity>" + sender
					+ "</notification_to_email_identity>"
					+ "<notification_from_email_identity>" + receiver
					+ "</notification_from_email_identity>" + "<refid>"
					+ gxkName + "</refid>" + "<notification_datetime>"
					+ currentDateTime + "</notification_datetime>"
					+ "<details>" + strDetails + "</details>" + "<event>"
					+ event + "</event>" + "</parameters>";

			String strCommand = "NOTIFICATION_CONFIRMATION";
			String strObjectName = "ADDONS";
			String strReturn = "";

			AndroidCommunication aComm = new AndroidCommunication(mContext);

			aComm.mStrUrl = servicePoint;
			strReturn = aComm.executeCommand(strObjectName, strCommand,
					strParams);

			Boolean bResult = getResult(strReturn);
			if (bResult) {
				LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Successfully notified the sender");
			} else {
				LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Error in notifying the sender");
				nResult = -1;
			}

		} catch (Exception e) {
			LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
			nResult = -1;
			error = e.getLocalizedMessage();
		}
		return nResult;
	}
	
	
	/**
	 * Reads the identity data file: the 6-byte "#GKDF#" signature, then a big-endian int count,
	 * then for each record an int length and that many bytes of Base64 text. Each record is
	 * decoded and AES-decrypted with a fixed file key into XML for KIdentity.setXML, and records
	 * setXML rejects are skipped. A missing file leaves identities as it was and returns 0. An
	 * existing file clears the list first, so a bad signature leaves it empty with error set.
	 */
	int loadIdentitiesFromFile()
	{
		LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Loading identities from file");
		int nReturn = 0;
		FileInputStream fis = null;
		DataInputStream dis = null;
		try
		{
			String strFilePath = appDataPath + "telnobex.dat";
			File datFile = new File(strFilePath);
			if(datFile.exists() == true)
			{
				if(identities == null)
					identities = new ArrayList<KIdentity>();
				identities.clear();
				
				fis = new FileInputStream(datFile);
				dis = new DataInputStream(fis);
				
				byte[] byteSign = new byte[6];
				dis.read(byteSign, 0, 6);
				String strSign = new String(byteSign);
				
				if (strSign.compareTo("#GKDF#") == 0)
				{
					int nCount = dis.readInt();
					final String strPass = "FILE_KEY_PLACEHOLDER";
					for(int i=0; i < nCount; i++)
					{
						int nSize = dis.readInt();
						byte[] byteRecord = new byte[nSize];
						// A record that fails to decrypt makes new String throw, which stops the
						// load with -1 and keeps only the records read before it.
						dis.read(byteRecord, 0, nSize);
						String strRecord = new String(byteRecord);
						byte[] byteOriginal = Base64.decode(strRecord, Base64.DEFAULT);
						byte[] bytePlainIdentity = AESDecrypt(byteOriginal, strPass);
						String strPlainIdentity = new String(bytePlainIdentity);
						KIdentity identity = new KIdentity();
						if (identity.setXML(strPlainIdentity))
							identities.add(identity);
					}
				}
				else
				{
					error = strFilePath + " is not a valid telnobex data file";
				}
			}
		}
		catch (Exception e)
		{
			LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
			nReturn = -1;
			error = e.getLocalizedMessage();
		}
		finally
		{
			try
			{
				if(dis!=null)
					dis.close();
				if(fis!=null)
					fis.close();
			}
			catch (Exception ex)
			{
				LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", ex);
			}
		}
		return nReturn;
	}
	

	/**
	 * Writes the format loadIdentitiesFromFile expects: the signature, the record count, then for
	 * each identity the length of its Base64 ciphertext and that text. The length is a character
	 * count, which matches the byte count because Base64 is ASCII. Nothing is written when
	 * identities is empty, so an older file stays as it was. Failures are only logged, and the
	 * return is always 0.
	 */
	private int saveIdentities()
	{
		int nReturn=0;
		FileOutputStream fopStream=null;
		DataOutputStream doStream = null;
		try
		{
			if (identities != null && identities.size() >0)
			{
		        String strFilePath = appDataPath + "telnobex.dat";
		        File datFile = new File(strFilePath);
		        // FileOutputStream truncates the file, so the old records are fully replaced
		        // rather than appended to.
		        datFile.createNewFile();
		        fopStream = new FileOutputStream(datFile);
		        doStream = new DataOutputStream(fopStream);

		        String strsign ="#GKDF#";
		        final String strPass ="FILE_KEY_PLACEHOLDER";
				byte[] sign =strsign.getBytes();
				doStream.write(sign,0,6);
				doStream.writeInt(identities.size());

				for(int i=0; i < identities.size(); i++)
				{
					String strXMLData = identities.get(i).getXML();

					byte[] byteData = strXMLData.getBytes();
					byte[] securedData=AESEncrypt(byteData, strPass);
					String finalData = Base64.encodeToString(securedData, Base64.DEFAULT);
					doStream.writeInt(finalData.length());
					doStream.write(finalData.getBytes());
				}

	            doStream.close();
				fopStream.close();
				doStream=null;
				fopStream=null;
			}
		}
		catch (Exception e)
		{
			LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
		}
		finally
		{
			try
			{
				if(doStream!=null)
					doStream.close();
				if(fopStream!=null)
					fopStream.close();
			}
			catch (Exception ex)
			{
				LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", ex);
			}
		}
		return nReturn;
	}

	/**
	 * Maps the unregistered reason codes that parseIdentity stores to localized texts, each
	 * formatted with the address. 0, 1 and 2 have their own messages, and every other value,
	 * negatives included, falls back to the not-registered message.
	 */
	public String fnGetNotRegisteredText(int nReason, String strEmailID) 
	{
		String strText="";
		try
		{
			switch(nReason)
			{
			case 0://Invalid Email
			{
				strText = LocalizationFormatter.fnGetString(mContext, R.string.error_invalid_id, strEmailID); 
			}
			break;
			case 1://Email not accepted for some reason
			{
				strText = LocalizationFormatter.fnGetString(mContext, R.string.error_identity_not_accepted, strEmailID);		
			}
			break;
			case 2://Company is yet to accept it
			{
				strText = LocalizationFormatter.fnGetString(mContext, R.string.error_identity_not_activated_by_corporate, strEmailID);
			}
			break;
			default://Not registered
			{
				strText = LocalizationFormatter.fnGetString(mContext, R.string.error_id_not_registered, strEmailID);				
			}
			break;
			}
		}
		catch(Exception e){
			LoggerTelnobex.fnLogException(DEBUG_STRING + ": In fnGetNotRegisteredText:  ", e);
		}
		return strText;
	}
	
	/**
	 * Logs in offline. It reloads identities from the data file and takes the first one whose
	 * email or username matches, ignoring case. The password is checked by decrypting the stored
	 * private key: the sensi copy with AESDecryptForSensi when present, otherwise privateKey with
	 * AESDecrypt. Success sets servicePoint, servicePointGms and currentIdentity and returns 0, a
	 * wrong password returns -1 with a localized error, and no match or an exception returns -2.
	 */
	public int fnAuthenticateLocallyForUsername(String strLoginID, String strPWD)
	{
		LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Authenticating locally for " + strLoginID);
		int nReturnValue=-2;
		try
		{
			loadIdentitiesFromFile();
			Boolean bFound=false;
			for(KIdentity identity: identities)
			{
				if(identity.emailId.equalsIgnoreCase(strLoginID) == true || identity.username.equalsIgnoreCase(strLoginID) == true)
				{
					bFound=true;
					identity.password.replaceAll("\\s","");
					byte[] btDecryptedKey;
					if(identity.m_strDecryptionKeyBySymmIosSensi.length() > 0)
					{
						btDecryptedKey = AESDecryptForSensi(Base64.decode(identity.m_strDecryptionKeyBySymmIosSensi.getBytes(), Base64.DEFAULT), strPWD);
					}
					else
					{
						btDecryptedKey = AESDecrypt(Base64.decode(identity.privateKey.getBytes(), Base64.DEFAULT), strPWD);
					}
					// A wrong password usually fails the padding check, so the decrypt returns
					// null. If the padding happens to pass, the garbled text lacks the closing
					// RSAKeyValue tag. Either way the result is -1.
					if(btDecryptedKey != null && new String(btDecryptedKey).contains("</RSAKeyValue>"))
					{
						servicePoint= identity.servicePoint;
						servicePointGms = identity.servicePointGms;
						currentIdentity = identity;
						
						nReturnValue = 0;
					}
					else
					{
						nReturnValue = -1;
						error = mContext.getString(R.string.error_authentication_failure);
					}
					break;
				}
			}
			if(bFound==false)
			{
				nReturnValue=-2;
			}
		}
		catch(Exception e){
			LoggerTelnobex.fnLogException(DEBUG_STRING + ": fnAuthenticateLocallyForUsername: ", e);
		}
		return nReturnValue;
	}
	
	/**
	 * Handler for a finished account-details call. When the reply's gwp result is true, the reply
	 * is parsed with the stored address and password, which updates the enclosing KSecure's
	 * identities, currentIdentity and data file. The address and password must be set before the
	 * reply arrives, since parseIdentity uses them to pick currentIdentity.
	 */
	public class FetchIDentityCallback implements OnWSDone
	{
		String strEmailAddress="";
		String strPassword="";
		
		
		public String getStrEmailAddress() {
			return strEmailAddress;
		}

		public void setStrEmailAddress(String strEmailAddress) {
			this.strEmailAddress = strEmailAddress;
		}

		public String getStrPassword() {
			return strPassword;
		}

		public void setStrPassword(String strPassword) {
			this.strPassword = strPassword;
		}


		@Override
		public void onWebServiceDone(String result) {
			Boolean bResult=getResult(result);
			if(bResult==true)
			{	
				//We got user identities. Parse them.
				if(parseIdentity(result, strEmailAddress, strPassword) == true)
				{
					
				}
			}
		
		}
		
	}
	
	
	/**
	 * Implemented by FetchIDentityCallback, whose handler treats the argument as the raw gwp reply
	 * text.
	 */
	public interface OnWSDone 
	{
		public void onWebServiceDone(String result);
	}
}
