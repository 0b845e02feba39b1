/*
 * Sets up EGL step by step (display, initialize, an ES 2 pbuffer config, a context and a 1x1
 * surface), reads GL_EXTENSIONS while they are current, then undoes the steps in reverse and
 * terminates the display. The TreeSet both sorts the names and drops duplicates.
 */
package cobalt.blackberry.googleid;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Reads the OpenGL ES extension names through a temporary EGL context on a 1x1 pbuffer. The list
 * is sorted, and empty when no context can be made or the driver names none.
 */
public class GlExtensionReader {

	public List<String> getGlExtensions() {
		Set<String> extensions = new TreeSet<>();
		EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		int[] version = new int[2];
		// The major version goes to version[0] and the minor to version[1]; an early return here
		// skips eglTerminate, since nothing was initialized.
		if (display.equals(EGL14.EGL_NO_DISPLAY) || !EGL14.eglInitialize(display, version, 0, version, 1)) {
			return new ArrayList<>(extensions);
		}
		int[] configAttributes = {EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
				EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
		EGLConfig[] configs = new EGLConfig[1];
		int[] configCount = new int[1];
		if (EGL14.eglChooseConfig(display, configAttributes, 0, configs, 0, 1, configCount, 0)
				&& configCount[0] > 0) {
			EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
					new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
			EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0],
					new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
			if (EGL14.eglMakeCurrent(display, surface, surface, context)) {
				String names = GLES20.glGetString(GLES20.GL_EXTENSIONS);
				if (names != null) {
					// Splitting on one space leaves empty strings where spaces repeat or lead,
					// e.g. "A  B" gives A, an empty string and B, so empties are skipped.
					for (String name : names.split(" ")) {
						if (!name.isEmpty()) {
							extensions.add(name);
						}
					}
				}
				// Unbinds the context before it is destroyed, so this thread isn't left with it
				// current.
				EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
						EGL14.EGL_NO_CONTEXT);
			}
			EGL14.eglDestroySurface(display, surface);
			EGL14.eglDestroyContext(display, context);
		}
		EGL14.eglTerminate(display);
		return new ArrayList<>(extensions);
	}
}
