package screen

/** Asks the story viewer to move to the previous or next page. */
interface StoryListener {
    /**
     * Asks the viewer to go back one page.
     */
    fun onPreviousStory()

    /**
     * Asks the viewer to go forward one page.
     */
    fun onNextStory()
}
