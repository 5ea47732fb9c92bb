/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi), which no package registry serves under
 * this name. Written from the app's calls only. Sharing to WeChat is a service that is not rebuilt
 * here: a share request: the message and where to post it.
 */
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {

	public static class Req {
		/** A chat with one friend. */
		public static final int WXSceneSession = 0;
		/** The user's Moments timeline. */
		public static final int WXSceneTimeline = 1;

		public String transaction;
		public WXMediaMessage message;
		public int scene;
	}
}
