package kr.soltadex.business.entity.data;

import com.alibaba.fastjson.JSON;

import lombok.Data;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * News item sent to a team
 */
@Data
@Document(collection = "def_team_news")
public class TeamNews {
    String news_type;
    String team_id;
    String user_id;

    /**
     * The news as JSON text; callers parse it back.
     */
    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
