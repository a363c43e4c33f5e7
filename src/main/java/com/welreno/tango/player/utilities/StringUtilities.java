/*
 * Small stateless string helpers: reducing a UUID string to a long, a bounded recursive edit
 * distance, styling the first occurrence of a substring, and splitting deep-link URLs into a
 * target and an id.
 */
package com.welreno.tango.player.utilities;

import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Pair;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.UUID;

public class StringUtilities
{
	/**
	 * Writes the least and then the most significant halves into 16 bytes and reads them back as a
	 * big-endian BigInteger. longValue keeps the low-order 64 bits, which are the last eight bytes
	 * written, so the result equals the UUID's most significant bits. UUID.fromString throws
	 * IllegalArgumentException for a malformed string.
	 */
	public static long stringUuidToLong(String hexUuid)
	{
		UUID poseUuid = UUID.fromString(hexUuid);
		ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[16]);
		byteBuffer.putLong(poseUuid.getLeastSignificantBits());
		byteBuffer.putLong(poseUuid.getMostSignificantBits());

		BigInteger bi = new BigInteger(byteBuffer.array());

		return bi.longValue();
	}

	/**
	 * Example: "cat" and "cut" with maxDistance 1 give 1. Paths whose accumulated cost passes
	 * maxDistance are abandoned by returning 1000000, so a result above maxDistance is not the
	 * exact distance.
	 */
	public static int getStringDistance(String matchString, String targetString, int maxDistance)
	{
		return levenshteinDistance(matchString, matchString.length(), targetString, targetString.length(), maxDistance, 0);
	}

	/**
	 * Each call branches three ways (delete, insert, substitute), so the work grows exponentially
	 * with string length unless maxDistance prunes the branches early.
	 */
	private static int levenshteinDistance(String s1, int s1Length, String s2, int s2Length, int maxDistance, int currentDistance)
	{
		// save ourselves some time if we're over the max distance
		if (currentDistance > maxDistance)
			return 1000000;

		// base case
		if (s1Length == 0)
			return s2Length;
		if (s2Length == 0)
			return s1Length;

		// cost is 0 when the last characters match, so the diagonal step then adds nothing to the
		// distance or to the used budget.
		int cost = (s1.charAt(s1Length - 1) == s2.charAt(s2Length - 1)) ? 0 : 1;

		// recurse at least once - getting minimum cost of deleting a char, inserting a char and substituting a char.
		int distance = levenshteinDistance(s1, s1Length - 1, s2, s2Length, maxDistance, currentDistance + 1) + 1;
		distance = Math.min(distance, levenshteinDistance(s1, s1Length, s2, s2Length - 1, maxDistance, currentDistance + 1) + 1);
		return Math.min(distance, levenshteinDistance(s1, s1Length - 1, s2, s2Length - 1, maxDistance, currentDistance + cost) + cost);
	}

	/**
	 * Styles only the first occurrence; the inclusive flags make text inserted at either edge of
	 * the span take on the style.
	 */
	public static CharSequence addStyleToSubstring(String sequence, String substring, Object style)
	{
		SpannableStringBuilder ssb = new SpannableStringBuilder(sequence);
		int start = sequence.indexOf(substring);
		ssb.setSpan(style, start, start + substring.length(),
				Spannable.SPAN_INCLUSIVE_INCLUSIVE);

		return ssb;
	}

	@Nullable
	public static Pair<String, String> getDataFromUrl(@Nullable String url)
	{
		// Returns (second-to-last segment, last segment) only for URLs with at least four path
		// segments, e.g. "/app/holo/PROMOTION/<id>" gives ("PROMOTION", "<id>").
		if (!TextUtils.isEmpty(url) && url.length() > 1)
		{
			Uri uri = Uri.parse(url);

			List<String> pathSegments = uri.getPathSegments();
			int segmentSize = pathSegments.size();

			// URLs with fewer than four path segments, and empty or one-character urls, fall
			// through to null.
			if (segmentSize >= 4)
			{
				String linkId = pathSegments.get(segmentSize - 1);

				String linkTarget = pathSegments.get(segmentSize - 2);

				return new Pair<>(linkTarget, linkId);
			}
		}


		return null;
	}
}
