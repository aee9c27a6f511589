/*
 * Hosts the web app with the backup and two other plugins, and sends each back press to the page
 * first. The plugins are registered before super.onCreate, where the bridge that loads them is
 * built. The page's velnomexBack function decides whether the press is consumed; otherwise the
 * system default runs.
 */
package com.velnomex.preview;

import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(ArchiveFiles.class);
        registerPlugin(PrivateArchive.class);
        registerPlugin(VersionUpdates.class);
        super.onCreate(savedInstanceState);
        // The expression yields false when the page defines no velnomexBack, and evaluateJavascript
        // passes the result as JSON text, so only the literal "true" means the page handled the
        // press.
        getOnBackPressedDispatcher().addCallback(
            this,
            new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (
                    getBridge() == null
                    || getBridge().getWebView() == null
                ) {
                    useSystemBack();
                    return;
                }
                getBridge()
                    .getWebView()
                    .evaluateJavascript(
                        "typeof velnomexBack === 'function' && velnomexBack()",
                        value -> {
                            if (!"true".equals(value)) {
                                useSystemBack();
                            }
                        }
                    );
            }

            // The callback is disabled during the dispatch so the press reaches the next handler
            // instead of coming back here, then enabled for later presses.
            private void useSystemBack() {
                setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
                setEnabled(true);
            }
        });
    }
}
