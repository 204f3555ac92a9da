// Stand-in for the Kuaishou ad SDK (com.kwad.sdk.api): hears how an ad's app download goes.
package com.kwad.sdk.api;

public interface KsAppDownloadListener {
    void onIdle();

    void onDownloadStarted();

    void onProgressUpdate(int progress);

    void onDownloadFinished();

    void onInstalled();

    void onDownloadFailed();
}
