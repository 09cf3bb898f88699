/*
 * Holds one protocol extension as an id, a Base64URL-encoded data string and a fail_if_unknown
 * flag. It converts the extension to and from JSON with the shared GJson Gson instance. Both
 * setData overloads store the encoded form, so getData returns the encoded text rather than the
 * raw input.
 */
package com.dream.magic.fido.uaf.protocol;

import com.dream.magic.fido.uaf.application.GJson;
import com.dream.magic.fido.uaf.exception.InvalidException;
import com.dream.magic.fido.uaf.util.Base64URLHelper;

import java.io.UnsupportedEncodingException;

/**
 * 扩展对象
 *
 */
public class Extension implements UAFObject {
    /**
     * 扩展id
     */
    private String id;
    /**
     * 扩展数据
     */
    private String data;

    /**
     * 未知则操作失败
     */
    private boolean fail_if_unknown;

    public Extension()
    {
    }


    public boolean isFail_if_unknown() {
        return fail_if_unknown;
    }

    public void setFail_if_unknown(boolean fail_if_unknown) {
        this.fail_if_unknown = fail_if_unknown;
    }

    /**
     * 返回base64编码扩展数据
     *
     * @return data Base64编码扩展数据
     */
    public String getData() {
        return data;
    }

    /**
     * 获取扩展id
     *
     * @return 扩展id
     */
    public String getId() {
        return id;
    }

    /**
     * 设置扩展数据
     *
     * @param data
     */
    public void setData(String data) {
        // Encodes the string's UTF-8 bytes, so data must not be null. Every Java platform supports
        // UTF-8, so the catch is not reached in practice.
        byte[] bytes = null;
        try {
            bytes = data.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        this.data = Base64URLHelper.encodeToString(bytes);
    }

    /**
     * 设置扩展数据
     *
     * @param data
     */
    public void setData(byte[]data)
    {
        this.data = Base64URLHelper.encodeToString(data);
    }


    /**
     * 设置拓展id
     *
     * @param id 拓展id
     */
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String toJSON() {
        // Gson writes the fields under their own names, id, data and fail_if_unknown, so the JSON
        // keys follow the field names.
        return GJson.gson.toJson(this);
    }

    @Override
    public void fromJSON(String json) throws InvalidException {
        // Parses into a temporary object and copies its three fields, so data is taken as already
        // encoded and is not encoded again.
        Extension ch = GJson.gson.fromJson(json, Extension.class);
        id = ch.getId();
        data = ch.getData();
        fail_if_unknown = ch.isFail_if_unknown();
    }

    @Override
    public void validate() throws InvalidException {
    }

}
