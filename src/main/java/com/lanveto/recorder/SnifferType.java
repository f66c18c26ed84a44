/*
 * Names each sniffer kind with its audio file info type and whether, and after how long without
 * data, its device should be reinitialized.
 */
package com.lanveto.recorder;

public enum SnifferType {
    T1(1,true,20000),
    SIP(2,true,60_000*5), // 5 mins
    E1(1,true,20000),
    UNKNOWN(0,false),
    VOICEMAIL_PRO(5,false),
    CISCO(3, false),
    SHORETEL(4, false),
    PORT_MIRRORING(2, true,60_000*5), // 5 mins
    ;
    private final int audioFileInfoType;
    private final boolean restartWhenDataStops;
    private final long delayBeforeRestart;

    SnifferType(int audioFileInfoType, boolean restartWhenDataStops) {
        this(audioFileInfoType, restartWhenDataStops,-1);
    }
    SnifferType(int audioFileInfoType, boolean restartWhenDataStops, long delayBeforeRestart) {
        this.audioFileInfoType = audioFileInfoType;
        this.restartWhenDataStops = restartWhenDataStops;
        this.delayBeforeRestart=delayBeforeRestart;
    }

    public int getAudioFileInfoType() {
        return audioFileInfoType;
    }

    /**
     * For SIP the delay is 300000 ms, so data last seen 300001 ms ago gives true; kinds whose
     * restart flag is false always give false.
     */
    public boolean shouldReinitializeDevice(long lastTimeDataWasReceived){
        return restartWhenDataStops && (System.currentTimeMillis() - lastTimeDataWasReceived) > delayBeforeRestart;
    }
}
