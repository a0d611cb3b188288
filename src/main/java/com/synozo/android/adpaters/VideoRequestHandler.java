/*
 * Lets Picasso load URIs with the "video" scheme by building a mini-size thumbnail with
 * ThumbnailUtils from the file at the URI's path. The result is reported as loaded from disk.
 */
package com.synozo.android.adpaters;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

public class VideoRequestHandler extends RequestHandler {

	public String SCHEME_VIEDEO = "video";

	@Override
	public boolean canHandleRequest(Request data) {
		String scheme = data.uri.getScheme();
		return (SCHEME_VIEDEO.equals(scheme));
	}

	@Override
	public Result load(Request data, int arg1) throws IOException {
		Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(data.uri.getPath(),
				MediaStore.Video.Thumbnails.MINI_KIND);
		return new Result(bitmap, Picasso.LoadedFrom.DISK);
	}
}
