// Stand-in for UMeng social 4.x SocializeException, handed to UMAuthListener.onError.
package com.umeng.socialize.exception;

public class SocializeException extends RuntimeException {
}
