/*
 * Calls View.setBackground and Bitmap's reconfigure and getAllocationByteCount through reflection.
 * When a method cannot be found or invoked, callers get a status of false or a value of -1 instead
 * of an exception. Each nested helper looks up its Method objects lazily and caches them in static
 * fields. The public static methods at the bottom only forward to those helpers.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.reflect.Method;

public class CompatUtils {
	private static class ViewCompat2 {
		/**
		 * Stays null until a lookup succeeds, so a failed lookup is tried again on the next call.
		 */
		private static Method setBackgroundMethod = null;

		static boolean loadMethod() {
			boolean loaded = true;
			if (setBackgroundMethod == null) {
				try {
					Class<?> clazz = Class.forName("android.view.View");
					setBackgroundMethod = clazz.getMethod("setBackground", Drawable.class);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
					loaded = false;
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
					loaded = false;
				}
			}

			return loaded;
		}

		static boolean setBackground(View view ,Drawable drawable){
			boolean result = false;
			// Returns false without invoking when the lookup failed. Any exception from invoke,
			// including one thrown inside setBackground itself, is also reported as false.
			if(loadMethod()){
				try {
					setBackgroundMethod.invoke(view, drawable);
					result = true;
				} catch (Exception e) {
					result = false;
				}
			}
			
			return result;
		}
	}

	private static class BitmapCompat {
		private static Method reconfigureMethod = null;
		private static Method allocationByteCountMethod = null;

		static boolean loadMethods() {
			boolean loaded = true;
			// Only reconfigureMethod is tested, so once it has been found both lookups are skipped
			// on every later call.
			if (reconfigureMethod == null) {
				try {
					Class<?> clazz = Class.forName("android.graphics.Bitmap");
					reconfigureMethod = clazz.getMethod("reconfigure",
							int.class, int.class, Bitmap.Config.class);
					allocationByteCountMethod = clazz.getMethod("getAllocationByteCount");
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
					loaded = false;
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
					loaded = false;
				}
			}

			return loaded;
		}

		static boolean reconfigure(Bitmap bitmap, int width, int height,
				Bitmap.Config config) {
			boolean result = false;
			if (loadMethods()) {
				try {
					reconfigureMethod.invoke(bitmap, width, height, config);
					result = true;
				} catch (Exception e) {
					result = false;
				}
			}
			return result;
		}
		
		static int getAllocationByteCount(Bitmap bitmap){
			// -1 means either the lookup or the call failed. The empty catch below keeps that
			// value, so the caller cannot tell which step went wrong.
			int result = -1;
			
			if(!loadMethods()){
				return result;
			}
			
			try {
				result = (Integer)allocationByteCountMethod.invoke(bitmap);
			} catch (Exception e) {
			}
			
			return result;
		}
	}
	
	public static boolean setViewBackground(View view ,Drawable drawable){
		return ViewCompat2.setBackground(view, drawable);
	}

	public static boolean reconfigureBitmap(Bitmap bitmap, int width,
			int height, Bitmap.Config config) {
		return BitmapCompat.reconfigure(bitmap, width, height, config);
	}
	
	public static int getAllocationByteCount(Bitmap bitmap) {
		return BitmapCompat.getAllocationByteCount(bitmap);
	}
}
