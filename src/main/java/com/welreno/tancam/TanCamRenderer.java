package com.welreno.tancam;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Owns the camera's external (OES) texture, which the camera drivers feed through a SurfaceTexture,
 * and draws it, turned to the display's orientation, into the preview texture the host (Unity)
 * samples. Written with OpenGL ES 2; every member must be called on the host's GL thread, with the
 * host's context current. {@link #update()} leaves the host's GL state (framebuffer, viewport,
 * program, capabilities) as it found it.
 */
public class TanCamRenderer {

  private static final String TAG = "TanCamRenderer";

  private static final String VERTEX_SHADER =
      "uniform mat4 uTexMatrix;\n"
          + "attribute vec4 aPosition;\n"
          + "attribute vec4 aTexCoord;\n"
          + "varying vec2 vTexCoord;\n"
          + "void main() {\n"
          + "  gl_Position = aPosition;\n"
          + "  vTexCoord = (uTexMatrix * aTexCoord).xy;\n"
          + "}\n";

  private static final String FRAGMENT_SHADER =
      "#extension GL_OES_EGL_image_external : require\n"
          + "precision mediump float;\n"
          + "varying vec2 vTexCoord;\n"
          + "uniform samplerExternalOES uTexture;\n"
          + "void main() {\n"
          + "  gl_FragColor = texture2D(uTexture, vTexCoord);\n"
          + "}\n";

  /** A quad over the whole viewport, as a triangle strip. */
  private static final float[] POSITIONS = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
  private static final float[] TEX_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

  private final FloatBuffer positions = floatBuffer(POSITIONS);
  private final FloatBuffer texCoords = floatBuffer(TEX_COORDS);
  private final float[] texMatrix = new float[16];

  private int cameraTexture;
  private int previewTexture;
  private int renderTexture;
  private int renderWidth;
  private int renderHeight;
  private int framebuffer;
  private int program;

  public TanCamRenderer() {
    this.setOrientation(0, 1);
  }

  /**
   * Sets how the camera's image is turned when drawn into the preview texture.
   *
   * @param quarterTurns quarter turns (counter-clockwise) of the camera's image; any whole number,
   *     taken modulo 4 (Camera2Driver gives sensorOrientation / 90 - 1, so a sensor mounted at 90°
   *     needs none)
   * @param horizontalScale 1 keeps the image as the camera gives it, -1 mirrors it left to right
   */
  public void setOrientation(final int quarterTurns, final int horizontalScale) {
    texMatrix(quarterTurns, horizontalScale, this.texMatrix);
  }

  /**
   * The matrix applied to the quad's texture coordinates: the camera buffer's rows come top row
   * first, so the image is first flipped upright, then mirrored and turned about the centre.
   */
  static float[] texMatrix(final int quarterTurns, final int horizontalScale, final float[] out) {
    final int turns = ((quarterTurns % 4) + 4) % 4;
    Matrix.setIdentityM(out, 0);
    Matrix.translateM(out, 0, 0.5f, 0.5f, 0f);
    Matrix.rotateM(out, 0, 90f * turns, 0f, 0f, 1f);
    Matrix.scaleM(out, 0, horizontalScale < 0 ? -1f : 1f, -1f, 1f);
    Matrix.translateM(out, 0, -0.5f, -0.5f, 0f);
    return out;
  }

