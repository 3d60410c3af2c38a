/*
 * Pairs a fixed int id with editable text; Lombok adds a setter only for text.
 */
package com.quamefen.quamefen.Domain;

import lombok.Data;

@Data
public class ItemText {
    private final int id;
    private String text;

    public ItemText(int id, String text) {
        this.id = id;
        this.text = text;
    }
}
