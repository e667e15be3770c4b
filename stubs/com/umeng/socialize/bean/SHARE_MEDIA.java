/*
 * Stand-in for the umeng social SDK, which can't be had here: the share target type that the
 * SDK class com.umeng.socialize.controller.a.r (in src/main/java) names; none of its values is
 * used there.
 */
package com.umeng.socialize.bean;

/**
 * Empty, unlike the SDK's enum of platforms.
 */
public enum SHARE_MEDIA {
}
