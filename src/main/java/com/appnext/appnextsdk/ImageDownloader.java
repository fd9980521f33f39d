/*
 * Wraps any InputStream and changes only skip; reads pass straight to the wrapped stream.
 */
package com.appnext.appnextsdk;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Holds the stream wrapper that AdsManager decodes ad images through.
 */
class ImageDownloader {

	/**
	 * One skip on a slow network stream may skip 0 bytes before the end, which breaks
	 * BitmapFactory.decodeStream: skip goes on until n bytes are skipped or the stream ends.
	 */
	static class FlushedInputStream extends FilterInputStream {

		public FlushedInputStream(InputStream inputStream) {
			super(inputStream);
		}

		@Override
		public long skip(long n) throws IOException {
			long totalBytesSkipped = 0L;
			while (totalBytesSkipped < n) {
				long bytesSkipped = in.skip(n - totalBytesSkipped);
				// A zero skip is ambiguous; read() settles it by taking one byte, or by returning
				// -1 at the end. Example, skip(10): the inner stream skips 4, then 0, so read
				// takes 1, then it skips 5, for a total of 4+1+5 = 10.
				if (bytesSkipped == 0L) {
					if (read() < 0) {
						break; // the end of the stream
					}
					bytesSkipped = 1; // one byte was read
				}
				totalBytesSkipped += bytesSkipped;
			}
			return totalBytesSkipped;
		}
	}
}
