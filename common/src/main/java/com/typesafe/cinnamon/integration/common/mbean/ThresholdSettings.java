/*
 * Holds one mutable millisecond threshold that can be read and written through the JMX standard
 * MBean interface it implements.
 */
package com.typesafe.cinnamon.integration.common.mbean;

public class ThresholdSettings implements ThresholdSettingsMBean {

    /**
     * The constructor always overwrites this zero, so the starting value comes from the caller.
     */
    private long thresholdLimitMillis = 0l;

    public ThresholdSettings(long thresholdLimitMillis) {
        this.thresholdLimitMillis = thresholdLimitMillis;
    }

    @Override
    public long getThresholdTimeMillis() {
        return thresholdLimitMillis;
    }

    @Override
    public void setThresholdTimeMillis(long thresholdLimitMillis) {
        this.thresholdLimitMillis = thresholdLimitMillis;
    }
}
