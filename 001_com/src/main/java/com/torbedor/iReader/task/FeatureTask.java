/*
 * Holds a fixed-length array of 64-bit flag words for one date. Callers either set a single bit by
 * word index and a bit number from 1 to 64, or overwrite a whole word with setFeature.
 */
package com.torbedor.iReader.task;

import java.util.Date;

public class FeatureTask extends DatedTask {
    private long[] featureBits;

    public FeatureTask(Date date, int count) {
        super(date);
        featureBits = new long[count];
    }

    public int getFeatureCount() {
        return featureBits == null ? 0 : featureBits.length;
    }

    /**
     * 不要修改返回的值，用setFeature完成操作
     *
     * @param index 哪位的特征标记
     * @return 返回读取的值
     * @throws IndexOutOfBoundsException 越界
     */
    public long getFeature(int index) throws IndexOutOfBoundsException {
        // Only the upper bound is checked here, and a negative index fails at the array access
        // with ArrayIndexOutOfBoundsException, which is a subclass of IndexOutOfBoundsException.
        if (index >= getFeatureCount()) {
            throw (new IndexOutOfBoundsException("Feature Index > Max"));
        }
        return featureBits[index];
    }

    /**
     * 该方法等同于
     * setFeature(index,getFeature(index)|(1<<(bit-1)))
     *
     * @param index 哪位的特征标记
     * @param bit   哪个bit位
     * @throws IndexOutOfBoundsException  越界
     * @throws IllegalArgumentException   bit error
     */
    public void setFeatureBit(int index, int bit) throws IndexOutOfBoundsException, IllegalArgumentException {

        if (index >= getFeatureCount()) {
            throw (new IndexOutOfBoundsException("Feature Index > Max"));
        }
        if (bit >= 1 && bit <= 64) {
            long flag = 1;
            // Bit numbers are 1-based: bit 1 sets the value 1, and bit 64 shifts by 63 to set the
            // sign bit. A long is needed because an int shift would wrap at 32.
            flag = flag << (bit - 1);
            featureBits[index] = featureBits[index] | flag;
        } else {
            throw (new IllegalArgumentException("FeatureBit Error"));
        }
    }

    /**
     * @param index   哪位的特征标记
     * @param feature 该位特征的值
     * @throws IndexOutOfBoundsException 越界
     */
    public void setFeature(int index, long feature) throws IndexOutOfBoundsException {
        if (index >= getFeatureCount()) {
            throw (new IndexOutOfBoundsException("Feature Index > Max"));
        }
        featureBits[index] = feature;
    }
}
