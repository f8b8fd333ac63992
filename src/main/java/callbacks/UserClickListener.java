package callbacks;

import com.elrivik.tamilandastickers.insta.model.UserModel;

/** A tap on a user of the stories tray. */
public interface UserClickListener {
    /**
     * Receives the tapped tray user itself rather than its position.
     */
    void onStoriesCLick(UserModel userModel);
}
