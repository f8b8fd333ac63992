package network;

/** The Instagram session cookies captured by the login page, split into their fields. */
public final class SessionStore {
    private static final SessionStore INSTANCE = new SessionStore();

    public String cookie;
    public String csrftoken;
    public String sessionid;
    public String urlgen;
    public String ds_user_id;
    public String mcd;
    public String mid;
    public String rur;

    public static SessionStore getInstance() {
        return INSTANCE;
    }

    /** Parses a Cookie header ("a=1; b=2") into the fields. */
    public static void saveCookie(String cookie) {
        INSTANCE.cookie = cookie;
        for (String part : cookie.split(";")) {
            int eq = part.indexOf('=');
            if (eq < 0) continue;
            String value = part.substring(eq + 1).trim();
            switch (part.substring(0, eq).trim()) {
                case "csrftoken": INSTANCE.csrftoken = value; break;
                case "sessionid": INSTANCE.sessionid = value; break;
                case "urlgen": INSTANCE.urlgen = value; break;
                case "ds_user_id": INSTANCE.ds_user_id = value; break;
                case "mcd": INSTANCE.mcd = value; break;
                case "mid": INSTANCE.mid = value; break;
                case "rur": INSTANCE.rur = value; break;
                default: break;
            }
        }
    }
}
