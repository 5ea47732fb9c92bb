/*
 * Stand-in for com.angel.devil.image.LoadMethod of the outside async image-view library, which no
 * package registry serves. Written from the app's calls only: the app supplies the loading step.
 */
package com.angel.devil.image;

import android.graphics.Bitmap;

public interface LoadMethod {

	/** Runs on a worker thread; returns the image for path, or null if there is none. */
	Bitmap load(String path);
}
