/*
 * Exercises four standalone utilities: RSA signing and verification, long-to-bytes round trips,
 * constraint validation and Ehcache expiry.
 */
package cn.melvoza;

import static org.junit.jupiter.api.Assertions.*;

import cn.melvoza.util.ByteUtil;
import cn.melvoza.util.EhcacheManager;
import cn.melvoza.util.RSAUtil;
import cn.melvoza.util.ValidatorUtil;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Map;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import org.junit.jupiter.api.Test;

class LocalUtilTest {

    @Test
    void rsaSignsAndVerifies() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A fresh 2048-bit pair is made on each run, and the keys reach RSAUtil as Base64 of their
        // encoded forms.
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        String priKey = RSAUtil.base64Encoder(pair.getPrivate().getEncoded());
        String pubKey = RSAUtil.base64Encoder(pair.getPublic().getEncoded());
        String signed = RSAUtil.signData("pay 100", priKey, "UTF-8");
        assertTrue(RSAUtil.verifyData(signed, "pay 100", pubKey, "UTF-8"));
        // Changing the signed text from pay 100 to pay 900 must fail verification.
        assertFalse(RSAUtil.verifyData(signed, "pay 900", pubKey, "UTF-8"));
    }

    @Test
    void byteUtilRoundTripsNegativeLong() {
        // A negative value checks that the sign survives the round trip.
        assertEquals(-123456789012L, ByteUtil.bytesToLong(ByteUtil.longToBytes(-123456789012L)));
    }

    static class Bean {
        @NotNull(message = "name required")
        String name;
        @Min(value = 1, message = "age too small")
        int age;
    }

    @Test
    void validatorReportsEachBrokenConstraint() {
        // The defaults, null name and age 0, break both constraints at once.
        Bean bean = new Bean();
        Map<String, String> errors = ValidatorUtil.validate(bean);
        assertEquals("name required", errors.get("name"));
        assertEquals("age too small", errors.get("age"));
        // The string form reports each broken constraint as field:message.
        assertTrue(ValidatorUtil.validateString(bean, true).contains("age:age too small"));
        bean.name = "x";
        bean.age = 3;
        // A valid bean gives null, not an empty string.
        assertNull(ValidatorUtil.validateString(bean, false));
    }

    @Test
    void ehcacheDefaultAndNamedCachesExpire() throws Exception {
        EhcacheManager cache = new EhcacheManager();
        cache.initial();
        cache.set("k", "v");
        assertEquals("v", cache.get("k"));
        // Adds a String-to-Integer cache named short, created with the value 1. After the 1500 ms
        // sleep its entry is gone, while the default cache still holds k.
        cache.addCache("short", 1, String.class, Integer.class);
        cache.set("short", "n", 7);
        assertEquals(Integer.valueOf(7), cache.get("short", "n"));
        Thread.sleep(1500);
        assertNull(cache.get("short", "n"));
        assertEquals("v", cache.get("k"));
    }
}
