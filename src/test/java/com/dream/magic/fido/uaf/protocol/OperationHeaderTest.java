package com.dream.magic.fido.uaf.protocol;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OperationHeaderTest {
    @Test
    public void extensionsAccumulate() {
        OperationHeader header = new OperationHeader();
        for (String id : new String[] {"a", "b", "c"}) {
            Extension ext = new Extension();
            ext.setId(id);
            header.addExtension(ext);
        }
        assertEquals(3, header.getExtensions().length);
        assertEquals("c", header.getExtensions()[2].getId());
    }
}
