package com.dream.magic.fido.uaf.util;

import com.dream.magic.fido.uaf.protocol.UAFObject;

import java.util.ArrayList;
import java.util.Arrays;

public class UAFArray {
    /**
     * Returns a new array one element longer and leaves arr unchanged. arr must not be null.
     */
    public static UAFObject[] addUAFObject(UAFObject data, UAFObject[] arr) {
        ArrayList<UAFObject> result = new ArrayList<>(Arrays.asList(arr));
        result.add(data);
        UAFObject[] uafObjects = result.toArray(new UAFObject[result.size()]);
        return uafObjects;
    }

    public static Object[] addObject(Object data, Object[] arr) {
        ArrayList<Object> result = new ArrayList<Object>(Arrays.asList(arr));
        result.add(data);
        Object[] objects = result.toArray(new Object[result.size()]);
        return objects;
    }
}
