/*
 * Appends one element by copying the array into a new one a slot longer and putting the element
 * last. The input array is left unchanged, so callers must keep the returned array.
 */
package com.dream.magic.fido.uaf.util;

import com.dream.magic.fido.uaf.protocol.UAFObject;

import java.util.Arrays;

public class UAFArray {
    public static UAFObject[] addUAFObject(UAFObject data, UAFObject[] arr) {
        UAFObject[] uafObjects = Arrays.copyOf(arr, arr.length + 1);
        uafObjects[arr.length] = data;
        return uafObjects;
    }

    public static Object[] addObject(Object data, Object[] arr) {
        Object[] objects = Arrays.copyOf(arr, arr.length + 1);
        objects[arr.length] = data;
        return objects;
    }
}
