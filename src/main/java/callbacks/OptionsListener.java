package callbacks;

/** Choices of the story download sheet, answered by StoryViewActivity. */
public interface OptionsListener {
    void onDismiss();

    void onDownloadAll();

    void onDownloadCurrent();
}
