/*
 * Stand-in for the umeng social SDK, which can't be had here: only the members the app calls
 * (com.seldato.socialfactory.SocialFactory).
 */
package com.umeng.socialize.controller;

public enum RequestType {
	SOCIAL
}
