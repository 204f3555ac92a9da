package com.mh.cookbook;

import android.app.Application;

import com.mh.cookbook.model.parse.Album;
import com.mh.cookbook.model.parse.Cookbook;
import com.mh.cookbook.model.parse.Review;
import com.mh.cookbook.model.parse.Subject;
import com.parse.Parse;
import com.parse.ParseObject;

import cn.smssdk.SMSSDK;
import io.realm.Realm;

import net.vallara.AcbAds;
import net.vallara.GEInitConfig;

/**
 * Starts Realm, Parse against the server that the parse_app_id and parse_server_url settings name,
 * the SMS code service at sms_server_url, and the ad SDK.
 */
public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Realm.init(this);

        // Subclasses are registered before initialize, so queries return them.
        ParseObject.registerSubclass(Album.class);
        ParseObject.registerSubclass(Subject.class);
        ParseObject.registerSubclass(Cookbook.class);
        ParseObject.registerSubclass(Review.class);
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .server(getString(R.string.parse_server_url))
                .build());
        SMSSDK.setServerUrl(getString(R.string.sms_server_url));
        AcbAds.getInstance().init(this, new GEInitConfig.Builder().build());
    }
}
