package com.ad.adcaffe.adview.mraid;

/**
 * An MRAID command from an ad's page that is malformed or cannot be carried out.
 */
public class MraidCommandException extends Exception {
    public MraidCommandException(String message) {
        super(message);
    }
}
