package callbacks;

/** Selections inside the Instagram tab that refer to a user by position. */
public interface FragmentCallbacks {
    /**
     * Both methods pass an adapter position, not the user itself.
     */
    void onUserSelected(int position);

    void onProfileClick(int position);
}
