package telnobex;

import android.content.Context;

public class LocalizationFormatter
{
	public static String fnGetString(Context context, int resId, String arg)
	{
		return context.getString(resId, arg);
	}
}
