package res;

import com.elrivik.kada.R;

/**
 * View ids looked up by the screens, as constants of the generated R.id (tabLayout is R.id.tabs, the
 * TabLayout id that the fragments also look up on MainActivity).
 */
public final class ViewIds {
    public static final int accountLayout = R.id.accountLayout;
    public static final int adLayout = R.id.adLayout;
    public static final int adView = R.id.adView;
    public static final int allowPermissionButton = R.id.allowPermissionButton;
    public static final int backButton = R.id.backButton;
    public static final int btnCancel = R.id.btnCancel;
    public static final int btnClose = R.id.btnClose;
    public static final int btnCopyCaption = R.id.btnCopyCaption;
    public static final int btnDownload = R.id.btnDownload;
    public static final int btnVolume = R.id.btnVolume;
    public static final int editText = R.id.editText;
    public static final int fabDownload = R.id.fabDownload;
    public static final int hashtagText = R.id.hashtagText;
    public static final int historyButton = R.id.historyButton;
    public static final int imageProfile = R.id.imageProfile;
    public static final int imageView = R.id.imageView;
    public static final int instagramButton = R.id.instagramButton;
    public static final int layoutAd = R.id.layoutAd;
    public static final int layoutChangeAccount = R.id.layoutChangeAccount;
    public static final int layoutContent = R.id.layoutContent;
    public static final int layoutPrimaryOption = R.id.layoutPrimaryOption;
    public static final int layoutProfile = R.id.layoutProfile;
    public static final int layoutSecondaryOption = R.id.layoutSecondaryOption;
    public static final int layoutVideo = R.id.layoutVideo;
    public static final int loginCard = R.id.loginCard;
    public static final int loginLayout = R.id.loginLayout;
    public static final int mediaRecyclerView = R.id.mediaRecyclerView;
    public static final int nestedScrollView = R.id.nestedScrollView;
    public static final int noStoriesText = R.id.noStoriesText;
    public static final int permissionLayout = R.id.permissionLayout;
    public static final int profileImage = R.id.profileImage;
    public static final int progressBar = R.id.progressBar;
    public static final int progressBarProfile = R.id.progressBarProfile;
    public static final int recyclerAccounts = R.id.recyclerAccounts;
    public static final int recyclerHighlights = R.id.recyclerHighlights;
    public static final int recyclerSearch = R.id.recyclerSearch;
    public static final int recyclerView = R.id.recyclerView;
    public static final int rootLayout = R.id.rootLayout;
    public static final int searchButton = R.id.searchButton;
    public static final int storiesRecyclerView = R.id.storiesRecyclerView;
    public static final int storiesTitle = R.id.storiesTitle;
    public static final int swipeRefreshLayout = R.id.swipeRefreshLayout;
    public static final int tabLayout = R.id.tabs;
    public static final int textBio = R.id.textBio;
    public static final int textFollowers = R.id.textFollowers;
    public static final int textFollowing = R.id.textFollowing;
    public static final int textName = R.id.textName;
    public static final int textPosts = R.id.textPosts;
    public static final int textUsername = R.id.textUsername;
    public static final int textViewPaste = R.id.textViewPaste;
    public static final int tvCaption = R.id.tvCaption;
    public static final int tvFullName = R.id.tvFullName;
    public static final int tvNoPosts = R.id.tvNoPosts;
    public static final int tvNoStories = R.id.tvNoStories;
    public static final int tvUsername = R.id.tvUsername;
    public static final int usernameText = R.id.usernameText;
    public static final int videoView = R.id.videoView;
    public static final int viewCaption = R.id.viewCaption;
    public static final int viewMedia = R.id.viewMedia;
    public static final int viewPager = R.id.viewPager;
    public static final int viewPager2 = R.id.viewPager2;
    public static final int volumeButton = R.id.volumeButton;
}
