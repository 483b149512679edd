/*
 * Maps a corporation's home page activity slots in def_home_activity; the slots are stored
 * embedded, as HomeActivityOne items in the list.
 */
package kr.soltadex.business.entity.miniProgram;

import java.util.List;

import lombok.Data;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Activity slots of a corporation's home page
 */
@Data
@Document(collection = "def_home_activity")
public class HomeActivity {
    String id;
    List<HomeActivityOne> homeActivityList;
    String corp_code;
    String is_active;
    String created_date;
    String modified_date;
    String creator_id;
    String modifier_id;
}
