/*
 * Checks AliCDNUrlAuth signing. A stored path is signed under the store domain with a four-part
 * key whose last part is an MD5 over the path, the first three parts and the secret. Signing again
 * replaces the key, and cleaning strips it while other query parameters remain.
 */
package kr.soltadex.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AliCDNUrlAuthTest {

    private AliCDNUrlAuth auth() {
        AliCDNUrlAuth auth = new AliCDNUrlAuth();
        auth.auth_key = "secret";
        auth.OSS_DOMAIN = "http://127.0.0.1:18090/oss";
        return auth;
    }

    @Test
    public void aStoredKeyIsSignedUnderTheStoreWithTheHashOfItsPath() {
        String signed = auth().getAuthUrl("/dev/imgs/a.jpg");
        assertTrue(signed, signed.startsWith("http://127.0.0.1:18090/oss/dev/imgs/a.jpg?auth_key="));
        String[] parts = signed.substring(signed.indexOf("auth_key=") + 9).split("-");
        assertEquals(4, parts.length);
        // The first part is a timestamp in seconds and must lie within 5 of now, so a slow run
        // still passes.
        assertTrue(Math.abs(Long.parseLong(parts[0]) - System.currentTimeMillis() / 1000) < 5);
        // The hashed path includes the domain's /oss prefix, not just the stored key.
        assertEquals(MD5Util.getMD5Str32("/oss/dev/imgs/a.jpg-" + parts[0] + "-" + parts[1] + "-" + parts[2] + "-secret"), parts[3]);
    }

    @Test
    public void signingAgainReplacesTheOldKeyAndCleaningKeepsOtherParameters() {
        AliCDNUrlAuth auth = auth();
        String signed = auth.getAuthURLA(auth.getAuthURLA("http://cdn.test/p/b.png?x-oss-process=resize"));
        // Split pieces minus one counts the auth_key occurrences; exactly one proves the second
        // signing replaced the key rather than appending another.
        assertEquals(1, signed.split("auth_key=").length - 1);
        assertTrue(signed.startsWith("http://cdn.test/p/b.png?x-oss-process=resize&auth_key="));
        assertEquals("http://cdn.test/p/b.png?x-oss-process=resize", auth.cleanAuthUrl(signed));
        assertEquals("http://cdn.test/p/b.png", auth.cleanAuthUrl(auth.getAuthURLA("http://cdn.test/p/b.png")));
    }
}
