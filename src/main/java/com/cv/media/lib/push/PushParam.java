/*
 * Carries everything needed to open a push connection, a broker list plus device, app, account and
 * auth strings, across Binder, and compares it by value. The parcel constructor reads the fields
 * in exactly the order writeToParcel writes them. equals and hashCode cover the same sixteen
 * fields. PushTest expects a repeated connect with an equal object to keep the running MQTT client
 * and any changed field to replace it.
 */
package com.cv.media.lib.push;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class PushParam implements Parcelable {
    /**
     * Public and mutable; left empty, it makes PusherManager.start throw in PushTest.
     */
    public List<String> brokers = new ArrayList<>();
    public String mac;
    public String androidId;
    public String vnoId;
    public String brandId;
    public String appId;
    public String appVersion;
    public String loginId;
    public String accountId;
    public String accountType;
    public String language;
    public String tokenType;
    public String token;
    public String authParams;
    public String dir;
    public String jonitAppId;

    public PushParam() {
    }

    protected PushParam(Parcel in) {
        // Parcel carries no field names, so these reads must follow writeToParcel line for line;
        // inserting or swapping one shifts every later field. A null list written by
        // writeStringList comes back as null.
        brokers = in.createStringArrayList();
        mac = in.readString();
        androidId = in.readString();
        vnoId = in.readString();
        brandId = in.readString();
        appId = in.readString();
        appVersion = in.readString();
        loginId = in.readString();
        accountId = in.readString();
        accountType = in.readString();
        language = in.readString();
        tokenType = in.readString();
        token = in.readString();
        authParams = in.readString();
        dir = in.readString();
        jonitAppId = in.readString();
    }

    public static final Creator<PushParam> CREATOR = new Creator<PushParam>() {
        @Override
        public PushParam createFromParcel(Parcel in) {
            return new PushParam(in);
        }

        @Override
        public PushParam[] newArray(int size) {
            return new PushParam[size];
        }
    };

    public List<String> getBrokers() {
        return brokers;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(brokers);
        dest.writeString(mac);
        dest.writeString(androidId);
        dest.writeString(vnoId);
        dest.writeString(brandId);
        dest.writeString(appId);
        dest.writeString(appVersion);
        dest.writeString(loginId);
        dest.writeString(accountId);
        dest.writeString(accountType);
        dest.writeString(language);
        dest.writeString(tokenType);
        dest.writeString(token);
        dest.writeString(authParams);
        dest.writeString(dir);
        dest.writeString(jonitAppId);
    }

    @Override
    public boolean equals(Object o) {
        // Field-by-field comparison with null-safe Objects.equals, so two fresh objects with only
        // null fields and empty broker lists are equal.
        if (this == o) return true;
        if (!(o instanceof PushParam)) return false;
        PushParam p = (PushParam) o;
        // Broker lists compare by content and order, so [a, b] and [b, a] are different params.
        return Objects.equals(brokers, p.brokers) && Objects.equals(mac, p.mac)
                && Objects.equals(androidId, p.androidId) && Objects.equals(vnoId, p.vnoId)
                && Objects.equals(brandId, p.brandId) && Objects.equals(appId, p.appId)
                && Objects.equals(appVersion, p.appVersion) && Objects.equals(loginId, p.loginId)
                && Objects.equals(accountId, p.accountId) && Objects.equals(accountType, p.accountType)
                && Objects.equals(language, p.language) && Objects.equals(tokenType, p.tokenType)
                && Objects.equals(token, p.token) && Objects.equals(authParams, p.authParams)
                && Objects.equals(dir, p.dir) && Objects.equals(jonitAppId, p.jonitAppId);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields as equals, so equal params hash alike; because the fields are
        // public and mutable, changing one after the object is used as a map key hides it from
        // lookups.
        return Objects.hash(brokers, mac, androidId, vnoId, brandId, appId, appVersion, loginId,
                accountId, accountType, language, tokenType, token, authParams, dir, jonitAppId);
    }
}
