package kr.soltadex.mini;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.test.context.junit4.SpringRunner;

@RunWith(SpringRunner.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public class MiniApplicationTests {
    @Autowired
    MongoTemplate mongoTemplate;

    @Test
    public void contextLoadsAgainstTheStandIns() {
        assertNotNull(mongoTemplate.getDb().getStats());
    }
}
