/*
 * Serializes one detected road bump and its recorded accelerometer samples into a compact
 * little-endian binary record. Samples are collected with addEntity, and toByteArray then writes a
 * 15-byte header followed by 38 bytes per sample. Floating values are scaled by a power of ten,
 * rounded and clamped so they fit ints or shorts. Each sample stores its time as a one-byte offset
 * from the previous sample. The first sample's timestamp is the base time for the whole record.
 */
package com.brilabex.aura.bumps;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class Bump {

    /**
     * Goes into the record only as bit 1 of the header flag byte.
     */
    private final boolean mHasGravitySensor;

    private final List<AccEntity> mEntities;
    /**
     * Stays 0 until set, and is written only as a 32-bit offset from the first sample's timestamp.
     */
    private long mLabelTimestamp;
    /**
     * toByteArray writes neither this timestamp, nor the id, nor the completion flag; the header
     * time comes from the first entity instead.
     */
    private long mTimestamp;
    private int mId;
    /**
     * Starts at -1, and only its lowest bit reaches the serialized flag byte.
     */
    private int mLabel;
    private boolean mCompleted;

    public Bump(boolean hasGravitySensor) {
        mHasGravitySensor = hasGravitySensor;

        mEntities = new ArrayList<>();
        mLabelTimestamp = 0;
        mTimestamp = 0;
        mId = -1;
        mLabel = -1;
        mCompleted = false;
    }

    public void setLabelTimestamp(long labelTimestamp) {
        mLabelTimestamp = labelTimestamp;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    public int getLabel() {
        return mLabel;
    }

    public void setLabel(int label) {
        mLabel = label;
    }

    /**
     * Returns the backing list itself, so changes made through it alter what toByteArray writes.
     */
    public List<AccEntity> getEntities() {
        return mEntities;
    }

    public boolean isCompleted() {
        return mCompleted;
    }

    public void setCompleted(boolean bumpIsCompleted) {
        mCompleted = bumpIsCompleted;
    }

    public void addEntity(AccEntity accEntity) {
        mEntities.add(accEntity);
    }

    /**
     * Inserting at index 0 changes which sample supplies the header base timestamp and the first
     * delta.
     */
    public void addEntity(int index, AccEntity accEntity) {
        mEntities.add(index, accEntity);
    }

    /**
     * Layout is a 2-byte sample count, a 1-byte flag, an 8-byte base timestamp and a 4-byte label
     * offset, followed by the samples. The list must hold at least one entity, or get(0) throws
     * IndexOutOfBoundsException.
     */
    public byte[] toByteArray() {
        // Construct output stream
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // One 8-byte scratch buffer is reused for every field: each value is put at index 0, and
        // only its first 2, 4 or 8 bytes are copied out, so leftover bytes from earlier fields are
        // never written.
        ByteBuffer bb = ByteBuffer.allocate(8);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        byte[] bytes;

        // Write number of entities
        bb.putShort(0, intToShort(mEntities.size()));
        // The count is clamped, so a bump with more than 32767 samples still writes 32767 here
        // while every sample is written below.
        bytes = bb.array();
        outputStream.write(bytes, 0, 2);

        // Write gravity sensor presence and label
        outputStream.write(getGravityAndLabel(mHasGravitySensor, mLabel));

        // Write bump timestamp
        long bumpTimestamp = mEntities.get(0).getTimestamp();
        bb.putLong(0, bumpTimestamp);
        bytes = bb.array();
        outputStream.write(bytes, 0, 8);

        // Write label timestamp difference
        bb.putInt(0, (int) (mLabelTimestamp - bumpTimestamp));
        bytes = bb.array();
        outputStream.write(bytes, 0, 4);

        // Write bump entities
        long prevTimestamp = bumpTimestamp;
        // Each sample's delta is taken against the sample before it; the first sample is measured
        // against itself, so its delta is 0.
        for (AccEntity accEntity : mEntities) {
            prevTimestamp = entityToByteStream(accEntity,  outputStream, bb, prevTimestamp);
        }

        return outputStream.toByteArray();
    }

    /**
     * Writes one 38-byte sample record and returns that sample's timestamp, which the caller
     * passes in as prevTimestamp for the next sample.
     */
    private static long entityToByteStream(AccEntity accEntity, ByteArrayOutputStream outputStream, ByteBuffer bb, long prevTimestamp) {
        byte[] bytes;
        // The delta is cast to a byte, so only its low 8 bits are kept; for example, a 300 ms gap
        // is stored as 44.
        long timestamp = accEntity.getTimestamp();

        // Write timestamp difference
        outputStream.write((byte) (timestamp - prevTimestamp));

        // Write accEntity latitude
        bb.putInt(0, doubleToInt(accEntity.getLatitude(), 6));
        // Coordinates are scaled by 10^6 into an int, so a latitude of 48.123456 is stored as
        // 48123456.
        bytes = bb.array();
        outputStream.write(bytes, 0, 4);

        // Write accEntity longitude
        bb.putInt(0, doubleToInt(accEntity.getLongitude(), 6));
        bytes = bb.array();
        outputStream.write(bytes, 0, 4);

        // Write accEntity GPS accuracy
        bb.putShort(0, floatToShort(accEntity.getGpsAccuracy(), 1));
        // Accuracy and velocity are kept to one decimal place: 12.34 becomes 123.
        bytes = bb.array();
        outputStream.write(bytes, 0, 2);

        // Write accEntity velocity
        bb.putShort(0, floatToShort(accEntity.getVelocity(), 1));
        bytes = bb.array();
        outputStream.write(bytes, 0, 2);

        // Write raw x
        bb.putShort(0, floatToShort(accEntity.getRawX(), 3));
        // Acceleration-type values are scaled by 1000, so 9.81 becomes 9810, and any magnitude
        // above 32.767 is clamped to the short limit.
        bytes = bb.array();
        outputStream.write(bytes, 0, 2);

        // Write raw y
        bb.putShort(0, floatToShort(accEntity.getRawY(), 3));
        bytes = bb.array();
        outputStream.write(bytes, 0, 2);

        // Write raw z
        bb.putShort(0, floatToShort(accEntity.getRawZ(), 3));
        bytes = bb.array();
        outputStream.write(bytes, 0, 2);

        // Write gravity x
        bb.putShort(0, floatToShort(accEntity.getGravityX(), 3));
        bytes = bb.array();
        outputStream.write(bytes, 0, 2);

        // Write gravity y
        bb.putShort(0, floatToShort(accEntity.getGravityY(), 3));
        bytes = bb.array();
        outputStream.write(bytes, 0, 2);

        // Write gravity z
        bb.putShort(0, floatToShort(accEntity.getGravityZ(), 3));
        bytes = bb.array();
        outputStream.write(bytes, 0, 2);

        // Write average vertical acceleration
        bb.putShort(0, floatToShort(accEntity.getAvgVerticalAcceleration(), 3));
        bytes = bb.array();
        outputStream.write(bytes, 0, 2);

        // Write threshold
        bb.putShort(0, floatToShort(accEntity.getThreshold(), 3));
        bytes = bb.array();
        outputStream.write(bytes, 0, 2);

        // Write road quality range
        bb.putShort(0, floatToShort(accEntity.getRoadQualityRange(), 3));
        bytes = bb.array();
        outputStream.write(bytes, 0, 2);

        // Write average road quality range
        bb.putShort(0, floatToShort(accEntity.getAverageRoadQualityRange(), 3));
        bytes = bb.array();
        outputStream.write(bytes, 0, 2);

        // Write max delta
        bb.putShort(0, floatToShort(accEntity.getMaxDelta(), 3));
        bytes = bb.array();
        outputStream.write(bytes, 0, 2);

        // Write road quality stack size
        bb.putShort(0, intToShort(accEntity.getRoadQualityStackSize()));
        bytes = bb.array();
        outputStream.write(bytes, 0, 2);

        // Write outlier flag
        outputStream.write(accEntity.isOutlier() ? 1 : 0);

        return timestamp;
    }

    /**
     * Multiplies by 10 once per accuracy digit, rounds half up with Math.round(double), and clamps
     * the result to the int range; for example, -122.4194 at accuracy 6 gives -122419400.
     */
    private static int doubleToInt(double number, int accuracy)
    {
        for (int i = 0; i < accuracy; i++) {
            number *= 10;
        }
        long res = Math.round(number);
        if (res > Integer.MAX_VALUE) {
            res = Integer.MAX_VALUE;
        }
        if (res < Integer.MIN_VALUE) {
            res = Integer.MIN_VALUE;
        }
        return (int) res;
    }

    /**
     * Uses the same scaling as doubleToInt, but Math.round(float) yields an int that is then
     * clamped to the short range; for example, 40.0 at accuracy 3 gives 40000, which is stored as
     * 32767.
     */
    private static short floatToShort(float number, int accuracy) {
        for (int i = 0; i < accuracy; i++) {
            number *= 10;
        }
        int tmp = Math.round(number);
        if (tmp > Short.MAX_VALUE) {
            tmp = Short.MAX_VALUE;
        }
        if (tmp < Short.MIN_VALUE) {
            tmp = Short.MIN_VALUE;
        }
        return (short) tmp;
    }

    private byte getGravityAndLabel(boolean hasGravitySensor, int label) {
        // Bit 1 carries gravity sensor presence and bit 0 the label; the label is masked to its
        // bit, so the default -1 or a label of 2 or more can't overwrite the gravity flag.
        return (byte) ((hasGravitySensor ? 2 : 0) | (label & 1));
    }

    /**
     * Saturates instead of wrapping, so 40000 becomes 32767 rather than a negative short.
     */
    private static short intToShort(int number) {
        if (number > Short.MAX_VALUE) {
            number = Short.MAX_VALUE;
        }
        if (number < Short.MIN_VALUE) {
            number = Short.MIN_VALUE;
        }
        return (short) number;
    }
}
