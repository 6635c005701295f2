package com.brinetix.tvmirrorclient;

/**
 * Result of TvMirrorClientManager.detectTvMirrorSrv, called on the query thread.
 */
public interface OnTvDetectedListen {
    /**
     * @param srvIp the address that answered, or the one asked when nothing came back
     * @param onService whether the address serves mirroring
     * @param deviceName the server's name, null when onService is false
     * @param reqPinCode whether the server wants a pin code
     */
    void OnTvDetectedCallback(String srvIp, boolean onService, String deviceName, boolean reqPinCode);
}
