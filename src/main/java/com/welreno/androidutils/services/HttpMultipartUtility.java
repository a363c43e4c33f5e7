package com.welreno.androidutils.services;

import com.welreno.tango.player.utilities.ApiHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Sends a multipart/form-data request over HttpURLConnection: text fields and files are added in
 * order, and {@link #finish()} sends them and returns the server's answer. The body's length is
 * known before it is sent (files are streamed from disk, not held in memory), so the request
 * carries a Content-Length, as S3's form upload needs.
 */
public class HttpMultipartUtility {

  private static final String LINE_END = "\r\n";
  private static final Charset UTF_8 = Charset.forName("UTF-8");
  private static final int BUFFER_SIZE = 8192;

  private final HttpURLConnection connection;
  private final String boundary;
  /** Each part: a byte[] to send as it is, or a File whose bytes are sent. */
  private final List<Object> body = new ArrayList<>();

  /**
   * @param requestUrl where the form is sent (pointed elsewhere by {@link ApiHost}'s setting when its
   *     host is one of those it names)
   * @param method the HTTP method, such as "POST"
   */
  public HttpMultipartUtility(final String requestUrl, final String method) throws IOException {
    this.boundary = "----FormBoundary" + UUID.randomUUID().toString().replace("-", "");
    this.connection = (HttpURLConnection) new URL(ApiHost.rewrite(requestUrl)).openConnection();
    this.connection.setUseCaches(false);
    this.connection.setDoOutput(true);
    this.connection.setDoInput(true);
    this.connection.setRequestMethod(method);
    this.connection.setRequestProperty("Content-Type",
        "multipart/form-data; boundary=" + this.boundary);
  }

  /** Adds a text field. */
  public void addFormField(final String name, final String value) {
    this.body.add(text("--" + this.boundary + LINE_END
        + "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_END
        + LINE_END
        + value + LINE_END));
  }

  /** Adds a file, sent under its own name with a content type guessed from that name. */
  public void addFilePart(final String fieldName, final File file) {
    final String fileName = file.getName();
    String contentType = URLConnection.guessContentTypeFromName(fileName);
    if (contentType == null) {
      contentType = "application/octet-stream";
    }
    this.body.add(text("--" + this.boundary + LINE_END
        + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName
        + "\"" + LINE_END
        + "Content-Type: " + contentType + LINE_END
        + LINE_END));
    this.body.add(file);
    this.body.add(text(LINE_END));
  }

  /**
   * Sends the form and waits for the answer.
   *
   * @return the body of the server's answer
   * @throws IOException when sending fails or the server answers with a status other than 2xx
   */
  public String finish() throws IOException {
    final byte[] closing = text("--" + this.boundary + "--" + LINE_END);
    long length = closing.length;
    for (final Object part : this.body) {
      length += part instanceof File ? ((File) part).length() : ((byte[]) part).length;
    }

    try {
      this.connection.setFixedLengthStreamingMode(length);
      try (OutputStream out = this.connection.getOutputStream()) {
        final byte[] buffer = new byte[BUFFER_SIZE];
        for (final Object part : this.body) {
          if (part instanceof File) {
            try (InputStream in = new FileInputStream((File) part)) {
              int read;
              while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
              }
            }
          } else {
            out.write((byte[]) part);
          }
        }
        out.write(closing);
      }

      final int status = this.connection.getResponseCode();
      if (status < 200 || status > 299) {
        throw new IOException("Server answered " + status + ": "
            + read(this.connection.getErrorStream()));
      }
      return read(this.connection.getInputStream());
    } finally {
      this.connection.disconnect();
    }
  }

  private static byte[] text(final String text) {
    return text.getBytes(UTF_8);
  }

  private static String read(final InputStream stream) throws IOException {
    if (stream == null) {
      return "";
    }
    try (InputStream in = stream) {
      final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      final byte[] buffer = new byte[BUFFER_SIZE];
      int read;
      while ((read = in.read(buffer)) != -1) {
        bytes.write(buffer, 0, read);
      }
      return new String(bytes.toByteArray(), UTF_8);
    }
  }
}
