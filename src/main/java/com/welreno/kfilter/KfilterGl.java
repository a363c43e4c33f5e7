package com.welreno.kfilter;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The OpenGL ES 2 work shared by {@link KfilterProcessor} (video saving) and
 * {@link com.welreno.kfilter.view.VideoTextureRenderer} (video preview): an EGL context with a
 * window surface, and a drawer that lays a video frame (an external OES texture) and then the
 * filter's overlay layer (a bitmap) into a viewport. Every call must come from the thread the EGL
 * context is current on.
 */
public final class KfilterGl {

  private KfilterGl() {
  }

  /** An EGL display, config and OpenGL ES 2 context, with window surfaces made on them. */
  public static final class Egl {

    /** EGL_RECORDABLE_ANDROID: the surface feeds a video encoder. */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private EGLDisplay display;
    private EGLContext context;
    private EGLConfig config;

    /**
     * @param recordable true when the window surfaces will be a MediaCodec encoder's input
     * @throws IllegalStateException when EGL can't be set up (no display, config or context)
     */
    public Egl(final boolean recordable) {
      this.display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
      if (this.display == null || this.display == EGL14.EGL_NO_DISPLAY) {
        throw new IllegalStateException("No EGL display");
      }
      final int[] version = new int[2];
      if (!EGL14.eglInitialize(this.display, version, 0, version, 1)) {
        this.display = null;
        throw new IllegalStateException("EGL can't be initialised: " + eglError());
      }

      final int[] attributes = {
          EGL14.EGL_RED_SIZE, 8,
          EGL14.EGL_GREEN_SIZE, 8,
          EGL14.EGL_BLUE_SIZE, 8,
          EGL14.EGL_ALPHA_SIZE, 8,
          EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
          recordable ? EGL_RECORDABLE_ANDROID : EGL14.EGL_NONE, 1,
          EGL14.EGL_NONE
      };
      final EGLConfig[] configs = new EGLConfig[1];
      final int[] count = new int[1];
      if (!EGL14.eglChooseConfig(this.display, attributes, 0, configs, 0, 1, count, 0)
          || count[0] < 1 || configs[0] == null) {
        this.release();
        throw new IllegalStateException("No EGL config for RGBA8888 / ES2: " + eglError());
      }
      this.config = configs[0];

      final int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
      this.context = EGL14.eglCreateContext(this.display, this.config, EGL14.EGL_NO_CONTEXT,
          contextAttributes, 0);
      if (this.context == null || this.context == EGL14.EGL_NO_CONTEXT) {
        this.context = null;
        this.release();
        throw new IllegalStateException("No EGL context: " + eglError());
      }
    }

    /** A window surface on a {@link android.view.Surface} or a {@link SurfaceTexture}. */
    public EGLSurface createWindowSurface(final Object surface) {
      final EGLSurface eglSurface = EGL14.eglCreateWindowSurface(this.display, this.config, surface,
          new int[]{EGL14.EGL_NONE}, 0);
      if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE) {
        throw new IllegalStateException("No EGL window surface: " + eglError());
      }
      return eglSurface;
    }

    public void makeCurrent(final EGLSurface surface) {
      if (!EGL14.eglMakeCurrent(this.display, surface, surface, this.context)) {
        throw new IllegalStateException("eglMakeCurrent failed: " + eglError());
      }
    }

    public void swapBuffers(final EGLSurface surface) {
      if (!EGL14.eglSwapBuffers(this.display, surface)) {
        throw new IllegalStateException("eglSwapBuffers failed: " + eglError());
      }
    }

    /** Stamps the next frame swapped on an encoder's surface. */
    public void setPresentationTime(final EGLSurface surface, final long nanoseconds) {
      EGLExt.eglPresentationTimeANDROID(this.display, surface, nanoseconds);
    }

    public void releaseSurface(final EGLSurface surface) {
      if (this.display != null && surface != null) {
        EGL14.eglDestroySurface(this.display, surface);
      }
    }

    public void release() {
      if (this.display == null) {
        return;
      }
      EGL14.eglMakeCurrent(this.display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
          EGL14.EGL_NO_CONTEXT);
      if (this.context != null) {
        EGL14.eglDestroyContext(this.display, this.context);
      }
      EGL14.eglReleaseThread();
      EGL14.eglTerminate(this.display);
      this.display = null;
      this.context = null;
      this.config = null;
    }

