// Stand-in for UMeng social 4.x SocializeEntity: the share entity of one service, handed to
// SnsPostListener.onComplete; it carries nothing here.
package com.umeng.socialize.bean;

public class SocializeEntity {
}
