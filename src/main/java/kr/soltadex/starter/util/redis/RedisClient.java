/*
 * Wraps Spring's StringRedisTemplate, so keys and values are plain strings. Value operations go
 * through the inner ValueOps, which uses the outer template.
 */
package kr.soltadex.starter.util.redis;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

/**
 * String values in Redis.
 */
@Component
public class RedisClient {
    @Autowired
    StringRedisTemplate stringRedisTemplate;

    public boolean exists(String key) {
        // hasKey may return null, for example inside a pipeline or transaction; comparing with
        // Boolean.TRUE turns that null into false.
        return Boolean.TRUE.equals(stringRedisTemplate.hasKey(key));
    }

    public ValueOps getValueOps() {
        // A new ValueOps each call; it holds only the outer reference, so callers may keep or
        // discard it freely.
        return new ValueOps();
    }

    public class ValueOps {
        public String getValueString(String key) {
            return stringRedisTemplate.opsForValue().get(key);
        }

        public void setValueString(String key, String value) {
            stringRedisTemplate.opsForValue().set(key, value);
        }

        public void setValueStringWithExpire(String key, String value, Long seconds) {
            // seconds must not be null: it is unboxed to the primitive timeout, which throws
            // before Redis is reached.
            stringRedisTemplate.opsForValue().set(key, value, seconds, TimeUnit.SECONDS);
        }

        public void remove(String key) {
            stringRedisTemplate.delete(key);
        }
    }
}
