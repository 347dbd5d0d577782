// Stand-in for the glob3 mobile library (org.glob3.mobile), written for this app: only what the app calls.
package org.glob3.mobile.specific;

import android.os.Handler;
import android.os.Looper;

import org.glob3.mobile.generated.G3MContext;
import org.glob3.mobile.generated.GTask;
import org.glob3.mobile.generated.IThreadUtils;

/** The "renderer thread" is the main thread: tasks are posted to the main looper. */
public class ThreadUtils_Android extends IThreadUtils {
	private G3MContext _context;

	public void initialize(G3MContext context) {
		_context = context;
	}

	@Override
	public void invokeInRendererThread(final GTask task, final boolean autoDelete) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				task.run(_context);
				if (autoDelete) {
					task.dispose();
				}
			}
		});
	}
}