  /** The camera's external texture; made on first call, and again after {@link #flushCameraTexture()}. */
  public int getCameraTexture() {
    if (this.cameraTexture == 0) {
      final int[] textures = new int[1];
      GLES20.glGenTextures(1, textures, 0);
      this.cameraTexture = textures[0];
      if (this.cameraTexture == 0) {
        Log.e(TAG, "No camera texture: GL error 0x" + Integer.toHexString(GLES20.glGetError()));
        return 0;
      }
      GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, this.cameraTexture);
      GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER,
          GLES20.GL_LINEAR);
      GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER,
          GLES20.GL_LINEAR);
      GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S,
          GLES20.GL_CLAMP_TO_EDGE);
      GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T,
          GLES20.GL_CLAMP_TO_EDGE);
      GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
    }
    return this.cameraTexture;
  }

  /**
   * Deletes the camera texture (its SurfaceTexture is about to be released); the next
   * {@link #getCameraTexture()} makes a new one.
   */
  public void flushCameraTexture() {
    if (this.cameraTexture != 0) {
      GLES20.glDeleteTextures(1, new int[]{this.cameraTexture}, 0);
      this.cameraTexture = 0;
    }
  }

  /** A new RGBA texture of the given size for the host to show; 0 when GL gives none. */
  public int createPreviewTexture(final int width, final int height) {
    final int[] textures = new int[1];
    GLES20.glGenTextures(1, textures, 0);
    if (textures[0] == 0) {
      Log.e(TAG, "No preview texture: GL error 0x" + Integer.toHexString(GLES20.glGetError()));
      return 0;
    }
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA,
        GLES20.GL_UNSIGNED_BYTE, null);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    this.previewTexture = textures[0];
    return textures[0];
  }

  /** Makes {@code texture} ({@code width} x {@code height}) the target of {@link #update()}. */
  public void setRenderTexture(final int texture, final int width, final int height) {
    this.deleteFramebuffer();
    this.renderTexture = texture;
    this.renderWidth = width;
    this.renderHeight = height;
    if (texture == 0) {
      return;
    }

    final int[] previous = new int[1];
    GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, previous, 0);
    final int[] framebuffers = new int[1];
    GLES20.glGenFramebuffers(1, framebuffers, 0);
    this.framebuffer = framebuffers[0];
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.framebuffer);
    GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
        GLES20.GL_TEXTURE_2D, texture, 0);
    final int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, previous[0]);
    if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
      Log.e(TAG, "Preview texture " + texture + " can't be drawn into: framebuffer status 0x"
          + Integer.toHexString(status));
      this.deleteFramebuffer();
    }
  }

  /** Stops drawing into the render texture and deletes the preview texture made here. */
  public void unsetRenderTexture() {
    this.deleteFramebuffer();
    if (this.previewTexture != 0) {
      GLES20.glDeleteTextures(1, new int[]{this.previewTexture}, 0);
      this.previewTexture = 0;
    }
    this.renderTexture = 0;
    this.renderWidth = 0;
    this.renderHeight = 0;
  }

  /**
   * Draws the camera texture's latest image (the driver has just called updateTexImage) into the
   * render texture; does nothing while either texture is missing.
   */
  public void update() {
    if (this.cameraTexture == 0 || this.framebuffer == 0) {
      return;
    }
    if (this.program == 0) {
      this.program = buildProgram();
      if (this.program == 0) {
        return;
      }
    }

    final int[] framebuffer = new int[1];
    final int[] viewport = new int[4];
    final int[] program = new int[1];
    final int[] arrayBuffer = new int[1];
    final int[] activeTexture = new int[1];
    GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, framebuffer, 0);
    GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
    GLES20.glGetIntegerv(GLES20.GL_CURRENT_PROGRAM, program, 0);
    GLES20.glGetIntegerv(GLES20.GL_ARRAY_BUFFER_BINDING, arrayBuffer, 0);
    GLES20.glGetIntegerv(GLES20.GL_ACTIVE_TEXTURE, activeTexture, 0);
    final boolean blend = GLES20.glIsEnabled(GLES20.GL_BLEND);
    final boolean depthTest = GLES20.glIsEnabled(GLES20.GL_DEPTH_TEST);
    final boolean cullFace = GLES20.glIsEnabled(GLES20.GL_CULL_FACE);
    final boolean scissorTest = GLES20.glIsEnabled(GLES20.GL_SCISSOR_TEST);

    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.framebuffer);
    GLES20.glViewport(0, 0, this.renderWidth, this.renderHeight);
    GLES20.glDisable(GLES20.GL_BLEND);
    GLES20.glDisable(GLES20.GL_DEPTH_TEST);
    GLES20.glDisable(GLES20.GL_CULL_FACE);
    GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

    GLES20.glUseProgram(this.program);
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, this.cameraTexture);
    GLES20.glUniform1i(GLES20.glGetUniformLocation(this.program, "uTexture"), 0);
    GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(this.program, "uTexMatrix"), 1, false,
        this.texMatrix, 0);
    final int position = GLES20.glGetAttribLocation(this.program, "aPosition");
    final int texCoord = GLES20.glGetAttribLocation(this.program, "aTexCoord");
    GLES20.glEnableVertexAttribArray(position);
    GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, this.positions);
    GLES20.glEnableVertexAttribArray(texCoord);
    GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, this.texCoords);
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    GLES20.glDisableVertexAttribArray(position);
    GLES20.glDisableVertexAttribArray(texCoord);
    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);

    GLES20.glActiveTexture(activeTexture[0]);
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, arrayBuffer[0]);
    GLES20.glUseProgram(program[0]);
    GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
    setEnabled(GLES20.GL_BLEND, blend);
    setEnabled(GLES20.GL_DEPTH_TEST, depthTest);
    setEnabled(GLES20.GL_CULL_FACE, cullFace);
    setEnabled(GLES20.GL_SCISSOR_TEST, scissorTest);
  }

  private void deleteFramebuffer() {
    if (this.framebuffer != 0) {
      GLES20.glDeleteFramebuffers(1, new int[]{this.framebuffer}, 0);
      this.framebuffer = 0;
    }
  }

  private static void setEnabled(final int capability, final boolean enabled) {
    if (enabled) {
      GLES20.glEnable(capability);
    } else {
      GLES20.glDisable(capability);
    }
  }

  /** The camera program; 0 (logged) when it doesn't build. */
  private static int buildProgram() {
    final int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
    final int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
    if (vertexShader == 0 || fragmentShader == 0) {
      return 0;
    }
    final int program = GLES20.glCreateProgram();
    if (program == 0) {
      Log.e(TAG, "glCreateProgram gave no program");
      return 0;
    }
    GLES20.glAttachShader(program, vertexShader);
    GLES20.glAttachShader(program, fragmentShader);
    GLES20.glLinkProgram(program);
    GLES20.glDeleteShader(vertexShader);
    GLES20.glDeleteShader(fragmentShader);
    final int[] status = new int[1];
    GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
    if (status[0] != GLES20.GL_TRUE) {
      Log.e(TAG, "Camera program doesn't link: " + GLES20.glGetProgramInfoLog(program));
      GLES20.glDeleteProgram(program);
      return 0;
    }
    return program;
  }

  private static int compileShader(final int type, final String source) {
    final int shader = GLES20.glCreateShader(type);
    if (shader == 0) {
      Log.e(TAG, "glCreateShader gave no shader");
      return 0;
    }
    GLES20.glShaderSource(shader, source);
    GLES20.glCompileShader(shader);
    final int[] status = new int[1];
    GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
    if (status[0] != GLES20.GL_TRUE) {
      Log.e(TAG, "Camera shader doesn't compile: " + GLES20.glGetShaderInfoLog(shader));
      GLES20.glDeleteShader(shader);
      return 0;
    }
    return shader;
  }

  private static FloatBuffer floatBuffer(final float[] values) {
    final FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
        .order(ByteOrder.nativeOrder())
        .asFloatBuffer();
    buffer.put(values).position(0);
    return buffer;
  }
}
