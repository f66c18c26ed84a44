/*
 * Holds a device's serial, sniffer type, mutable state and a success count, and converts the first
 * three to and from a comma-separated string; the count is not carried, so a parsed copy starts at
 * zero.
 */
package com.lanveto.recorder;

import com.lanveto.chronicall.Constants;

public class RecordingDeviceInfo {
    private final String serial;
    private final SnifferType type;
    private Constants.RecordingDeviceState state;
    private long successCount=0;

    public String getSerial() {
        return serial;
    }

    public Constants.RecordingDeviceState getState() {
        return state;
    }

    public void setState(Constants.RecordingDeviceState state) {
        this.state = state;
    }

    public long getSuccessCount() {
        return successCount;
    }

    public SnifferType getType() {
        return type;
    }

    public RecordingDeviceInfo(String serial, SnifferType type, Constants.RecordingDeviceState state) {
        this.serial = serial;
        this.type = type;
        this.state = state;

    }

    public String toTransferString(){
        return serial + "," + type.toString() + "," + state.toInt();
    }

    /**
     * Input must be non-null, longer than 8 characters and contain a comma: "ABC123,SIP,1" gives
     * serial ABC123, type SIP and state fromInt(1), while a bad type name or number, or fewer than
     * three fields, throws rather than returning null.
     */
    public static RecordingDeviceInfo fromTransferString(String transferString){
        if (transferString!=null && transferString.length()>8 && transferString.contains(",")){
            String[] split = transferString.split(",");
            return new RecordingDeviceInfo(split[0],SnifferType.valueOf(split[1]),Constants.RecordingDeviceState.fromInt(Integer.parseInt(split[2])));
        }
        return null;
    }

    public void incrementSuccessCount() {
        successCount++;
    }
}
