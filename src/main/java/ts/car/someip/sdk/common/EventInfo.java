/*
 * Parcelable value holding a topic id, a subscribed flag and a description, so it can cross a
 * binder boundary. Fields go through the Parcel in the fixed order topic, flag, description, and
 * both readers must stay in step with writeToParcel.
 */
package ts.car.someip.sdk.common;

import android.os.Parcel;
import android.os.Parcelable;

public class EventInfo implements Parcelable
{
    private long mTopic;
    private boolean mSubscribed;
    private String mDescription;

    public EventInfo(long topic, boolean subscribed, String desc)
    {
        mTopic = topic;
        mSubscribed = subscribed;
        mDescription = desc;
    }

    public EventInfo(Parcel in)
    {
        mTopic = in.readLong();
        // Any positive int reads as true, while writeToParcel writes only 1 or 0.
        mSubscribed = in.readInt() > 0;
        mDescription = in.readString();
    }

    public static final Creator<EventInfo> CREATOR = new Creator<EventInfo>()
    {
        @Override
        public EventInfo createFromParcel(Parcel in)
        {
            return new EventInfo(in);
        }

        @Override
        public EventInfo[] newArray(int size)
        {
            return new EventInfo[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeLong(mTopic);
        dest.writeInt(mSubscribed ? 1 : 0);
        dest.writeString(mDescription);
    }

    /**
     * Refills this instance in place from the same layout the Parcel constructor reads.
     */
    public void readFromParcel(Parcel in)
    {
        mTopic = in.readLong();
        mSubscribed = in.readInt() > 0;
        mDescription = in.readString();
    }

    public boolean getSubscribed()
    {
        return mSubscribed;
    }

    public void setSubscribed(boolean subscribed)
    {
        mSubscribed = subscribed;
    }

    public long getTopic()
    {
        return mTopic;
    }

    public void setTopic(long topic)
    {
        mTopic = topic;
    }

    public String getDescription()
    {
        return mDescription;
    }

    public void setDescription(String description)
    {
        this.mDescription = description;
    }

}
