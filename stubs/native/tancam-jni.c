// Stands in for the native library tancam-jni that com.welreno.tancam.TanCam loads: its functions are
// called only by Unity's native side, which is not rebuilt, so this library is empty.
