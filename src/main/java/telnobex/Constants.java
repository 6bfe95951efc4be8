package telnobex;

public class Constants {
	public static final String PAIRING_KEY = "<PAIRING_KEY>";
	
    public static final String ENCRYPTION_KEY = "<ENCRYPTION_KEY>";
	
	public static final String AD_KEY = "<AD_KEY>" ;
	
		
}
