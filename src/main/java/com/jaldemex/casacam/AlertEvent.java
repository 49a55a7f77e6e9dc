package com.jaldemex.casacam;

import com.torsavio.cloud.P2PCommand;

/**
 * 一条录像事件
 */
public class AlertEvent {
    public String title = "";
    public int channel = 0;
    public int channelDisplay = 0;
    public int event = 0;
    public int status = 0;
    public P2PCommand.STimeDay eventTime = null;
    public long eventUTCTime = 0;
    public long eventLocalTime = 0;
    public int timeOffset = 0;
    public boolean hadPlayed = false;
}
