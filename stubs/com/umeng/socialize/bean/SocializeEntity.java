/*
 * Stand-in for the umeng social SDK, which can't be had here: the share entity type that
 * com.umeng.socialize.controller.a.r (in src/main/java) hands to SocializeClientListener.
 */
package com.umeng.socialize.bean;

/**
 * Empty, unlike the SDK's class, which has members.
 */
public class SocializeEntity {
}
