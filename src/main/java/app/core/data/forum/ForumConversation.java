package app.core.data.forum;

import java.util.Date;
import java.util.HashMap;

/**
 * A forum conversation. key is its author's id; extras maps each participant's id to a map with
 * "username" (bytes, as XML-RPC base64 gives them) and "icon_url" (String).
 */
public class ForumConversation {
    public String id;
    public String key;
    public String title;
    public Date date;
    public HashMap<String, Object> extras;
}
