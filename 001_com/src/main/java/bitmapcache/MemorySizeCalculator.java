/*
 * Exposes Glide's memory-size calculator under this package; the constructor is package-private,
 * so other code gets one through the nested builder.
 */
package bitmapcache;

import android.content.Context;

/**
 * The memory cache budget, worked out by Glide's calculator from the device's memory class and
 * screen size.
 */
public class MemorySizeCalculator extends com.bumptech.glide.load.engine.cache.MemorySizeCalculator {

	MemorySizeCalculator(Context context) {
		super(context);
	}

	public static class MemorySizeCalculatorBuilder {
		private final Context mContext;

		public MemorySizeCalculatorBuilder(Context context) {
			mContext = context;
		}

		/**
		 * Each call makes a new calculator from the stored context.
		 */
		public MemorySizeCalculator build() {
			return new MemorySizeCalculator(mContext);
		}
	}
}
