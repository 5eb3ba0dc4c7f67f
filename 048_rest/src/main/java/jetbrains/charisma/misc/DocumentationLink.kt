package jetbrains.charisma.misc

/** Pages of the tracker's documentation, under the help path of the web application. */
enum class DocumentationLink(private val page: String) {
    IMAGE_EDITOR("Image-Editor.html");

    /**
     * A relative path, e.g. IMAGE_EDITOR gives "help/Image-Editor.html".
     */
    fun getUrl(): String = "help/$page"
}
