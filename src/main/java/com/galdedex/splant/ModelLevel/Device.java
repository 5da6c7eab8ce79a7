/*
 * Holds one device record as plain fields with getters and setters, and implements MultiItemEntity
 * so a multi-type list can ask it through getItemType which item type it is. Because it is
 * Serializable, the whole object can be passed between components, and every field, itemType
 * included, is part of the serialized form.
 */
package com.galdedex.splant.ModelLevel;

import com.galdedex.splant.SystemDefinedLevel.LRecyclerview.bean.MultiItemEntity;

import java.io.Serializable;

/**
 * device entity
 */
@SuppressWarnings("unused")
public class Device implements MultiItemEntity, Serializable {

    /**
     * devid and devicesid are separate string fields, and nothing here links them, so setting one
     * leaves the other unchanged.
     */
    private String devid;
    private String devicesid; //设备id(设备号)
    private String devicetitle; //设备标题
    private int type; //类型
    private String imgurl; //图片地址
    private int cuserid; //用戶id
    private int total;
    private String qrcode; //二维码
    /**
     * Like the other int fields, this stays 0 until its setter runs, so a stored 0 cannot be told
     * apart from a value that was never set.
     */
    private int activationdays; //剩余可用天数
    private int maincontrolid; //主控设备id
    /**
     * The function ids are kept as one raw string, and any splitting into separate ids is left to
     * callers.
     */
    private String functionids;

    private String typename;

    /**
     * Defaults to 0, so a device built without calling setItemType reports item type 0 to the
     * list.
     */
    private int itemType = 0;

    public void setDevid(String devid) {
        this.devid = devid;
    }

    public String getDevid() {
        return devid;
    }

    public void setDevicesid(String devicesid) {
        this.devicesid = devicesid;
    }

    public String getDevicesid() {
        return devicesid;
    }

    public void setDevicetitle(String devicetitle) {
        this.devicetitle = devicetitle;
    }

    public String getDevicetitle() {
        return devicetitle;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setImgurl(String imgurl) {
        this.imgurl = imgurl;
    }

    public String getImgurl() {
        return imgurl;
    }

    public void setCuserid(int cuserid) {
        this.cuserid = cuserid;
    }

    public int getCuserid() {
        return cuserid;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getTotal() {
        return total;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    /**
     * Returns whatever setItemType last stored rather than deriving a value from type, because the
     * two fields are independent.
     */
    @Override
    public int getItemType() {
        return this.itemType;
    }

    public void setQrcode(String qrcode) {
        this.qrcode = qrcode;
    }

    public String getQrcode() {
        return qrcode;
    }

    public String getTypename() {
        return typename;
    }

    public void setTypename(String typename) {
        this.typename = typename;
    }

    public int getActivationdays() {
        return activationdays;
    }

    public void setActivationdays(int activationdays) {
        this.activationdays = activationdays;
    }

    public int getMaincontrolid() {
        return maincontrolid;
    }

    public void setMaincontrolid(int maincontrolid) {
        this.maincontrolid = maincontrolid;
    }

    public String getFunctionids() {
        return functionids;
    }

    public void setFunctionids(String functionids) {
        this.functionids = functionids;
    }
}
