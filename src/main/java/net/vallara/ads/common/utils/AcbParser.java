/*
 * Opens JSON data from a file or an app asset, hands it with a fresh Inflater to
 * AcbJsonParser.parseMap, then closes the stream and ends the Inflater. A source that cannot be
 * opened returns null. Content that opens but does not parse as an object returns an empty map.
 */
package net.vallara.ads.common.utils;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.Inflater;

public class AcbParser {

    public static Map<String, Object> parse(File file) {
        FileInputStream fileInputStream = null;
        Inflater unzipper = null;
        try {
            fileInputStream = new FileInputStream(file);
            unzipper = new Inflater();
            return AcbJsonParser.parseMap(fileInputStream, unzipper);
        } catch (Exception e) {
            return null;
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (unzipper != null) {
                unzipper.end();
            }
        }
    }

    /**
     * The Inflater is created only after assets.open succeeds, so ending it inside the stream
     * check still reaches every Inflater that exists.
     */
    public static Map<String, Object> parse(AssetManager assets, String relativePath) {
        InputStream inputStream = null;
        Inflater unzipper = null;
        try {
            inputStream = assets.open(relativePath);
            unzipper = new Inflater();
            return AcbJsonParser.parseMap(inputStream, unzipper);
        } catch (Exception e) {
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (unzipper != null) {
                    unzipper.end();
                }
            }
        }
    }
}
