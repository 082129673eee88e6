package kr.y2b.pentalk.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Releases the drawables held by views that are no longer shown.
 */
public class RecycleUtils {

	private RecycleUtils() {
	}

	/**
	 * Detaches the image and background drawables of every live view in the list and of all their
	 * children. The list itself is only read; the caller removes the entries afterwards.
	 */
	public static void recursiveRecycle(List<WeakReference<View>> views) {
		for (WeakReference<View> ref : views) {
			if (ref != null) {
				recursiveRecycle(ref.get());
			}
		}
	}

	/**
	 * Drawables are detached, not recycled: they may be shared resource drawables that another
	 * view still shows.
	 */
	private static void recursiveRecycle(View view) {
		if (view == null) {
			return;
		}
		view.setBackgroundDrawable(null);

		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				recursiveRecycle(group.getChildAt(i));
			}
		}
		if (view instanceof ImageView) {
			((ImageView) view).setImageDrawable(null);
		}
	}
}
