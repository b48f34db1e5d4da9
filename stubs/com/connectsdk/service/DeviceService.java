// Stand-in for the Connect SDK: the service a TV offers ("webOS TV", "DIAL", ...) and its description.
package com.connectsdk.service;

import com.connectsdk.service.config.ServiceDescription;

public class DeviceService {

    public enum PairingType { FIRST_SCREEN, PIN_CODE, MIXED }

    private final String serviceId;
    private final ServiceDescription serviceDescription;

    public DeviceService(String serviceId, ServiceDescription serviceDescription) {
        this.serviceId = serviceId;
        this.serviceDescription = serviceDescription;
    }

    public String getServiceId() {
        return serviceId;
    }

    public ServiceDescription getServiceDescription() {
        return serviceDescription;
    }
}
