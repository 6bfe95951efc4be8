// Stands in for ksoap2; written for this project.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope {
	public boolean dotNet;
	public SoapObject bodyOut;
	public Object response;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(SoapObject soapObject) {
		bodyOut = soapObject;
	}

	/**
	 * Returns what call stored, never throwing; ksoap2 derives it from bodyIn.
	 */
	public Object getResponse() {
		return response;
	}
}
