// Stands in for RxPaparazzo's ApplicationComponent (not served): plain stand-in, only the type BaseApp declares.
package com.fuck_boilerplate.rx_paparazzo.internal.di;

public interface ApplicationComponent {
}
