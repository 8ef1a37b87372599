// Stand-in for the Baidu location SDK's request options. The stand-in client makes one request
// and hands on the platform's fix as it is, so it reads none of them.
package com.baidu.location;

public class LocationClientOption {
    public enum LocationMode { Hight_Accuracy }

    public void setLocationMode(LocationMode mode) {}

    public void setScanSpan(int span) {}

    public void setCoorType(String type) {}
}
