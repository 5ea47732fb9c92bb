/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk.openapi), which no package registry serves under
 * this name. Written from the app's calls only. Sharing to WeChat is a service that is not rebuilt
 * here: the shared message: title, description, thumbnail bytes and content object.
 */
package com.tencent.mm.sdk.openapi;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class WXMediaMessage {

	/** The content of a message: text, web page or image. */
	public interface IMediaObject {
	}

	public String title;
	public String description;
	public byte[] thumbData;
	public IMediaObject mediaObject;

	public WXMediaMessage() {
	}

	public WXMediaMessage(IMediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}

	/** Keeps the thumbnail as JPEG bytes. */
	public void setThumbImage(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
		thumbData = out.toByteArray();
	}
}
