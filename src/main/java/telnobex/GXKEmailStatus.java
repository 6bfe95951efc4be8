package telnobex;

public class GXKEmailStatus
{
	String mStrEmailId = "";
	
	Boolean mBisGalexkeyRegistered = false;
	
	Boolean mBshouldInvite = false;
	
	Boolean mBshouldNotify = false;
	
	public void setEmailId(String strEmailId)
	{
		mStrEmailId = strEmailId;
	}
	
	public String getEmailId()
	{
		return mStrEmailId;
	}
	
	
	public void setTelnobexRegistered(Boolean bIsRegistered)
	{
		mBisGalexkeyRegistered = bIsRegistered;
	}
	
	public Boolean getIsRegistered()
	{
		return mBisGalexkeyRegistered;
	}
	
	
	public void setShouldInvite(Boolean bShouldInvite)
	{
		mBshouldInvite = bShouldInvite;
	}
	
	public Boolean getShouldInvite()
	{
		return mBshouldInvite;
	}
	
	
	public void setShouldNotify(Boolean bShouldNotify)
	{
		mBshouldNotify = bShouldNotify;
	}
	
	public Boolean getShouldNotify()
	{
		return mBshouldNotify;
	}

}
