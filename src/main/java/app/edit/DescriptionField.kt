package app.edit

/** The text fields of a content object's description, in the order the editor shows them. */
enum class DescriptionField {
    SHORT, LONG, DIRECTIONS, STARTING_POINT, DESTINATION, TERMS, TIP, SAFETY_GUIDELINES, EQUIPMENT, ADDITIONAL_INFO
}
