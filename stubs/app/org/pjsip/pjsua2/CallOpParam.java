// Stands in for pjsip's pjsua2 Java API (org.pjsip.pjsua2, native underneath, served by no registry): the parameter of call
// operations (status code of an answer or hangup, call settings).
package org.pjsip.pjsua2;

public class CallOpParam {
    private pjsip_status_code statusCode;
    private final CallSetting opt = new CallSetting();

    public CallOpParam() {
    }

    public CallOpParam(boolean useDefaultCallSetting) {
    }

    public void setStatusCode(pjsip_status_code statusCode) {
        this.statusCode = statusCode;
    }

    int getCode() {
        return statusCode == null ? 0 : statusCode.swigValue();
    }

    public CallSetting getOpt() {
        return opt;
    }
}
