/*
 * Shifts coordinates between two datums by working in polar form. Encrypt adds small sine and
 * cosine perturbations to the radius and angle, then adds fixed offsets of 0.0065 to longitude and
 * 0.006 to latitude. Decrypt removes the offsets first and then subtracts the perturbations. Every
 * method writes into and returns the one shared sharedBean, so a result must be read or copied
 * before the next call.
 */
package com.quavador.service.aimap.util;

import com.quavador.service.aimap.bean.PoiBean;

public class CoordTransform {
    /**
     * Overwritten by every call, so a kept reference changes with the next conversion.
     */
    public static PoiBean sharedBean = new PoiBean();

    /**
     * Arguments are (lat, lng), latitude first, as AIMap passes them.
     */
    public static PoiBean gcjEncrypt(double lat, double lng) {
        double x_pi = Math.PI * 3000.0 / 180.0;
        double lat_offset = 0.006;
        double lng_offset = 0.0065;
        // x_pi is about 52.36. At lat 0, lng 0, z is 0 and theta is 0.000003, so the result is lat
        // 0.006, lng 0.0065.
        double z = Math.sqrt(lat * lat + lng * lng) + 0.00002 * Math.sin(lat * x_pi);
        double theta = Math.atan2(lat, lng) + 0.000003 * Math.cos(lng * x_pi);
        double mglng = z * Math.cos(theta) + lng_offset;
        double mglat = z * Math.sin(theta) + lat_offset;
        sharedBean.setLatitude(mglat);
        sharedBean.setLongitude(mglng);

        return sharedBean;
    }

    public static PoiBean gcjEncrypt(PoiBean poi) {
        double x_pi = Math.PI * 3000.0 / 180.0;
        double lat_offset = 0.006;
        double lng_offset = 0.0065;
        double lng = poi.getLongitude();
        double lat = poi.getLatitude();
        double z = Math.sqrt(lng * lng + lat * lat) + 0.00002 * Math.sin(lat * x_pi);
        double theta = Math.atan2(lat, lng) + 0.000003 * Math.cos(lng * x_pi);
        double mglng = z * Math.cos(theta) + lng_offset;
        double mglat = z * Math.sin(theta) + lat_offset;
        sharedBean.setLatitude(mglat);
        sharedBean.setLongitude(mglng);

        return sharedBean;
    }

    public static PoiBean gcjDecrypt(PoiBean poi) {
        double x_pi = Math.PI * 3000.0 / 180.0;
        double lat_offset = 0.006;
        double lng_offset = 0.0065;
        double lng = poi.getLongitude();
        double lat = poi.getLatitude();
        lng = lng - lng_offset;
        lat = lat - lat_offset;
        // The perturbations are evaluated at the shifted point, so decrypt only approximately
        // undoes encrypt.
        double z = Math.sqrt(lng * lng + lat * lat) - 0.00002 * Math.sin(lat * x_pi);
        double theta = Math.atan2(lat, lng) - 0.000003 * Math.cos(lng * x_pi);
        double gglng = z * Math.cos(theta);
        double gglat = z * Math.sin(theta);
        sharedBean.setLatitude(gglat);
        sharedBean.setLongitude(gglng);

        return sharedBean;
    }

}
