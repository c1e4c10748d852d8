/*
 * Decodes a token by hand: the Base64 text gives a hex string, and each hex pair is a byte XORed
 * with the key's characters in turn. The result splits at '|' into the payload and a timestamp.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import org.junit.Test;

public class TokenGeneratorTest {
    @Test
    public void theTokenCarriesThePayloadAndTheTimeXoredWithTheKey() throws Exception {
        long before = System.currentTimeMillis();
        String token = TokenGenerator.createToken("player=7", "k3y");
        String hex = new String(Base64.getDecoder().decode(token));
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < hex.length() / 2; i++) {
            int c = Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            // i % 3 cycles through the three characters of the key.
            text.append((char) (c ^ "k3y".charAt(i % 3)));
        }
        String[] parts = text.toString().split("\\|");
        assertEquals("player=7", parts[0]);
        long stamp = new SimpleDateFormat("yyyyMMddHHmmss").parse(parts[1]).getTime();
        // The stamp holds whole seconds, so the lower bound drops the milliseconds of before and
        // allows one second more.
        assertTrue(stamp >= before / 1000 * 1000 - 1000 && stamp <= new Date().getTime());
    }
}
