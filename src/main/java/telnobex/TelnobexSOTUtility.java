package telnobex;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;

/**
 * Key and file helpers of TelnobexSOTAPI. Keys travel as RSAKeyValue XML, each value the Base64
 * of the unsigned big-endian number.
 */
class TelnobexSOTUtility
{
    static String getPublicKeyAsXml(PublicKey publicKey)
    {
        RSAPublicKey key = (RSAPublicKey) publicKey;
        return "<RSAKeyValue>" + element("Modulus", key.getModulus()) + element("Exponent", key.getPublicExponent()) + "</RSAKeyValue>";
    }

    static String getPrivateKeyAsXml(PrivateKey privateKey)
    {
        RSAPrivateCrtKey key = (RSAPrivateCrtKey) privateKey;
        return "<RSAKeyValue>" + element("Modulus", key.getModulus()) + element("Exponent", key.getPublicExponent())
                + element("P", key.getPrimeP()) + element("Q", key.getPrimeQ())
                + element("DP", key.getPrimeExponentP()) + element("DQ", key.getPrimeExponentQ())
                + element("InverseQ", key.getCrtCoefficient()) + element("D", key.getPrivateExponent()) + "</RSAKeyValue>";
    }

    private static String element(String strName, BigInteger value)
    {
        byte[] bytes = value.toByteArray();
        if (bytes.length > 1 && bytes[0] == 0)
        {
            byte[] unsigned = new byte[bytes.length - 1];
            System.arraycopy(bytes, 1, unsigned, 0, unsigned.length);
            bytes = unsigned;
        }
        return "<" + strName + ">" + Base64.encodeToString(bytes, Base64.NO_WRAP) + "</" + strName + ">";
    }

    static String ExtractPublicKey(String strPrivateKeyXml)
    {
        int nEnd = strPrivateKeyXml.indexOf("</Exponent>");
        return strPrivateKeyXml.substring(0, nEnd) + "</Exponent></RSAKeyValue>";
    }

    static String readStream(InputStream inputStream) throws Exception
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int nRead;
        while ((nRead = inputStream.read(buffer)) > 0)
            baos.write(buffer, 0, nRead);
        return baos.toString("UTF-8");
    }

    static KSecure loadIdentitiesFromFile(KSecure ksec, String appDataPath)
    {
        ksec.setAppDataPath(appDataPath);
        ksec.loadIdentitiesFromFile();
        return ksec;
    }
}
