package app.core.data.forum;

import java.util.ArrayList;
import java.util.List;

/** One page of conversations as the forum server returns it. */
public class ConversationPage {
    public List<ForumConversation> items = new ArrayList<ForumConversation>();
}
