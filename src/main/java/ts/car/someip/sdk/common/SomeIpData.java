/*
 * Parcelable message of a topic, a millisecond timestamp and a byte payload, used for events,
 * requests and replies across the binder. The payload is written after an explicit length, with -1
 * standing for null. Both readers use that length to size the array before readByteArray fills it.
 */
package ts.car.someip.sdk.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class SomeIpData implements Parcelable {
    private long mTimeStamp;
    private long mTopic;
    private byte[] mPayload;

    /**
     * Leaves topic and timestamp at 0 and the payload null.
     */
    public SomeIpData() {
    }

    public SomeIpData(long topic) {
        this.mTopic = topic;
        // The timestamp is wall-clock milliseconds at construction.
        this.mTimeStamp = System.currentTimeMillis();
        this.mPayload = null;
    }

    public SomeIpData(long topic, byte[] payload) {
        this.mTopic = topic;
        this.mTimeStamp = System.currentTimeMillis();
        this.mPayload = payload;
    }

    public SomeIpData(long topic, long timeStamp, byte[] payload) {
        this.mTopic = topic;
        this.mTimeStamp = timeStamp;
        this.mPayload = payload;
    }

    public SomeIpData(long topic, long timeStamp, ArrayList<Byte> payload) {
        this.mTopic = topic;
        this.mTimeStamp = timeStamp;
        setPayload(payload);
    }

    public SomeIpData(Parcel in) {
        this.mTopic = in.readLong();
        this.mTimeStamp = in.readLong();
        final int length = in.readInt();
        // A length of -1 leaves mPayload at its default null, while 0 gives an empty array, so
        // empty and null payloads stay distinct.
        if (length >= 0) {
            mPayload = new byte[length];
            in.readByteArray(mPayload);
        }
    }

    public static final Creator<SomeIpData> CREATOR = new Creator<SomeIpData>() {
        @Override public SomeIpData createFromParcel(Parcel in) {
            return new SomeIpData(in);
        }

        @Override public SomeIpData[] newArray(int size) {
            return new SomeIpData[size];
        }
    };

    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mTopic);
        dest.writeLong(mTimeStamp);
        if (mPayload != null) {
            dest.writeInt(mPayload.length);
            // writeByteArray adds its own length before the bytes, and readByteArray checks that
            // length against the array sized from the explicit one.
            dest.writeByteArray(mPayload);
        } else {
            dest.writeInt(-1);
        }
    }

    public void readFromParcel(Parcel in) {
        this.mTopic = in.readLong();
        this.mTimeStamp = in.readLong();
        final int length = in.readInt();
        if (length >= 0) {
            mPayload = new byte[length];
            in.readByteArray(mPayload);
        } else {
            // a negative length marks a null payload
            mPayload = null;
        }
    }

    public long getTimeStamp() {
        return mTimeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.mTimeStamp = timeStamp;
    }

    public long getTopic() {
        return mTopic;
    }

    public void setTopic(long topic) {
        this.mTopic = topic;
    }

    public byte[] getPayload() {
        return mPayload;
    }

    public void setPayload(byte[] payload) {
        // Keeps the given array itself, so later changes to it by the caller change this message.
        this.mPayload = payload;
    }

    public void setPayload(ArrayList<Byte> payload) {
        // A null list leaves the current payload unchanged. Each Byte is unboxed, so a null
        // element throws NullPointerException; the list [1, 2, 3] becomes a three-byte array.
        if (payload != null) {
            this.mPayload = new byte[payload.size()];
            for (int i = 0; i < payload.size(); i++) {
                this.mPayload[i] = payload.get(i);
            }
        }
    }

    @Override
    public String toString() {
        return "SomeIpData{" +
                "mTimeStamp=" + mTimeStamp +
                ", mTopic=" + mTopic +
                ", mPayload=" + DataUtil.toStringLimit(mPayload) +
                '}';
    }
}
