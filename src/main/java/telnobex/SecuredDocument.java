package telnobex;

import java.io.StringReader;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SecuredDocument 
{

	String documentName = "";


	String documentNameAsSubject;


	String gxkId;
	String sourcePath = ""; 

	long securedSize  = 0;

	long offsetInFile = 0;



	private GXKFILETYPE fileType = GXKFILETYPE.OTHER;

	public String getDocumentNameAsSubject() {
		return documentNameAsSubject;
	}


	public void setDocumentNameAsSubject(String documentNameAsSubject) {
		this.documentNameAsSubject = documentNameAsSubject;
	}


	public String getGxkId() {
		return gxkId;
	}


	public void setGxkId(String gxkid) {
		this.gxkId = gxkid;
	}


	public String getDocumentName() 
	{
		return documentName;
	}


	public void setDocumentName(String docName) 
	{
		this.documentName = docName;
	}


	public String getSourcePath() 
	{
		return sourcePath;
	}


	public void setSourcePath(String srcPath) 
	{
		this.sourcePath = srcPath;
	}


	public long getSecuredSize() 
	{
		return securedSize;
	}


	public void setSecuredSize(long size) 
	{
		this.securedSize = size;
	}


	public long getOffsetInFile() 
	{
		return offsetInFile;
	}


	public void setOffsetInFile(long offset) 
	{
		this.offsetInFile= offset;
	}


	public GXKFILETYPE getFileType() 
	{
		return fileType;
	}


	public void setFileType(GXKFILETYPE fileType) 
	{
		this.fileType.setGxkType(fileType.getGxkType());
	}

	public int LoadFromXML(String strXML)
	{
		int nReturn = 0;

		try
		{

			XPath xpath = XPathFactory.newInstance().newXPath();
			String expression = "//document";

			InputSource inputSource = new InputSource(new StringReader(strXML));
			Node nodeAttrib = (Node) xpath.evaluate(expression, TelnobexUser.parseXML(inputSource), XPathConstants.NODE);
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

						if (strName.equalsIgnoreCase("name")) 
						{
							documentName = strValue;
						}



						if (strName.equalsIgnoreCase("type")) 
						{
							GXKFILETYPE nType = GXKFILETYPE.OTHER;
							nType.setGxkType(Integer.parseInt(strValue));

							
							fileType = nType;

						}


						if (strName.equalsIgnoreCase("size")) 
						{

							securedSize = Long.parseLong(strValue);
						}

						if (strName.equalsIgnoreCase("gxkid")) 
						{
							setGxkId(strValue);
						}
					}

				}
				else
				{
					nReturn = -1;
				}

			}
			else
			{
				nReturn = -1;
			}


		}
		catch (Exception e) 
		{
			LoggerTelnobex.fnLogException("SecuredDocument: ", e);
			nReturn = -1;	
		}

		return nReturn;
	}


	public String getXML()
	{	
		String strReturnXML = "";
		strReturnXML = strReturnXML.concat("<document>");

		strReturnXML = strReturnXML.concat("<name>");


		int dotExtension = sourcePath.lastIndexOf(".");
		int separator = sourcePath.lastIndexOf("/");
		if (dotExtension != -1 && separator != -1)
		{
			documentName = sourcePath.substring(separator+1, dotExtension );
		}

		String name = getDocumentNameAsSubject();

		strReturnXML = strReturnXML.concat(name);

		strReturnXML = strReturnXML.concat("</name>");

		strReturnXML = strReturnXML.concat("<type>");
		int nType = fileType.getGxkType();
		strReturnXML = strReturnXML.concat(Integer.toString(nType));
		strReturnXML = strReturnXML.concat("</type>");

		strReturnXML = strReturnXML.concat("<size>");
		strReturnXML = strReturnXML.concat(Long.toString(securedSize));
		strReturnXML = strReturnXML.concat("</size>");

		strReturnXML = strReturnXML.concat("</document>");

		return strReturnXML;
	}

	public enum GXKFILETYPE
	{
			EML(1),
			MSG(2),
			OTHER(3),
			
			MULTITYPE(4);

		private int gxkType;
		
	    GXKFILETYPE(int nType)
	    {
	    	 setGxkType(nType);
	    }

		public int getGxkType() {
			return gxkType;
		}

		public void setGxkType(int gxkType) {
			this.gxkType = gxkType;
		}
	}




}
