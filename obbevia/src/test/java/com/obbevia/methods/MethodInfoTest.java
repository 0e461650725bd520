/*
 * Checks that MethodInfo is read by Jackson from snake_case keys, that equality and hash code
 * ignore its attributes, and that toString puts the attributes in brackets in front only when
 * there are any.
 */
package com.obbevia.methods;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import java.util.EnumSet;
import org.junit.jupiter.api.Test;

class MethodInfoTest {

    @Test
    void readsSnakeCaseJsonAndComparesWithoutAttributes() throws Exception {
        MethodInfo read = new ObjectMapper().readValue(
                "{\"module_name\": \"mod\", \"class_name\": \"a/B\", \"method_name\": \"run\", \"desc\": \"(I)V\"}",
                MethodInfo.class);
        MethodInfo synthetic = new MethodInfo("mod", "a/B", "run", "(I)V", EnumSet.of(MethodInfo.Attribute.SYNTHETIC));

        // The JSON names no attributes, yet it equals the synthetic instance.
        assertEquals(synthetic, read);
        assertEquals(synthetic.hashCode(), read.hashCode());
        assertEquals("mod.a/B.run(I)V", read.toString());
        assertEquals("[SYNTHETIC] mod.a/B.run(I)V", synthetic.toString());
    }
}
