/*
 * Checks that encode followed by decode keeps the key, count, attribute and scored flag of an
 * ISCRParameter.
 */
package core.transfer;

import static org.junit.Assert.assertEquals;

import core.ISCRParameter;

import org.junit.Test;

public class ISCRMessageTest {

    @Test
    public void headerRoundTrips() {
        ISCRParameter param = new ISCRParameter("0123456789abcdef0123456789abcdef", 12,
                ISCRParameter.ATTRIBUTE.NUMERIC, false);
        ISCRParameter decoded = ISCRMessage.decode(ISCRMessage.encode(param));
        assertEquals(param.apiKey, decoded.apiKey);
        assertEquals(12, decoded.topNum);
        assertEquals(ISCRParameter.ATTRIBUTE.NUMERIC, decoded.attribute);
        assertEquals(false, decoded.scored);
        // The flag is flipped so that true is checked through the round trip as well as false.
        param.scored = true;
        assertEquals(true, ISCRMessage.decode(ISCRMessage.encode(param)).scored);
    }
}
