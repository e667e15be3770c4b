/*
 * Groups integer status codes: zero means no error, and the auth values start above fifty.
 */
package com.torbedor.componments.ipc.message;

public class EnumIpcCode {
    /** > 0 为错误 **/
    public static class Error {
        public static final int NoError = 0;
    }
    
    /** > 50 为授权 **/
    public static class Auth {
        public static final int Successful = 51;
        public static final int Expired = 52;
        public static final int Faliure = 53;
    }
}
