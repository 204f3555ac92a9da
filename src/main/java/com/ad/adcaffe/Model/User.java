package com.ad.adcaffe.Model;

/**
 * The user of an ad request.
 */
public class User {
    public String id;
    public FaceBookUserExt ext;

    public void generateObject(String id, FaceBookUserExt ext) {
        this.id = id;
        this.ext = ext;
    }
}
