// Stands in for Material Dialogs' GravityEnum (library not served): working replacement, the values the app passes.
package com.afollestad.materialdialogs;

public enum GravityEnum {
    START, CENTER, END
}
