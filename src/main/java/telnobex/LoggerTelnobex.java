package telnobex;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class LoggerTelnobex 
{
	private static String LOG_STRING = "Logger";
	public static final String LOG_FILE_NAME = "TelnobexLog.txt";
	private static File objFile;
	private static boolean isInitialized = false;
	
	public static void fnInitialize(Context context)
	{
		
		  File directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/TelnobexLogs");
		  
		  directory.mkdirs();
		  String mLogFilePath = directory+"/TelnobexLogs.txt";
		
		
		if(!isInitialized)
		{
			objFile = new File(mLogFilePath);
			isInitialized = true;
		}
	}
	
	
	
	public static void fnLogProgress(String strData)
    {
          try
          {
                Calendar calender = Calendar.getInstance();
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                String formattedDate = df.format(calender.getTime());
                
                try (FileWriter fw = new FileWriter(objFile, true)) {

			    fw.write(formattedDate+"  "+ strData+"\n");

                }
                
          }
          catch(Exception ex)
          {
                ex.printStackTrace();
          }
          
    }
	
	
	public static void fnLogException(String strSource, Exception objException)
    {
          try
          {
                Calendar calender = Calendar.getInstance();
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String formattedDate = df.format(calender.getTime());

                try (FileWriter fw = new FileWriter(objFile, true)) {

			    fw.write(formattedDate+" Exception in: "+ strSource+"\n");

			    fw.write(objException.getMessage()+"\n"+objException.getCause()+"\n");

                }
                
          }
          catch(Exception ex)
          {
                ex.printStackTrace();
          }
          
    }

}
