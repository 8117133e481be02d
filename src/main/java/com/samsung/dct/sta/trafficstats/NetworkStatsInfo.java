package com.samsung.dct.sta.trafficstats;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Per-package traffic byte counts carried across binder. The field order written in writeToParcel
 * must exactly match the order read in the Parcel constructor.
 */
public class NetworkStatsInfo implements Parcelable {
    String name;
    long packageWifiRxBytes;
    long packageMobileRxBytes;
    long packageWifiTxBytes;
    long packageMobileTxBytes;
    
    /**
     * Reads the name and then the four counters in the same order writeToParcel writes them.
     * Reordering either side would silently mix up the counters.
     */
    protected NetworkStatsInfo(Parcel in) {
        this.name = in.readString();
        this.packageWifiRxBytes = in.readLong();
        this.packageMobileRxBytes = in.readLong();
        this.packageWifiTxBytes = in.readLong();
        this.packageMobileTxBytes = in.readLong();
    }
    
    public NetworkStatsInfo() {
    }
    
    public void setPackageName(String packageName) {
        this.name = packageName;
    }
    
    public void setPackageWifiRxBytes(long packageWifiRxBytes) {
        this.packageWifiRxBytes = packageWifiRxBytes;
    }
    
    public void setPackageMobileRxBytes(long packageMobileRxBytes) {
        this.packageMobileRxBytes = packageMobileRxBytes;
    }
    
    public void setPackageWifiTxBytes(long packageWifiTxBytes) {
        this.packageWifiTxBytes = packageWifiTxBytes;
    }
    
    public void setPackageMobileTxBytes(long packageMobileTxBytes) {
        this.packageMobileTxBytes = packageMobileTxBytes;
    }
    
    public String getPackageName() {
        return this.name;
    }
    
    public long getPackageWifiRxBytes() {
        return this.packageWifiRxBytes;
    }
    
    public long getPackageMobileRxBytes() {
        return this.packageMobileRxBytes;
    }
    
    public long getPackageWifiTxBytes() {
        return this.packageWifiTxBytes;
    }
    
    public long getPackageMobileTxBytes() {
        return this.packageMobileTxBytes;
    }
    
    /**
     * Required by Parcelable so that createTypedArrayList on the proxy side can rebuild each list
     * entry.
     */
    public static final Creator<NetworkStatsInfo> CREATOR = new Creator<NetworkStatsInfo>() {
        @Override
        public NetworkStatsInfo createFromParcel(Parcel in) {
            return new NetworkStatsInfo(in);
        }
        
        @Override
        public NetworkStatsInfo[] newArray(int size) {
            return new NetworkStatsInfo[size];
        }
    };
    
    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeLong(this.packageWifiRxBytes);
        dest.writeLong(this.packageMobileRxBytes);
        dest.writeLong(this.packageWifiTxBytes);
        dest.writeLong(this.packageMobileTxBytes);
    }
}
