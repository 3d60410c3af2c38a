// Stands in for RxPaparazzo's PermissionDeniedException (not served): working replacement, the error a stream
// emits when a permission it needs is not granted (RxGpsService's stand-in emits it for location).
package com.fuck_boilerplate.rx_paparazzo.entities;

public class PermissionDeniedException extends RuntimeException {

    public PermissionDeniedException(String permission) {
        super(permission + " not granted");
    }
}
