package com.velrotec.androidvms.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class VMSItem implements Parcelable {

    /**
     * db index
     */
    public int _id;

    /**
     * VMS Server Title
     */
    public String title;

    /**
     * VMS Server Address
     */
    public String address;

    /**
     * VMS Server Port
     */
    public int port;

    /**
     * VMS Server user id
     */
    public String userID;

    /**
     * VMS Server user password
     */
    public String userPW;

    /**
     * Live Video Only I-Frames
     */
    public boolean liveIFrameOnly;

    /**
     * Live Video Display Column Count
     */
    public int liveColumnCount;

    /**
     * Prev Displayed Column Count
     */
    public int playColumnCount;

    /**
     * last playback timestamp
     */
    public long playTimestampLast;

    /**
     * playback date info (yyyyMMdd)
     **/
    public int playTimestampYYYYMMDD;

    /**
     * playback time info (seconds)
     **/
    public int playTimestampSeconds;

    /**
     * Playback Timebelt Zoom scale
     */
    public float playTimebeltZoomScale;

    /**
     * Prev Displayed Channels (comma separated)
     */
    public String playChannels;

    /**
     * live channel group id
     */
    public int liveGroupId;

    /**
     * playback channel group id
     */
    public int playGroupId;

    /**
     * keep screen on while app running
     */
    public boolean keepScreenOn;

    public VMSItem() {
    }

    public VMSItem(Parcel in) {
        readFromParcel(in);
    }

    /**
     * @param title            the title of VMS AP Server
     * @param address          the address of VMS AP Server
     * @param port             the port of VMS AP Server
     * @param userID           VMS Server user id
     * @param userPW           VMS Server user password
     * @param id               VMS Server index in database
     * @param iFrameOnly       Live Video frametype restriction (I-Frame only or all frame)
     * @param liveColumnCount  Live Video Display Column Count
     * @param playColumnCount  Prev Displayed Column Count
     * @param playTimestampLast       last playback timestamp
     * @param playTimebeltZoomscale   Playback Timebelt Zoom scale
     * @param playChannels     Prev Displayed Channels
     * @param liveGroupId      live group id
     * @param playGroupId      play group id
     * @param playTimestampYYYYMMDD current playtime in ymd format.
     * @param playTimestampSeconds current playtime in seconds.
     */
    public VMSItem(String title, String address, int port, String userID, String userPW, int id, boolean iFrameOnly,
                   int liveColumnCount, int playColumnCount, long playTimestampLast, int playTimestampYYYYMMDD, int playTimestampSeconds, float playTimebeltZoomscale, String playChannels, int liveGroupId, int playGroupId, boolean keepScreenOn) {
        super();
        this._id = id;
        this.title = title;
        this.address = address;
        this.port = port;
        this.userID = userID;
        this.userPW = userPW;
        this.liveIFrameOnly = iFrameOnly;
        this.liveColumnCount = liveColumnCount;
        this.playColumnCount = playColumnCount;
        this.playTimestampLast = playTimestampLast;
        this.playTimestampYYYYMMDD = playTimestampYYYYMMDD;
        this.playTimestampSeconds = playTimestampSeconds;
        this.playTimebeltZoomScale = playTimebeltZoomscale;
        this.playChannels = playChannels;
        this.liveGroupId = liveGroupId;
        this.playGroupId = playGroupId;
        this.keepScreenOn = keepScreenOn;
    }

    /**
     * get the list of prev play channels
     *
     * @return the channel numbers
     */
    public List<Integer> getPlayChannels() {
        List<Integer> playChs = new ArrayList<Integer>();
        if (this.playChannels != null && this.playChannels.length() > 0) {
            String[] channels = this.playChannels.split(",");
            for (int i = 0; i < channels.length; i++)
                playChs.add(Integer.parseInt(channels[i]));
        }
        return playChs;
    }

    /**
     * set the list of prev play channels
     *
     * @param playChs
     */
    public void setPlayChannels(List<Integer> playChs) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < playChs.size(); i++)
            if (i < playChs.size() - 1)
                sb.append(playChs.get(i).toString() + ",");
            else
                sb.append(playChs.get(i).toString());
        this.playChannels = sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_id);
        dest.writeString(title);
        dest.writeString(address);
        dest.writeInt(port);
        dest.writeString(userID);
        dest.writeString(userPW);

        boolean temp[] = {liveIFrameOnly};
        dest.writeBooleanArray(temp);

        dest.writeInt(liveColumnCount);
        dest.writeInt(playColumnCount);
        dest.writeLong(playTimestampLast);
        dest.writeInt(playTimestampYYYYMMDD);
        dest.writeInt(playTimestampSeconds);
        dest.writeFloat(playTimebeltZoomScale);
        dest.writeString(playChannels);
        dest.writeInt(liveGroupId);
        dest.writeInt(playGroupId);

        boolean temp2[] = {keepScreenOn};
        dest.writeBooleanArray(temp2);
    }

    private void readFromParcel(Parcel in) {
        this._id = in.readInt();
        this.title = in.readString();
        this.address = in.readString();
        this.port = in.readInt();
        this.userID = in.readString();
        this.userPW = in.readString();

        boolean temp[] = new boolean[1];
        in.readBooleanArray(temp);
        this.liveIFrameOnly = temp[0];

        this.liveColumnCount = in.readInt();
        this.playColumnCount = in.readInt();
        this.playTimestampLast = in.readLong();
        this.playTimestampYYYYMMDD = in.readInt();
        this.playTimestampSeconds = in.readInt();
        this.playTimebeltZoomScale = in.readFloat();
        this.playChannels = in.readString();
        this.liveGroupId = in.readInt();
        this.playGroupId = in.readInt();

        boolean temp2[] = new boolean[1];
        in.readBooleanArray(temp2);
        this.keepScreenOn = temp2[0];
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public VMSItem createFromParcel(Parcel in) {
            return new VMSItem(in);
        }

        @Override
        public VMSItem[] newArray(int size) {
            return new VMSItem[size];
        }

    };

}
