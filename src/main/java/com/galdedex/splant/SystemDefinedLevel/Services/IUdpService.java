/*
 * A single callback that hands raw received bytes on for handling. UdpService implements it by
 * forwarding the bytes to its Handler.
 */
package com.galdedex.splant.SystemDefinedLevel.Services;

public interface IUdpService {
    //处理接收到的信息
    void handleRecvMsg(byte[] recvBytes);
}
