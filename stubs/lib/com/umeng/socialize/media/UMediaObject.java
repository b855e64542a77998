// Stand-in for UMeng social 4.x UMediaObject: what UMSocialService.setShareMedia takes.
package com.umeng.socialize.media;

public interface UMediaObject {
}
