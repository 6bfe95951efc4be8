package telnobex;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class TelnobexUser 
{
	String emailId = "";

	String securedDataNode = "";
	
	String symmetricKey = "";
	
	String privateKey = "";
	
	String publicKey = "";
	
	Boolean forceConfirm = false;
	
	Boolean owner = false;
	
	Boolean openConfirmed = false;

	public String m_str_ss_SymKey = "";
	
	public Date m_ValidFrom ;
	
	Date m_ValidTill ;
	
	public boolean   bRevocable;


	public String getEmailId()
	{
		return emailId;
	}

	public void setEmailId(String emailAddr)
	{
		emailId = emailAddr;
	}

	public String getSecuredDataNode()
	{
		return securedDataNode;
	}

	public void setSecuredDataNode(String dataNode)
	{
		securedDataNode = dataNode;
	}

	public String getSymmetricKey()
	{
		return symmetricKey;
	}

	public void setSymmetricKey(String symmKey)
	{
		symmetricKey = symmKey;
	}

	public String getPrivateKey()
	{
		return privateKey;
	}

	public void setPrivateKey(String privKey)
	{
		privateKey = privKey;
	}

	public String getPublicKey()
	{
		return publicKey;
	}

	public void setPublicKey(String pubKey)
	{
		publicKey = pubKey;
	}

	public Boolean getForceConfirm()
	{
		return forceConfirm;
	}
	
	public void setForceConfirm(Boolean confirm)
	{
		forceConfirm = confirm;
	}
	
	public Boolean getOwner()
	{
		return owner;
	}
	
	public void setOwner(Boolean bowner)
	{
		owner = bowner;
	}
	
	public Boolean getOpenConfirmed()
	{
		return openConfirmed;
	}
	
	public void setOpenConfirmed(Boolean confirmed)
	{
		openConfirmed = confirmed;
	}

	public String getXML()
	{

		String strReturnXML = "";


		strReturnXML = strReturnXML.concat("<attributes>");

		strReturnXML = strReturnXML.concat("<emailid>");
		strReturnXML = strReturnXML.concat(emailId);
		strReturnXML = strReturnXML.concat("</emailid>");

		strReturnXML = strReturnXML.concat("<key>");
		strReturnXML = strReturnXML.concat(symmetricKey);
		strReturnXML = strReturnXML.concat("</key>");

		strReturnXML = strReturnXML.concat("<force-confirm-open>");
		strReturnXML = strReturnXML.concat(forceConfirm ? "true" : "false");
		strReturnXML = strReturnXML.concat("</force-confirm-open>");

		strReturnXML = strReturnXML.concat("<owner>");
		strReturnXML = strReturnXML.concat(owner ? "true" : "false");
		strReturnXML = strReturnXML.concat("</owner>");

		strReturnXML = strReturnXML.concat("<open_confirmed>");
		strReturnXML = strReturnXML.concat(openConfirmed ? "true" : "false");
		strReturnXML = strReturnXML.concat("</open_confirmed>");

		strReturnXML = strReturnXML.concat("</attributes>");

		return strReturnXML;

	}


	// XML from a GXK file is parsed without fetching the external entities or DTD that it names
	static Document parseXML(InputSource inputSource) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
		return builder.parse(inputSource);
	}

	public int LoadFromXML(String userXML)
	{
		int nReturn = 0;
		try 
		{
			LoggerTelnobex.fnLogProgress("TelnobexUer: Loading user detail from user xml in the gxk file");
			XPath xpath = XPathFactory.newInstance().newXPath();
			String expression = "//attributes";

			InputSource inputSource = new InputSource(new StringReader(userXML));
			Node nodeAttrib = (Node) xpath.evaluate(expression, parseXML(inputSource), XPathConstants.NODE);
			if (nodeAttrib != null) 
			{
				NodeList childNodes = nodeAttrib.getChildNodes();

				if (childNodes != null) 
				{
					for (int i = 0; i < childNodes.getLength(); i++) 
					{
						Node currentNode = childNodes.item(i);

						String strName = currentNode.getNodeName();
						String strValue = currentNode.getTextContent();

						if (strName.equalsIgnoreCase("emailid")) 
						{
							emailId= strValue;
						}

						if (strName.equalsIgnoreCase("key")) 
						{
							symmetricKey = strValue;
						}

						if (strName.equalsIgnoreCase("force-confirm-open")) 
						{
							forceConfirm =  strValue.equalsIgnoreCase("true");
						}

						if (strName.equalsIgnoreCase("owner")) 
						{
							owner =  strValue.equalsIgnoreCase("true");
						}

						if (strName.equalsIgnoreCase("open_confirmed")) 
						{
							openConfirmed =  strValue.equalsIgnoreCase("true");
						}
						
						if (strName.equalsIgnoreCase("valid_till")) 
						{
							SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy HH-mm-ss",
															Locale.getDefault());
									simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
							m_ValidTill = simpleDateFormat.parse(strValue);
						}
						if (strName.equalsIgnoreCase("ss")) 
						{
							m_str_ss_SymKey = strValue;
						}
						
						if (strName.equalsIgnoreCase("valid_from")) 
						{
							SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy HH-mm-ss",
															Locale.getDefault());
									simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
							m_ValidFrom = simpleDateFormat.parse(strValue);
						}
						
						if (strName.equalsIgnoreCase("rev")) 
						{
							bRevocable = strValue.equalsIgnoreCase("true");
						}
					}
				} else 
				{
					nReturn = -1;
				}

			}
			else 
			{
				nReturn = -1;
			}

		} catch (Exception e) 
		{
			LoggerTelnobex.fnLogException("TelnobexUser: ", e);
			nReturn = -1;
		}

		return nReturn;
	}



}
