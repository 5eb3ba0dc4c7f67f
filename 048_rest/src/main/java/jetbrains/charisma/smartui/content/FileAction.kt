package jetbrains.charisma.smartui.content

/** What the attach actions do: attach files, or attach an image and edit it. */
enum class FileAction {
    /**
     * Plain files, with no image editing afterwards.
     */
    ATTACH_FILE,
    /**
     * An image, which the image tool can then edit.
     */
    ATTACH_IMAGE
}
