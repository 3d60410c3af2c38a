// Stands in for RxSocialConnect (not served): minimal working replacement. register(...).using(...) keeps the
// application, key and speaker; no social connection is ever opened here, so closing them has nothing to close.
package org.fuckboilerplate.rx_social_connect;

import android.app.Application;

import io.victoralbertos.jolyglot.GsonSpeaker;
import rx.Observable;

public final class RxSocialConnect {

    private static RxSocialConnect instance;

    private final Application application;
    private final String encryptionKey;
    private GsonSpeaker speaker;

    private RxSocialConnect(Application application, String encryptionKey) {
        this.application = application;
        this.encryptionKey = encryptionKey;
    }

    public static RxSocialConnect register(Application application, String encryptionKey) {
        instance = new RxSocialConnect(application, encryptionKey);
        return instance;
    }

    public void using(GsonSpeaker speaker) {
        this.speaker = speaker;
    }

    public static Observable<Void> closeConnections() {
        return Observable.empty();
    }
}
