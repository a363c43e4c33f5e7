/*
 * Copies GL textures back into CPU memory, turns RGBA pixel ints into RGB_565 bitmaps, and writes
 * bitmaps to JPEG files. Each readback saves the current framebuffer binding, attaches the texture
 * to a newly generated framebuffer, calls glReadPixels, restores the saved binding and deletes
 * what it generated. The GL calls need a current GLES 3.0 context on the calling thread. Reusable
 * arrays live in fields and are reallocated only when the needed size changes, so the array
 * returned by the packed YCrCb readback is overwritten by the next call of the same size.
 */
package com.welreno.androidutils.services;

import android.graphics.Bitmap;
import android.opengl.GLES30;

import com.android.grafika.gles.GlUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public class GLTextureBitmapConverter {

	/**
	 * Target of the swizzle path in createBitmapFromIntArray, sized w*h ints.
	 */
	int[] cachedIntBuffer;
	/**
	 * Holds the Y plane, then Cr, then Cb, back to back, and is handed to the caller as the
	 * result.
	 */
	byte[] cachedYV12Bytes;
	byte[] cachedYV12CrBytes;
	byte[] cachedYV12CbBytes;

	public byte[] readPackedYCrCb420Texture(
			int textureY, int textureCr, int textureCb, int w, int h) {
		byte[] result = null;
		// Chroma planes are half size in each direction, with odd sizes truncated: w 641 gives
		// 320.
		int c_w = w / 2;
		int c_h = h / 2;

		int[] oldFramebuffer = new int[1];
		GLES30.glGetIntegerv(GLES30.GL_FRAMEBUFFER_BINDING, oldFramebuffer, 0);

		int[] fb = new int[3];
		GLES30.glGenFramebuffers(3, fb, 0);
		GlUtil.checkGlError("glGenFramebuffers " + fb[0] + ", " + fb[1] + ", " + fb[2]);

		// Every plane is read as RGBA, four bytes per texel. For 640x480: Y takes 1,228,800 bytes,
		// each chroma plane 320*240*4 = 307,200, for 1,843,200 in all.
		int sizeAll_YV12 = (w * 4 * h) + (c_w * 4 * c_h) + (c_w * 4 * c_h);
		if ((cachedYV12Bytes == null) || (cachedYV12Bytes.length != sizeAll_YV12)) {
			cachedYV12Bytes = new byte[sizeAll_YV12];
		}
		ByteBuffer dataCombined = ByteBuffer.wrap(cachedYV12Bytes);

		int offset_Y = 0;
		int offset_Cr = (w * 4 * h);
		int offset_Cb = offset_Cr + (c_w * 4 * c_h);

		dataCombined.position(offset_Y);
		GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, fb[0]);
		GlUtil.checkGlError("glBindFramebuffer");
		GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0,
				GLES30.GL_TEXTURE_2D, textureY, 0);
		GlUtil.checkGlError("glFramebufferTexture2D");
		// The Y plane is read straight into the combined buffer at position 0, so it needs no
		// later copy.
		GLES30.glReadPixels(0, 0, w, h, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, dataCombined);
		GlUtil.checkGlError("glReadPixels");

		int sizeAll_YCrCb = c_w * 4 * c_h;
		if ((cachedYV12CrBytes == null) || (cachedYV12CrBytes.length != sizeAll_YCrCb)) {
			cachedYV12CrBytes = new byte[sizeAll_YCrCb];
		}
		ByteBuffer dataCr = ByteBuffer.wrap(cachedYV12CrBytes);

		GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, fb[1]);
		GlUtil.checkGlError("glBindFramebuffer");
		GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0,
				GLES30.GL_TEXTURE_2D, textureCr, 0);
		GlUtil.checkGlError("glFramebufferTexture2D");
		// Chroma planes go into their own arrays and are copied into the combined buffer after all
		// reads finish.
		GLES30.glReadPixels(0, 0, c_w, c_h, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, dataCr);
		GlUtil.checkGlError("glReadPixels");

		if ((cachedYV12CbBytes == null) || (cachedYV12CbBytes.length != sizeAll_YCrCb)) {
			cachedYV12CbBytes = new byte[sizeAll_YCrCb];
		}
		ByteBuffer dataCb = ByteBuffer.wrap(cachedYV12CbBytes);
		GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, fb[2]);
		GlUtil.checkGlError("glBindFramebuffer");
		GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0,
				GLES30.GL_TEXTURE_2D, textureCb, 0);
		GLES30.glReadPixels(0, 0, c_w, c_h, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, dataCb);

		// The caller's framebuffer is rebound before the CPU-side copies, so only GL work happens
		// while the temporary framebuffers are bound.
		GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, oldFramebuffer[0]); //restore old
		GlUtil.checkGlError("glBindFramebuffer");

		dataCombined.position(offset_Cr);
		// put copies the whole chroma array starting at the offset set just above.
		dataCombined.put(cachedYV12CrBytes); //position auto moves

		dataCombined.position(offset_Cb);
		dataCombined.put(cachedYV12CbBytes);

		GLES30.glDeleteFramebuffers(3, fb, 0);

		// The cached array itself is returned, not a copy.
		result = cachedYV12Bytes;
		return result;
	}

	/**
	 * Allocates a new w*h int array on each call, one packed RGBA pixel per int, in glReadPixels
	 * row order starting at the bottom row.
	 */
	public int[] readRGBATexture(int texturePreview, int w, int h) {
		int[] oldFramebuffer = new int[1];
		GLES30.glGetIntegerv(GLES30.GL_FRAMEBUFFER_BINDING, oldFramebuffer, 0);

		int[] fb = {0};
		GLES30.glGenFramebuffers(1, fb, 0);
		GlUtil.checkGlError("glGenFramebuffers " + fb[0]);

		GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, fb[0]);
		GlUtil.checkGlError("glBindFramebuffer");
		GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0,
				GLES30.GL_TEXTURE_2D, texturePreview, 0);

		//create integer buffer and read pixels, format is 32 bit 0xAABBGGRR (alpha/blue/green/red, high to low)
		int[] mPixelData = new int[w * h];
		IntBuffer mPixels = IntBuffer.wrap(mPixelData);
		mPixels.position(0);
		GLES30.glReadPixels(0, 0, w, h, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, mPixels);
		GlUtil.checkGlError("glReadPixels");

		GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, oldFramebuffer[0]); //restore old
		GlUtil.checkGlError("glBindFramebuffer");
		GLES30.glDeleteFramebuffers(1, fb, 0);

		return mPixelData;
	}

	public Bitmap createBitmapFromIntArray(int[] pixelData, int w, int h, boolean swizzle) {
		// RGB_565 drops alpha and reduces colour depth; swizzle false copies the ints as given,
		// while true swaps red and blue and flips the rows first.
		Bitmap mPreviewBitmap565 = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		if (!swizzle) {
			mPreviewBitmap565.setPixels(pixelData, 0, w, 0, 0, w, h);
		} else {
			if ((cachedIntBuffer == null) || (cachedIntBuffer.length != (w * h))) {
				cachedIntBuffer = new int[w * h];
			}

			//swap red and blue channels and flip rows vertically
			for (int i = 0; i < h; ++i) {
				for (int j = 0; j < w; ++j) {
					int pix = pixelData[i * w + j];
					// Example: pix 0xFF112233 gives pb 0x11 and pr 0x330000, and with the kept
					// bytes 0xFF002200 the result is 0xFF332211.
					int pb = (pix >> 16) & 0xff;
					int pr = (pix << 16) & 0x00ff0000;
					int pix1 = (pix & 0xff00ff00) | pr | pb;
					// Row i is written to row h-1-i, so the bottom row from glReadPixels becomes
					// the top row of the bitmap.
					cachedIntBuffer[(h - i - 1) * w + j] = pix1;
				}
			}
			mPreviewBitmap565.setPixels(cachedIntBuffer, 0, w, 0, 0, w, h);
		}
		return mPreviewBitmap565;
	}

	/**
	 * Compresses to JPEG at quality 92 in memory, then copies the bytes to the given path in
	 * chunks of up to 1 MiB. I/O errors are printed and swallowed, so the caller gets no failure
	 * signal.
	 */
	public void saveBitmap(Bitmap mPreviewBitmap565, String mScreenShotName) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		mPreviewBitmap565.compress(Bitmap.CompressFormat.JPEG, 92, bytes);
		byte[] img = bytes.toByteArray();
		ByteArrayInputStream inStream = new ByteArrayInputStream(img);
		try {
			File f = new File(mScreenShotName);
			FileOutputStream out = new FileOutputStream(f);
			byte[] buff = new byte[1048576];
			int len = 0;
			while ((len = inStream.read(buff)) > 0) {
				out.write(buff, 0, len);
			}

			inStream.close();
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
