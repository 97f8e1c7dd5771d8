/* Stand-in (stubs/): PAL's NonceLoader: makes, off the main thread, a NonceManager whose nonce encodes the request's signals plus a random session part, handed back as a gms Task. */
package com.google.ads.interactivemedia.pal;

import android.content.Context;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NonceLoader {

    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    public NonceLoader(Context context) {
    }

    public Task<NonceManager> loadNonceManager(final NonceRequest request) {
        final TaskCompletionSource<NonceManager> result = new TaskCompletionSource<>();
        WORKER.execute(new Runnable() {
            @Override
            public void run() {
                StringBuilder signals = new StringBuilder("sid=").append(UUID.randomUUID());
                for (Map.Entry<String, String> signal : request.signals.entrySet()) {
                    signals.append('&').append(signal.getKey()).append('=').append(signal.getValue());
                }
                // The nonce here is readable Base64 of the signals and the task always succeeds;
                // PAL's nonce is opaque and its task can fail.
                String nonce = Base64.encodeToString(signals.toString().getBytes(StandardCharsets.UTF_8),
                        Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                result.setResult(new NonceManager(nonce));
            }
        });
        return result.getTask();
    }
}
