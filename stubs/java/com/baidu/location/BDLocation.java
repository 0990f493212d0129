// Stands in for the Baidu location SDK's location result.
package com.baidu.location;

public class BDLocation {
    private final String province, city;

    BDLocation(String province, String city) {
        this.province = province;
        this.city = city;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }
}
