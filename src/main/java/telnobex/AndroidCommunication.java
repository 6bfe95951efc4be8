package telnobex;

import android.content.Context;
import android.os.AsyncTask;

import javax.net.ssl.SSLHandshakeException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class AndroidCommunication {
	public String mStrUrl = ServicePoint.getServicePoint();

	public String mStrSoapAction = "https://service.example";

	public int nTimeout = 0;

	private String error = "";
	

	private KSecure.OnWSDone WSListener;
	
	public KSecure.OnWSDone getWSListener() {
		return WSListener;
	}

	public void setWSListener(KSecure.OnWSDone listener) {
		WSListener = listener;
	}
	
	Context mContext;
	
	public AndroidCommunication(Context oContext) {
		
		mContext = oContext;
	}

	public String getError() {
		return error;
	}

	public void setError( String error) 
	{
		this.error = error;
	}

	public String executeCommand(String strObject, String strCommand, String strXMLParams) {

		String strResult = "";
		try {
			CallWebService callWSObj = (CallWebService) new CallWebService().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { strObject, strCommand, strXMLParams } );

			strResult = callWSObj.get();
		} catch (Exception e) {
			LoggerTelnobex.fnLogException("AndroidCommunication: ", e);
			strResult = "";
		    error = e.getLocalizedMessage();
		}
		if (WSListener != null)
			WSListener.onWebServiceDone(strResult);

		return strResult;
	}

	class CallWebService extends AsyncTask<String, Integer, String> {
		
		
		protected String doInBackground(String... arrParams) {
			String strResult = "";
			try {
				LoggerTelnobex.fnLogProgress("AndroidCommunication: Calling telnobex web service, Object : "+arrParams[0]+", Command : "+ arrParams[1]);
				SoapObject request = new SoapObject(mStrSoapAction, "fnExecuteCommand");

				String strSoapAction = mStrSoapAction + "/fnExecuteCommand";

				request.addProperty("strObjectName", arrParams[0]);
				request.addProperty("strCommand", arrParams[1]);
				request.addProperty("strXMLParameters", arrParams[2]);

				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

				envelope.dotNet = true;

				envelope.setOutputSoapObject(request);

				HttpTransportSE inAndroidHttpTransport = null;

				if (nTimeout > 0) {
					inAndroidHttpTransport = new HttpTransportSE(mStrUrl, nTimeout);
				} else {
					inAndroidHttpTransport = new HttpTransportSE(mStrUrl);
				}
				LoggerTelnobex.fnLogProgress("AndroidCommunication: URL : "+mStrUrl);
				inAndroidHttpTransport.call(strSoapAction, envelope);
				Object objResponse = envelope.getResponse();
				strResult = objResponse.toString();
			} catch (SSLHandshakeException ex) {
				error = "Certificate Error. Please contact your administrator.";
				strResult = "";
				LoggerTelnobex.fnLogException("AndroidCommunication: ", ex);
			} catch (Exception e) {
				strResult = "";
				LoggerTelnobex.fnLogException("AndroidCommunication: ", e);
				error = "Unable to connect to the Telnobex Server. Please check your internet connection.";
			}

			return strResult;
		}
	}

	public interface OnTaskCompleted{
	    void onTaskCompleted(String Webreturn); //define callback method
	}

	public class Callback implements OnTaskCompleted{

		@Override
		public void onTaskCompleted(String Webreturn) {
			
		}
	}
}
