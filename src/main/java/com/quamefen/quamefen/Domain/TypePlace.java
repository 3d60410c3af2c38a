/*
 * Lists five place kinds; name() returns each one lowercase, exactly as declared.
 */
package com.quamefen.quamefen.Domain;

public enum TypePlace {
    route,
    poi,
    pharmacy,
    ironman,
    lcw

}
