package dk.welrodor.app.ui.screens

// Default contentType for items(): null for every item
public object DishPickerNullContentType: (Any?) -> Any? { override fun invoke(p1: Any?): Any? { return null } }
