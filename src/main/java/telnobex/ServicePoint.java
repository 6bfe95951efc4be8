/*
 * Resolves service endpoint URLs. Two fixed endpoints come from JVM system properties, each with a
 * built-in default, and a per-email endpoint is delegated to a KSecure built from the given
 * Context.
 */
package telnobex;

import android.content.Context;

class ServicePoint {
    static String getServicePoint() {
        return System.getProperty("telnobex.servicepoint", "https://gwp1.service.example/GWPService.asmx");
    }

    static String fnGetServicePointforEmail(String strEmail, Context context) {
        KSecure kSecure = new KSecure(context);
        return  kSecure.getServicePoint(strEmail);
    }

    static String getGsmServicePoint() {
        return System.getProperty("telnobex.gmsservicepoint", "https://gms1.service.example/GMService.asmx");
    }
}
