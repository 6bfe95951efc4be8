package telnobex;

import java.io.StringReader;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class PublicIdentity {

	private String emailId = "";

	private String timeStamp = "";

	private String mode = "";

	private String GWAUrl = "";

	private String keyStatus = "";

	private String Key = "";

	private Boolean isDomain = false;
	
	private Boolean isLoaded = false;

	public Boolean isLoaded() {
		return isLoaded;
	}

	public String getEmailId() {
		return emailId;
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public String getGWAUrl() {
		return GWAUrl;
	}

	public void setGWAUrl(String gWAUrl) {
		GWAUrl = gWAUrl;
	}

	public String getKeyStatus() {
		return keyStatus;
	}

	public void setKeyStatus(String keyStatus) {
		this.keyStatus = keyStatus;
	}

	public String getKey() {
		return Key;
	}

	public void setKey(String key) {
		Key = key;
	}

	public Boolean getIsDomain() {
		return isDomain;
	}

	public void setIsDomain(Boolean isDomain) {
		this.isDomain = isDomain;
	}

	public Boolean getIsLoaded() {
		return isLoaded;
	}

	public void setIsLoaded(Boolean isLoaded) {
		this.isLoaded = isLoaded;
	}

	public String getXML() {
		String strReturnXML = "";

		strReturnXML = strReturnXML.concat("<root>");

		strReturnXML = strReturnXML.concat("<emailid>");
		strReturnXML = strReturnXML.concat(emailId);
		strReturnXML = strReturnXML.concat("</emailid>");

		strReturnXML = strReturnXML.concat("<timestamp>");
		strReturnXML = strReturnXML.concat(timeStamp);
		strReturnXML = strReturnXML.concat("</timestamp>");

		strReturnXML = strReturnXML.concat("<mode>");
		strReturnXML = strReturnXML.concat(mode);
		strReturnXML = strReturnXML.concat("</mode>");

		strReturnXML = strReturnXML.concat("<publickey>");
		strReturnXML = strReturnXML.concat(Key);
		strReturnXML = strReturnXML.concat("</publickey>");

		strReturnXML = strReturnXML.concat("<keystatus>");
		strReturnXML = strReturnXML.concat(keyStatus);
		strReturnXML = strReturnXML.concat("</keystatus>");

		strReturnXML = strReturnXML.concat("<gwaurl>");
		strReturnXML = strReturnXML.concat(GWAUrl);
		strReturnXML = strReturnXML.concat("</gwaurl>");

		strReturnXML = strReturnXML.concat("</root>");

		return strReturnXML;
	}

	public int LoadFromXML(String strXML) {
		LoggerTelnobex.fnLogProgress("PublicIdentity: LoadFromXML");
		int nReturn = 0;

		try {

			XPath xpath = XPathFactory.newInstance().newXPath();
			String expression = "//root";

			InputSource inputSource = new InputSource(new StringReader(strXML));
			Node nodeAttrib = (Node) xpath.evaluate(expression, inputSource,
					XPathConstants.NODE);
			if (nodeAttrib != null) {
				NodeList childNodes = nodeAttrib.getChildNodes();

				if (childNodes != null) {
					for (int i = 0; i < childNodes.getLength(); i++) {
						Node currentNode = childNodes.item(i);

						String strName = currentNode.getNodeName();
						String strValue = currentNode.getTextContent();

						if (strName.equalsIgnoreCase("emailid")) {
							emailId = strValue;
						}

						if (strName.equalsIgnoreCase("timestamp")) {
							timeStamp = strValue;
						}

						if (strName.equalsIgnoreCase("mode")) {
							mode = strValue;

						}

						if (strName.equalsIgnoreCase("publickey"))
						{
							String strKey = "";
							NodeList nodeKeyDataChild = currentNode
									.getChildNodes();
							if (nodeKeyDataChild != null) {
								for (int n = 0; n < nodeKeyDataChild.getLength(); n++) {
									Node RSANode = nodeKeyDataChild.item(n);
									strName = RSANode.getNodeName();
									if (strName
											.equalsIgnoreCase("RSAKeyValue")) {
										String strModule = RSANode
												.getChildNodes().item(0)
												.getTextContent();
										String strExponent = RSANode
												.getChildNodes().item(1)
												.getTextContent();

										strKey = "<RSAKeyValue><Modulus>";

										strKey = strKey.concat(strModule);
										strKey = strKey.concat("</Modulus>");
										strKey = strKey
												.concat("<Exponent>");
										strKey = strKey.concat(strExponent);
										strKey = strKey.concat("</Exponent>");
										strKey = strKey
												.concat("</RSAKeyValue>");

									}
								}
							}

							Key = strKey;

						}

						if (strName.equalsIgnoreCase("keystatus")) {
							keyStatus = strValue;
						}

						if (strName.equalsIgnoreCase("gwaurl")) {
							GWAUrl = strValue;
						}

					}
				} else {
					nReturn = -1;
				}

			} else {
				nReturn = -1;
			}

		} catch (Exception e) {
			LoggerTelnobex.fnLogException("PublicIdentity: ", e);
			nReturn = -1;
		}

		return nReturn;
	}

}
