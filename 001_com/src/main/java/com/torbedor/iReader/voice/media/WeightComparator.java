/*
 * Orders PlaybackCallbacks by ascending weight. Both arguments must be PlaybackCallback instances,
 * or the cast fails.
 */
package com.torbedor.iReader.voice.media;

import java.util.Comparator;

/**
 * 经常有多个类需要依照权重通知的情况下,用同组构件来保证权重
 *
 * @param <I>
 */
public class WeightComparator<I> implements Comparator {
    private static int weightSeed = 1;

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareWeight((PlaybackCallback) lhs, (PlaybackCallback) rhs);
    }

    public static int nextWeight() {
        // The seed starts at 1, so the first call returns 2, which sits after the defaults of 0
        // and 1.
        return ++weightSeed;
    }

    public int compareWeight(PlaybackCallback lhs, PlaybackCallback rhs) {
        return lhs.getWeight() - rhs.getWeight();
    }

}
