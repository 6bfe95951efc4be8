package telnobex;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class KIdentity
{
	String emailId = "";
	String username = "";
	String password = "";
	String rawPass;
	String privateKey = "";
	String publicKey;
	String status = "";
	String mode;
	String m_strDecryptionKeyBySymmIosSensi = "";
	String servicePoint;
	String servicePointGms;
	int nKeyVersion;
	String strSeed;
	boolean storeAndForward;
	int refreshTimeOut;
	String strAppserverURL;
	int keyType;
	String validFrom;
	String validTo;
	String createdOn;
	String keyMode;
	int resellerId;
	String resellerLogo;
	boolean allowNotification;
	int mailType;
	String mailLoginId;
	String mailPWD;
	String exchangeURL;
	String imapServer;
	String smtpServer;
	int imapPort;
	int smtpPort;
	boolean useSSL;
	boolean useTls;
	boolean isSMTPSecured;
	int login_timeout_on_clients_in_mins;
	boolean bShould_Digitally_sign;
	String m_StrSignSubject;
	String m_str_SignedBodyText;
	boolean bStore_Email_To_Gss_Folder;
	boolean bGssEnabled;
	String m_strCustomEncryptionEmail;
	String strRegion;
	String strBucket;
	String strAwsLoginId;
	String strAwsPassword;
	String m_strStoreGSSFiles;
	String m_strPrivateGssKeyValueRef;
	int m_AuthMode;
	int unregReason;

	public String getEmailId()
	{
		return emailId;
	}

	public String getUsername()
	{
		return username;
	}

	public String getStatus()
	{
		return status;
	}

	public String getSeed()
	{
		return strSeed;
	}

	public String getDecrptionKeyBySymmIosSensi()
	{
		return m_strDecryptionKeyBySymmIosSensi;
	}

	// Every field that holds a value becomes one element named after it.
	public String getXML()
	{
		String strReturnXML = "<identity>";
		try
		{
			for (Field field : KIdentity.class.getDeclaredFields())
			{
				Object value = field.get(this);
				if (Modifier.isStatic(field.getModifiers()) || value == null)
					continue;
				String strValue = value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
				strReturnXML = strReturnXML.concat("<" + field.getName() + ">" + strValue + "</" + field.getName() + ">");
			}
		}
		catch (Exception e)
		{
			LoggerTelnobex.fnLogException("KIdentity: ", e);
		}
		return strReturnXML.concat("</identity>");
	}

	public boolean setXML(String strXML)
	{
		try
		{
			Node root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(strXML))).getDocumentElement();
			NodeList childNodes = root.getChildNodes();
			for (int i = 0; i < childNodes.getLength(); i++)
			{
				Node node = childNodes.item(i);
				Field field = KIdentity.class.getDeclaredField(node.getNodeName());
				String strValue = node.getTextContent();
				if (field.getType() == int.class)
					field.setInt(this, Integer.parseInt(strValue));
				else if (field.getType() == boolean.class)
					field.setBoolean(this, Boolean.parseBoolean(strValue));
				else
					field.set(this, strValue);
			}
			return true;
		}
		catch (Exception e)
		{
			LoggerTelnobex.fnLogException("KIdentity: ", e);
			return false;
		}
	}
}
