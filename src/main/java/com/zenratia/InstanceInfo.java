/*
 * Serializable record of one Mastodon instance and the client ID and secret registered there,
 * which InstanceUtil stores keyed by instanceName and reads back.
 */
package com.zenratia;

import java.io.Serializable;

public class InstanceInfo implements Serializable {
    public static final long serialVersionUID = 120154407800260924L;

    // インスタンス名(例: "mstdn.jp")
    public String instanceName;

    public String clientId;

    public String clientSecret;

    @Override
    public String toString() {
        return "InstanceInfo{" +
                "instanceName='" + instanceName + '\'' +
                ", clientId='" + clientId + '\'' +
                ", clientSecret='" + clientSecret + '\'' +
                '}';
    }
}
