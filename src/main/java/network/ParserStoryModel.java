package network;

import com.elrivik.tamilandastickers.insta.model.IGAccount;

import org.json.JSONObject;

/** Reads the signed-in user's profile from the users/<id>/info response. */
public class ParserStoryModel {

    public IGAccount parseProfile(JSONObject response) {
        JSONObject user = response.optJSONObject("user") != null ? response.optJSONObject("user") : response;
        IGAccount account = new IGAccount();
        account.setUsername(user.optString("username"));
        account.setName(user.optString("full_name"));
        account.setImage_url(user.optString("profile_pic_url"));
        account.setDs_user_id(user.optString("pk"));
        return account;
    }
}
