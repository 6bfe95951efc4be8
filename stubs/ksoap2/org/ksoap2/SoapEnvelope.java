// Stands in for ksoap2; written for this project.
package org.ksoap2;

public class SoapEnvelope {
	public static final int VER11 = 110;

	public int version;

	public SoapEnvelope(int version) {
		this.version = version;
	}
}
