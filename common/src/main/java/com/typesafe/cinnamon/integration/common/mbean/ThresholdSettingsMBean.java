/*
 * Declares the read-write ThresholdTimeMillis attribute that JMX exposes for the implementing
 * class.
 */
package com.typesafe.cinnamon.integration.common.mbean;

public interface ThresholdSettingsMBean {
    public long getThresholdTimeMillis();

    public void setThresholdTimeMillis(long thresholdLimitMillis);
}
