package com.dream.magic.fido.uaf.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Date;
import java.util.Hashtable;

import org.junit.Test;

public class ConvertObjectTest {
    /** The option and count tables other apps hand in are read back; a table holding any other class is not. */
    @Test
    public void onlyOptionTablesAreReadBack() {
        Hashtable<String, Object> options = new Hashtable<>();
        options.put("ReqAuth_RetryLocal", 2);
        options.put("ReqAuth_CheckBioState", true);
        assertEquals(options, ConvertObject.ByteArrayToObject(ConvertObject.objectToByteArray(options)));
        options.put("ReqAuth_Since", new Date(0));
        assertNull(ConvertObject.ByteArrayToObject(ConvertObject.objectToByteArray(options)));
    }
}
