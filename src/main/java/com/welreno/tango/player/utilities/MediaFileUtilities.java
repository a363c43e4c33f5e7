/*
 * Builds a display summary of a media file on disk. getMediaFileInfo checks that the file exists,
 * formats its modification time and size for the given context, and splits off the directory and
 * extension. It then classifies the file as video or image from that extension and reads its pixel
 * size the way that type needs. Every value is returned as a preformatted string inside a
 * MediaFileInfo, so callers can show them without reading the file again.
 */
package com.welreno.tango.player.utilities;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.format.DateUtils;
import android.text.format.Formatter;

import java.io.File;

public class MediaFileUtilities
{
	/**
	 * Type tags stored in MediaFileInfo.fileType; getMediaType returns one of these two, and
	 * getFileWidthHeight branches on them.
	 */
	public static final String MEDIA_IMAGE = "media_image";
	public static final String MEDIA_VIDEO = "media_video";

	/**
	 * Returns null when nothing exists at path; otherwise every field of the result is filled.
	 */
	@Nullable
	public static MediaFileInfo getMediaFileInfo(@NonNull Context context, @NonNull String path)
	{
		File file = new File(path);
		if (file.exists())
		{
			String modifiedDate = DateUtils.formatDateTime(context, file.lastModified(),
					DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
			// Keeps the directory with its trailing slash, e.g. "/sdcard/Movies/clip.mp4" gives
			// "/sdcard/Movies/"; a path with no slash gives lastIndexOf -1 and so an empty string.
			String filePath = file.getPath().substring(0, file.getPath().lastIndexOf('/') + 1);
			String fileSize = Formatter.formatFileSize(context, file.length());
			String fileExtension = getFileExtension(file.getPath());

			String fileType = MediaFileUtilities.getMediaType(fileExtension);
			String widthHeight = MediaFileUtilities.getFileWidthHeight(file, fileType);

			return new MediaFileInfo(file.getName(), filePath, modifiedDate,
					fileExtension, fileSize, widthHeight, fileType);
		} else
		{
			return null;
		}
	}

	/**
	 * Only an "mp4" extension, in any letter case, counts as video; every other extension,
	 * including an unrecognised one, is treated as an image.
	 */
	private static String getMediaType(String extension)
	{
		if ("mp4".equalsIgnoreCase(extension))
		{
			return MEDIA_VIDEO;
		} else
		{
			return MEDIA_IMAGE;
		}
	}

	/**
	 * Returns "widthxheight", e.g. "1920x1080"; videos are read from container metadata, images by
	 * decoding only the bitmap header.
	 */
	private static String getFileWidthHeight(File file, String fileType)
	{
		String widthHeight;
		if (MEDIA_VIDEO.equals(fileType))
		{
			MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
			metaRetriever.setDataSource(file.getPath());

			String height = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
			String width = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
			widthHeight = width + "x" + height;
		} else
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decodes the bounds only, so no pixel memory is allocated; decodeFile's return value
			// is ignored and the size is taken from outWidth and outHeight.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getPath(), options);

			widthHeight = options.outWidth + "x" + options.outHeight;
		}
		return widthHeight;
	}

	/**
	 * Returns the text after the last dot, e.g. "clip.MP4" gives "MP4"; when there is no dot, or
	 * the dot is the last character, the whole input path is returned unchanged.
	 */
	private static String getFileExtension(String path)
	{
		String extension = path;
		if (path.contains(".") && path.lastIndexOf('.') < (path.length() - 1))
		{
			extension = path.substring(path.lastIndexOf('.') + 1, path.length());
		}

		return extension;
	}

	/**
	 * Immutable result holder; only getMediaFileInfo can create one, because the constructor is
	 * private.
	 */
	public static class MediaFileInfo
	{
		private String name;
		private String path;
		private String modifiedDate;
		private String extension;
		private String fileSize;
		private String resolution;
		private String fileType;

		private MediaFileInfo(String name, String path, String modifiedDate, String extension,
		                      String fileSize, String resolution, String fileType)
		{
			this.name = name;
			this.path = path;
			this.modifiedDate = modifiedDate;
			this.extension = extension;
			this.fileSize = fileSize;
			this.resolution = resolution;
			this.fileType = fileType;
		}

		public String getName()
		{
			return name;
		}

		public String getPath()
		{
			return path;
		}

		public String getModifiedDate()
		{
			return modifiedDate;
		}

		public String getExtension()
		{
			return extension;
		}

		public String getFileSize()
		{
			return fileSize;
		}

		public String getResolution()
		{
			return resolution;
		}

		public String getFileType()
		{
			return fileType;
		}
	}
}
