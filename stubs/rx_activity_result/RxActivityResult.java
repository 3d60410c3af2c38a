// Stands in for RxActivityResult (not served): working replacement. Starts an intent for a result through the
// activity's ActivityResultRegistry and emits that result once, with the activity or fragment that asked for it.
package rx_activity_result;

import android.app.Application;
import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import rx.Observable;

public final class RxActivityResult {

    private static final AtomicInteger keys = new AtomicInteger();

    private RxActivityResult() {
    }

    // Results go through each activity's own registry: there is nothing to set up per application.
    public static void register(Application application) {
    }

    public static <T extends FragmentActivity> Builder<T> on(T activity) {
        return new Builder<>(activity, activity);
    }

    public static <T extends Fragment> Builder<T> on(T fragment) {
        return new Builder<>(fragment, fragment.requireActivity());
    }

    public static final class Builder<T> {
        private final T targetUI;
        private final FragmentActivity activity;

        private Builder(T targetUI, FragmentActivity activity) {
            this.targetUI = targetUI;
            this.activity = activity;
        }

        public Observable<Result<T>> startIntent(Intent intent) {
            return Observable.unsafeCreate(subscriber -> {
                String key = "rx_activity_result_" + keys.incrementAndGet();
                AtomicReference<ActivityResultLauncher<Intent>> launcher = new AtomicReference<>();
                launcher.set(activity.getActivityResultRegistry().register(key, new ActivityResultContracts.StartActivityForResult(), result -> {
                    launcher.get().unregister();
                    if (subscriber.isUnsubscribed()) return;
                    subscriber.onNext(new Result<>(targetUI, result.getResultCode(), result.getData()));
                    subscriber.onCompleted();
                }));
                launcher.get().launch(intent);
            });
        }
    }

    public static final class Result<T> {
        private final T targetUI;
        private final int resultCode;
        private final Intent data;

        Result(T targetUI, int resultCode, Intent data) {
            this.targetUI = targetUI;
            this.resultCode = resultCode;
            this.data = data;
        }

        public T targetUI() {
            return targetUI;
        }

        public int resultCode() {
            return resultCode;
        }

        public Intent data() {
            return data;
        }
    }
}
