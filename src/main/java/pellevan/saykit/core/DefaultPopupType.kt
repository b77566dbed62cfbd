package pellevan.saykit.core

/** The popup an ads group gets when the config names none. */
class DefaultPopupType : PopupType
