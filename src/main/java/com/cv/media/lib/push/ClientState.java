/*
 * Connection state that crosses Binder by name: writeToParcel stores name() and CREATOR rebuilds
 * it with valueOf, so a string that names neither constant makes valueOf throw.
 */
package com.cv.media.lib.push;

import android.os.Parcel;
import android.os.Parcelable;

public enum ClientState implements Parcelable {
    Ready, UnReady;

    public static final Creator<ClientState> CREATOR = new Creator<ClientState>() {
        @Override
        public ClientState createFromParcel(Parcel in) {
            return ClientState.valueOf(in.readString());
        }

        @Override
        public ClientState[] newArray(int size) {
            return new ClientState[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name());
    }
}
