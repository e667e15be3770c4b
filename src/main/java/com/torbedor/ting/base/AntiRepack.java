/*
 * Checks whether the app's signing certificates match an expected hash. signCurrentPackage looks
 * up the running package together with its signatures and hands it to signPackage. signPackage
 * hashes every signature with MD5, renders the digest through HEX_DIGITS and compares the text
 * with the expected value. Lookup and digest failures produce false or an empty hash instead of an
 * exception.
 */
package com.torbedor.ting.base;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.torbedor.ting.base.log.LogRoot;

import java.security.MessageDigest;

public class AntiRepack {

    /**
     * Expected hashes must be computed with this same table, because the output characters come
     * from it rather than from standard hex formatting.
     */
    private static final char[] HEX_DIGITS = { 'Z', 'B', '2', 'F', '4', '0', '6', '7', '5', '9', 'A', '8', 'C', 'D', 'E', '0' };

    public static  boolean signCurrentPackage(String correctHash){
        boolean verified = false;
        try {
            String packName = AppModule.getContext().getApplicationInfo().packageName;
            PackageInfo packInfo = AppModule.getContext().getPackageManager().getPackageInfo(packName, PackageManager.GET_SIGNATURES);
            verified = signPackage(correctHash, packInfo);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return verified;
    }

    public static  boolean signPackage(String correctHash, PackageInfo packInfo){
        String anr = signatureHash(packInfo.signatures);
        LogRoot.debug("signcheck", "anr:" + anr);

        // A null correctHash throws NullPointerException here.
        return correctHash.equals(anr);
    }

    private static String toHexString(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            // The mask and unsigned shift keep negative bytes in the index range 0 to 15; for
            // example, byte 0xA3 gives indices 10 and 3.
            sb.append(HEX_DIGITS[(b[i] & 0xf0) >>> 4]);
            sb.append(HEX_DIGITS[b[i] & 0x0f]);
        }
        return sb.toString();
    }

    private static String signatureHash(Signature[] signatures){
        String hash = "";
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // Null signatures still produce the digest of empty input, a 32-character string like
            // any other MD5 result.
            if(null != signatures){
                for(Signature signature : signatures){
                    md5.update(signature.toByteArray());
                }
            }
            byte[] digest = md5.digest();
            hash = toHexString(digest);
        } catch (Exception e) {
        }

        return hash;
    }
}