    private static String eglError() {
      return "0x" + Integer.toHexString(EGL14.eglGetError());
    }
  }

  /**
   * Draws a video frame from an external OES texture, then the overlay layer over it with
   * (premultiplied) alpha blending.
   */
  public static final class Drawer {

    private static final String VERTEX_SHADER =
        "uniform mat4 uTexMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_Position = aPosition;\n"
            + "  vTexCoord = (uTexMatrix * aTexCoord).xy;\n"
            + "}\n";

    private static final String FRAGMENT_SHADER_OES =
        "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform samplerExternalOES uTexture;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(uTexture, vTexCoord);\n"
            + "}\n";

    private static final String FRAGMENT_SHADER_2D =
        "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D uTexture;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(uTexture, vTexCoord);\n"
            + "}\n";

    /** A quad over the whole viewport, as a triangle strip. */
    private static final float[] POSITIONS = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    private static final float[] TEX_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    /** Bitmap rows are stored top first, so the overlay's t coordinate is flipped. */
    private static final float[] FLIP_VERTICAL = {
        1f, 0f, 0f, 0f,
        0f, -1f, 0f, 0f,
        0f, 0f, 1f, 0f,
        0f, 1f, 0f, 1f
    };

    private final FloatBuffer positions = floatBuffer(POSITIONS);
    private final FloatBuffer texCoords = floatBuffer(TEX_COORDS);
    private int oesProgram;
    private int textureProgram;
    private int overlayTexture;

    public Drawer() {
      this.oesProgram = buildProgram(VERTEX_SHADER, FRAGMENT_SHADER_OES);
      this.textureProgram = buildProgram(VERTEX_SHADER, FRAGMENT_SHADER_2D);
    }

    /** A new external texture for a {@link SurfaceTexture} that a decoder or player fills. */
    public int createOesTexture() {
      final int[] textures = new int[1];
      GLES20.glGenTextures(1, textures, 0);
      if (textures[0] == 0) {
        throw new IllegalStateException("glGenTextures gave no texture");
      }
      GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
      GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER,
          GLES20.GL_LINEAR);
      GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER,
          GLES20.GL_LINEAR);
      GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S,
          GLES20.GL_CLAMP_TO_EDGE);
      GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T,
          GLES20.GL_CLAMP_TO_EDGE);
      return textures[0];
    }

    /** Uploads the layer drawn over every frame; null draws none. */
    public void setOverlay(final Bitmap overlay) {
      if (this.overlayTexture != 0) {
        GLES20.glDeleteTextures(1, new int[]{this.overlayTexture}, 0);
        this.overlayTexture = 0;
      }
      if (overlay == null) {
        return;
      }
      final int[] textures = new int[1];
      GLES20.glGenTextures(1, textures, 0);
      this.overlayTexture = textures[0];
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.overlayTexture);
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
          GLES20.GL_CLAMP_TO_EDGE);
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
          GLES20.GL_CLAMP_TO_EDGE);
      GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, overlay, 0);
    }

    /** Clears the whole surface to black. */
    public void clear(final int width, final int height) {
      GLES20.glViewport(0, 0, width, height);
      GLES20.glClearColor(0f, 0f, 0f, 1f);
      GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    /**
     * Draws the frame of {@code oesTexture}, sampled through {@code texMatrix} (the
     * SurfaceTexture's transform), into the viewport, then the overlay layer over it.
     */
    public void drawFrame(final int oesTexture, final float[] texMatrix,
        final int x, final int y, final int width, final int height) {
      GLES20.glViewport(x, y, width, height);
      GLES20.glDisable(GLES20.GL_BLEND);
      this.drawQuad(this.oesProgram, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTexture, texMatrix);

      if (this.overlayTexture != 0) {
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        this.drawQuad(this.textureProgram, GLES20.GL_TEXTURE_2D, this.overlayTexture,
            FLIP_VERTICAL);
        GLES20.glDisable(GLES20.GL_BLEND);
      }
    }

    public void release() {
      this.setOverlay(null);
      if (this.oesProgram != 0) {
        GLES20.glDeleteProgram(this.oesProgram);
        this.oesProgram = 0;
      }
      if (this.textureProgram != 0) {
        GLES20.glDeleteProgram(this.textureProgram);
        this.textureProgram = 0;
      }
    }

    private void drawQuad(final int program, final int target, final int texture,
        final float[] texMatrix) {
      GLES20.glUseProgram(program);
      GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
      GLES20.glBindTexture(target, texture);
      GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTexture"), 0);
      GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false,
          texMatrix, 0);

      final int position = GLES20.glGetAttribLocation(program, "aPosition");
      final int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
      GLES20.glEnableVertexAttribArray(position);
      GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, this.positions);
      GLES20.glEnableVertexAttribArray(texCoord);
      GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, this.texCoords);

      GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

      GLES20.glDisableVertexAttribArray(position);
      GLES20.glDisableVertexAttribArray(texCoord);
      GLES20.glBindTexture(target, 0);
      GLES20.glUseProgram(0);
    }

    private static int buildProgram(final String vertexSource, final String fragmentSource) {
      final int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
      final int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
      final int program = GLES20.glCreateProgram();
      if (program == 0) {
        throw new IllegalStateException("glCreateProgram gave no program");
      }
      GLES20.glAttachShader(program, vertexShader);
      GLES20.glAttachShader(program, fragmentShader);
      GLES20.glLinkProgram(program);
      GLES20.glDeleteShader(vertexShader);
      GLES20.glDeleteShader(fragmentShader);
      final int[] status = new int[1];
      GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
      if (status[0] != GLES20.GL_TRUE) {
        final String log = GLES20.glGetProgramInfoLog(program);
        GLES20.glDeleteProgram(program);
        throw new IllegalStateException("Program doesn't link: " + log);
      }
      return program;
    }

    private static int compileShader(final int type, final String source) {
      final int shader = GLES20.glCreateShader(type);
      if (shader == 0) {
        throw new IllegalStateException("glCreateShader gave no shader");
      }
      GLES20.glShaderSource(shader, source);
      GLES20.glCompileShader(shader);
      final int[] status = new int[1];
      GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
      if (status[0] != GLES20.GL_TRUE) {
        final String log = GLES20.glGetShaderInfoLog(shader);
        GLES20.glDeleteShader(shader);
        throw new IllegalStateException("Shader doesn't compile: " + log);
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
}
