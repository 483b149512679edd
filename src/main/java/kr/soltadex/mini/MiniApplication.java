package kr.soltadex.mini;

import kr.soltadex.starter.util.mongodb.EnableMongodbClient;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.cloud.netflix.eureka.EnableEurekaClient;
import org.springframework.cloud.netflix.feign.EnableFeignClients;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.session.data.redis.config.annotation.web.http.EnableRedisHttpSession;

/**
 * Both scans start at kr.soltadex rather than this package, so shared components and Feign clients
 * from sibling modules get registered. Narrowing either base package drops them. HTTP sessions are
 * kept in Redis.
 */
@RefreshScope
@EnableEurekaClient
@ConfigurationProperties
@SpringBootApplication
@EnableMongodbClient
@EnableRedisHttpSession
@EnableFeignClients(basePackages = "kr.soltadex")
@ComponentScan(basePackages = "kr.soltadex")
public class MiniApplication {
    public static void main(String[] args) {
        SpringApplication.run(MiniApplication.class, args);
    }
}
